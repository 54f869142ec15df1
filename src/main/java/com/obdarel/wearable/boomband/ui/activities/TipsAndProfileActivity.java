/*
 * Shows six swipeable pages, five tips pages followed by a profile page. A row of five indicator
 * dots tracks the tips pages: mPrevPage remembers which dot is drawn selected, so only the old and
 * new dots are redrawn on each page change. The whole row is hidden once a swipe from the last
 * tips page onto the profile page passes halfway.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdarel.wearable.boomband.R;

public class TipsAndProfileActivity extends FragmentActivity {
    private static final String TAG = "TipsAndProfile";

    /**
     * One dot per tips page, indexed by pager position 0 to 4; the profile page has no dot.
     */
    private static final int[] INDICATOR_IDS = {R.id.indicator_0,
            R.id.indicator_1, R.id.indicator_2, R.id.indicator_3,
            R.id.indicator_4};

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    /**
     * Position of the dot currently drawn as selected; it starts at 0 to match the first page.
     */
    private int mPrevPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_and_profile);
        mPager = (ViewPager) findViewById(R.id.pages);
        mPagerAdapter = new TipsAndProfileAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
                // Hide the indicator while scrolling onto the profile page
                if (position == 4) {
                    LinearLayout ll = (LinearLayout) findViewById(R.id.indicator);
                    // Past the midpoint of the swipe from page 4 to page 5 the row disappears, and
                    // dragging back below halfway shows it again.
                    if (positionOffset > 0.5) {
                        ll.setVisibility(View.INVISIBLE);
                    } else {
                        ll.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Selecting the profile page, position 5, leaves the dots as they are, so dot 4
                // stays selected.
                if (position < INDICATOR_IDS.length) {
                    ((ImageView) findViewById(INDICATOR_IDS[mPrevPage]))
                            .setImageResource(R.drawable.point_d);
                    mPrevPage = position;
                    ((ImageView) findViewById(INDICATOR_IDS[mPrevPage]))
                            .setImageResource(R.drawable.point_s);
                }
            }
        });
    }

    private static final int NUM_PAGES = 6;

    private class TipsAndProfileAdapter extends FragmentPagerAdapter {
        public TipsAndProfileAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions 0 to 4 become tips pages numbered by their position; position 5 is the
            // profile page.
            return (i == 5 ? new ProfileFragment() : TipsFragment.create(i));
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
