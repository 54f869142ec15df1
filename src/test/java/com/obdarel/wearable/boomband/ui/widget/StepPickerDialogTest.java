package com.obdarel.wearable.boomband.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The step target dialog: a scrolled position is kept as a step count. */
@RunWith(RobolectricTestRunner.class)
public class StepPickerDialogTest {

    @Test
    public void scrolledThenEmptiedFieldSetsTheScrolledSteps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final int[] set = new int[1];
        StepPickerDialog dialog = new StepPickerDialog(activity, 10000, new OnNumberPickerListener() {
            @Override
            public void onSet(NumberPicker picker, int newVal) {
                set[0] = newVal;
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker_integer);
        // The user scrolls from 10000 to 12000, then clears the field.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 12);
        ((EditText) picker.findViewById(R.id.np__numberpicker_input)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, set[0]);
    }
}
