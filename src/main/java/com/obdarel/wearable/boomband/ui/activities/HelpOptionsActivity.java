/*
 * Shows a help menu of three tappable views and routes each tap through one shared click listener.
 * The tips and about entries open HelpTipsActivity and AboutActivity on top of this screen, and
 * the back button closes it.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obdarel.wearable.boomband.R;

public class HelpOptionsActivity extends Activity{
	private RelativeLayout mOptionHelpTips;
	private RelativeLayout mOptionHelpAbout;
	private ImageButton mHelpOptionBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_options);
		initViewLayout();
	}
	
	/**
	 * Must run after setContentView in onCreate, because the lookups search the inflated layout.
	 * One listener instance serves all three views and tells them apart by view id.
	 */
	private void initViewLayout(){
		mOptionHelpTips = (RelativeLayout)findViewById(R.id.option_help_tips);
		mOptionHelpAbout = (RelativeLayout) findViewById(R.id.option_help_about);
		mHelpOptionBack = (ImageButton) findViewById(R.id.help_option_back);
		
		HelpOptionsSelectedListener optionsListener = new HelpOptionsSelectedListener();
		mOptionHelpTips.setOnClickListener(optionsListener);
		mOptionHelpAbout.setOnClickListener(optionsListener);
		mHelpOptionBack.setOnClickListener(optionsListener);
		
	}
	
	private class HelpOptionsSelectedListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Any id not wired up in initViewLayout falls through to the default case and does
			// nothing.
			switch (v.getId()) {
			case R.id.help_option_back:
				HelpOptionsActivity.this.finish();
				break;
			case  R.id.option_help_tips:
				Intent intent = new Intent(HelpOptionsActivity.this, HelpTipsActivity.class);
				startActivity(intent);
				break;
			case  R.id.option_help_about:
				Intent i = new Intent(HelpOptionsActivity.this, AboutActivity.class);
				startActivity(i);
				break;
			default:
				break;
			}
		}
	}

}
