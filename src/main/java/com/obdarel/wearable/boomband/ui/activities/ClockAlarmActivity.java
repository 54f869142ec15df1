/*
 * Activity that only sets the activity_clock_alarm layout as its content and adds no logic of its
 * own.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obdarel.wearable.boomband.R;

public class ClockAlarmActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_clock_alarm);
	}
}
