/*
 * Wraps the platform time picker dialog with a flag that onStop sets and onClick clears, so
 * isCanceled reports which of the two ran last.
 */
package com.obdarel.wearable.boomband.clock.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog to set time for the alarm.
 */
public class CancelableTimePickerDialog extends TimePickerDialog {

    /**
     * True after onStop, false after a button click; false before either runs.
     */
    private boolean mCanceled;

    public CancelableTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    @Override
    protected void onStop() {
        mCanceled = true;
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mCanceled = false;
        super.onClick(dialog, which);
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
