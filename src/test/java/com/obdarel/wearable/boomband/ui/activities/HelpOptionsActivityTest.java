/*
 * Drives the help options screen with Robolectric. Each test clicks one option, takes the intent
 * that click started, and builds the target activity from that intent, so the target gets the
 * extras the real flow gives it. One test pages the tips pager and checks which indicator dot is
 * drawn as selected. The other checks the about screen's version text and that its back button
 * finishes the screen.
 */
package com.obdarel.wearable.boomband.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help and about, reached from the settings row setting_about_layout. */
@RunWith(RobolectricTestRunner.class)
public class HelpOptionsActivityTest {

    /**
     * Builds a fresh, set-up options screen on each call, so no state carries over between tests.
     * Returns the next started intent the shadow recorded, or null if the click started nothing.
     */
    private static Intent clickOption(int id) {
        HelpOptionsActivity options = Robolectric.setupActivity(HelpOptionsActivity.class);
        options.findViewById(id).performClick();
        return shadowOf(options).getNextStartedActivity();
    }

    @Test
    public void helpTipsPageThroughTheNineTips() {
        Intent intent = clickOption(R.id.option_help_tips);
        Activity tips = Robolectric.buildActivity(HelpTipsActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) tips.findViewById(R.id.pages);
        assertEquals(9, pager.getAdapter().getCount());

        // Page 6 is the chart tip (activity_tip_6); its dot is the one selected.
        pager.setCurrentItem(6);
        // Runs what the page change posted to the main looper, so the page's views and the dot
        // drawables are current before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 6 is zero-based, so it is the seventh page, whose view ids carry a 7.
        assertNotNull(pager.findViewById(R.id.help_tips_7_sub3));
        ImageView dot = (ImageView) tips.findViewById(R.id.indicator_6);
        // A dot's state is read from the drawable resource it was created from: point_s for the
        // selected dot, point_d for the others.
        assertEquals(R.drawable.point_s, shadowOf(dot.getDrawable()).getCreatedFromResId());
        ImageView first = (ImageView) tips.findViewById(R.id.indicator_0);
        assertEquals(R.drawable.point_d, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsTheVersionNameAndBackFinishes() {
        Intent intent = clickOption(R.id.option_help_about);
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("2.0.5", ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }
}
