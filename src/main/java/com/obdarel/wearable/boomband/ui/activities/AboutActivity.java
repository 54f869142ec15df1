/*
 * Sets the layout, fills the version text from VersionUtil and wires the back button, all in
 * onCreate; the screen keeps no state of its own.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.util.VersionUtil;

/**
 * Shows the app's version name; back closes the screen.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionName = (TextView) findViewById(R.id.about_version_name);
        versionName.setText(VersionUtil.getApkVersionName(this));
        ImageButton back = (ImageButton) findViewById(R.id.about_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes only this screen and returns to the one that opened it.
                finish();
            }
        });
    }
}
