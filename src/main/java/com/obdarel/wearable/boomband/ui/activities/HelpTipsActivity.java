/*
 * Pages through nine help tip fragments in a ViewPager and keeps a row of nine indicator images in
 * step with the current page. The adapter builds each page from TipsFragment by position. The
 * page-change listener swaps the drawable on the previously selected indicator and on the newly
 * selected one, and mPrevPage remembers which indicator to reset next time.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.obdarel.wearable.boomband.R;

public class HelpTipsActivity extends FragmentActivity {

	private static final String TAG = "HelpTipsActivity";

	/**
	 * Must equal the length of INDICATOR_IDS, because onPageSelected indexes that array by page
	 * position.
	 */
	private static final int NUM_PAGES = 9;

	private ViewPager mPager;

	private PagerAdapter mPagerAdapter;

	/**
	 * Index of the indicator currently drawn as selected; it starts at 0, the page the pager opens
	 * on.
	 */
	private int mPrevPage = 0;
	
	private static final int[] INDICATOR_IDS = {
        R.id.indicator_0,
        R.id.indicator_1,
        R.id.indicator_2,
        R.id.indicator_3,
        R.id.indicator_4,
        R.id.indicator_5,
        R.id.indicator_6,
        R.id.indicator_7,
        R.id.indicator_8,
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help_tips);

		mPager = (ViewPager) findViewById(R.id.pages);
		mPagerAdapter = new HelpTipsAdapter(getFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	        }

	        @Override
	        public void onPageSelected(int position) {
	            super.onPageSelected(position);
	            // The bound check keeps the index inside INDICATOR_IDS. For example, moving from
	            // page 0 to page 1 sets indicator_0 to point_d, stores 1, then sets indicator_1 to
	            // point_s.
	            if (position < NUM_PAGES) {
	                ImageView imageView = (ImageView) findViewById(INDICATOR_IDS[mPrevPage]);
	                imageView.setImageResource(R.drawable.point_d);
	                mPrevPage = position;
	                imageView = (ImageView) findViewById(INDICATOR_IDS[mPrevPage]);
	                imageView.setImageResource(R.drawable.point_s);
	            }
	        }
	    });
	}

	private class HelpTipsAdapter extends FragmentPagerAdapter {
		public HelpTipsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TipsFragment.setIsFirstLogin(false);
			return TipsFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
}
