/*
 * Serves as the splash screen: it shows the app version, then checks whether the device supports
 * Bluetooth LE. On a device without it, it builds a blocking dialog whose OK button closes the app
 * screen. Otherwise it fades the whole view in and, once the fade ends, opens the next screen and
 * finishes. The dialog is created in onCreate but only shown in onResume, hidden in onPause and
 * dismissed in onDestroy, so its visibility follows whether the activity is in the foreground.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.util.VersionUtil;

public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";
    /**
     * Set only when the device check fails, so the null tests in onResume, onPause and onDestroy
     * make those methods leave it alone on a supported device.
     */
    private AlertDialog mDeviceNotSupportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = View.inflate(this, R.layout.activity_welcome, null);
        setContentView(v);

        TextView textView = (TextView) findViewById(R.id.about_version_name);
        textView.setText(VersionUtil.getApkVersionName(this));

        boolean hasbt = (getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        // A device whose Build.DEVICE equals this exact string skips the dialog even when it lacks
        // the LE feature flag.
        if (!hasbt && !"DIABLOXPLUS".equals(Build.DEVICE)) {
            String okButtonContent = getResources().getString(R.string.ok);
            // The OK label is formatted into the message so the text can name the button the user
            // has to press.
            String message = getResources().getString(R.string.device_not_support, okButtonContent);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            // With cancel disabled, back press or an outside touch cannot close the dialog, so OK,
            // which finishes the activity, is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            mDeviceNotSupportDialog = builder.create();
        } else {
            // Alpha rises from 0.3 to 1.0 over 1200 ms, and navigation waits for onAnimationEnd,
            // so the splash stays up about 1.2 seconds.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
            alphaAnimation.setDuration(1200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    startNextActivity();
                    // Finishing after the start removes the splash from the back stack, so
                    // pressing back on the next screen does not return here.
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            v.startAnimation(alphaAnimation);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mDeviceNotSupportDialog != null) {
            // Showing it here rather than in onCreate brings it back each time the activity
            // returns to the foreground after onPause hid it.
            mDeviceNotSupportDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDeviceNotSupportDialog != null) {
            mDeviceNotSupportDialog.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hidden on pause, but its window goes only with dismiss.
        if (mDeviceNotSupportDialog != null) {
            mDeviceNotSupportDialog.dismiss();
        }
    }

    private void startNextActivity() {
        ProfilePreference profile = ProfilePreference.getInstance(this);
        // A saved profile sends the user straight to FlipActivity; without one, they go to
        // TipsAndProfileActivity to set it up first.
        if (profile.isSetProfile()) {
            Intent intent = new Intent(WelcomeActivity.this, FlipActivity.class);
            // This skips the system transition when switching screens, so the fade-in is not
            // followed by a second animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            Intent intent = new Intent(WelcomeActivity.this, TipsAndProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

    }
}
