/*
 * Shows a dialog whose wheel offers every whole weight from PROFILE_WEIGHT_MIN to
 * PROFILE_WEIGHT_MAX, each labelled with the unit, and passes the confirmed value to an
 * OnNumberPickerListener. The constructor fills the labels, inflates the layout and configures the
 * picker, then wires OK and Cancel. The value-change listener and the OK handler share
 * mInputTempValue, which holds the last wheel value for when the picker's text field is empty. On
 * OK the text is stripped of the unit, parsed, clamped to the range, written back into the picker
 * and reported.
 */
package com.obdarel.wearable.boomband.ui.widget;

import static com.obdarel.wearable.boomband.util.Constants.PROFILE_DEFAULT_MALE_WEIGHT;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_WEIGHT_MAX;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_WEIGHT_MIN;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_WEIGHT_UNIT;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.ui.view.NumberPicker;
import com.obdarel.wearable.boomband.ui.view.NumberPicker.OnValueChangeListener;
import com.obdarel.wearable.boomband.util.LogUtil;

/**
 * The dialog for picking the weight.
 */
public class WeightPickerDialog extends BaseDialog {

    private static final String TAG = "WeightPickerDialog";
    
    private String mInputTempValue = "";

    private int mMinValue = PROFILE_WEIGHT_MIN;

    protected int mMaxValue = PROFILE_WEIGHT_MAX;

    /**
     * One label per weight, indexed by weight minus mMinValue. With the bounds 2 and 453 that is
     * 452 entries, from "2kg" at index 0 to "453kg" at index 451. It must stay below the two
     * bounds it reads, since field initializers run in textual order.
     */
    protected String[] mDisplay = new String[mMaxValue - mMinValue + 1];

    private NumberPicker mPicker;

    private EditText mInputText;

    /**
     * the constructor of this class.
     */
    public WeightPickerDialog(Context context, int initValue, OnNumberPickerListener listener) {
        super(context);

        setIcon(0);

        setTitle(R.string.weight_picker_dialog_title);

        // 2.init view
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_numberpicker_dialog, null);
        setView(view);

        // Fills the labels before setDisplayedValues below passes the array to the picker.
        initShow();

        // 3.init NumberPicker
        mPicker = (NumberPicker) view.findViewById(R.id.numberPicker_integer);

        mPicker.setMaxValue(mMaxValue);
        mPicker.setMinValue(mMinValue);

        // A start value outside the range, such as 0 or 500, falls back to
        // PROFILE_DEFAULT_MALE_WEIGHT (70).
        if (initValue <= PROFILE_WEIGHT_MAX && initValue >= PROFILE_WEIGHT_MIN) {
            mPicker.setValue(initValue);
        } else {
            mPicker.setValue(PROFILE_DEFAULT_MALE_WEIGHT);
        }

        mPicker.setDisplayedValues(mDisplay);
        mPicker.setFocusable(true);
        mPicker.setFocusableInTouchMode(true);
        mPicker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Stores the bare number with no unit, as the fallback for the OK handler.
                mInputTempValue = "" + newVal;
            }
        });

        mInputText = (EditText) mPicker.findViewById(R.id.np__numberpicker_input);
        mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Seeds the fallback with the field's text at construction, before the wheel has moved.
        mInputTempValue = mInputText.getText().toString();
        
        // 4.init BUTTON_POSITIVE
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener the button only closes the dialog.
                if (null != listener) {
                    
                    String valueShow = mInputText.getText().toString();
                    
                    // A non-empty field wins and becomes the new fallback. An empty field is
                    // replaced by the last wheel value.
                    if (!valueShow.equals("")) {
                        mInputTempValue = valueShow;
                    } else {
                        valueShow = mInputTempValue;
                    }
                    
                    // Removes the two-letter unit, or only its first letter if the last was
                    // deleted, so "70kg" and "70k" both become "70".
                    if (valueShow.endsWith(PROFILE_WEIGHT_UNIT)) {
                        valueShow = valueShow.substring(0, valueShow.length() - 2);
                    } else if (valueShow.endsWith(PROFILE_WEIGHT_UNIT.substring(0, 1))) {
                        valueShow = valueShow.substring(0, valueShow.length() - 1);
                    }
                    
                    LogUtil.d(TAG, "input weight count:" + valueShow);
                    int value;
                    try {
                        value = Integer.valueOf(valueShow);
                    } catch (NumberFormatException e) {
                        // Text that is no number, such as a unit letter left inside it, keeps the
                        // picker's value.
                        value = mPicker.getValue();
                    }

                    // Clamps typed values into the range: "1" becomes 2 and "600" becomes 453.
                    if (value < mMinValue) {
                        value = mMinValue;
                    } else if (value > mMaxValue) {
                        value = mMaxValue;
                    }

                    mPicker.setValue(value);
                   
                    // Reports the value the picker holds after setValue, so the listener and the
                    // wheel agree.
                    listener.onSet(mPicker, mPicker.getValue());
                }
            }
        });

        // 5.init BUTTON_NEGATIVE
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {

            // Nothing to do here: the dialog closes and the listener is not called.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    /**
     * Fills mDisplay with one label per weight, from mMinValue through mMaxValue inclusive.
     */
    protected void initShow() {

        for (int i = mMinValue; i < mMaxValue + 1; i++) {
            mDisplay[i - mMinValue] = i + PROFILE_WEIGHT_UNIT;
        }
    }
}
