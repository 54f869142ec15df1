/*
 * Shows a dialog for choosing a step target from 2000 to 50000 in steps of 1000, and passes the
 * confirmed count to an OnNumberPickerListener. The picker itself works in thousands (2 to 50),
 * while the labels and the reported value are full step counts. Every value crossing between the
 * two is therefore multiplied or divided by mStepSize. mInputTempValue carries the last wheel
 * value, as a step count, to the OK handler for when the text field is empty. On OK the text is
 * parsed, clamped, rounded down to a thousand and reported.
 */
package com.obdarel.wearable.boomband.ui.widget;

import static com.obdarel.wearable.boomband.util.Constants.DEFAULT_PLAN_STEP;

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
 * The dialog for setting a step plan.
 */
public class StepPickerDialog extends BaseDialog {

    private static final String TAG = "StepPickerDialog";

    private String mInputTempValue = "";

    private int mMinValue = 2000;

    protected int mMaxValue = 50000;

    private int mStepSize = 1000;

    /**
     * Number of selectable targets: (50000 - 2000) / 1000 + 1 = 49. Field initializers run in
     * textual order, so this line must stay below the three fields it reads.
     */
    private int mLength = (mMaxValue - mMinValue) / mStepSize + 1;

    protected String[] mDisplay = new String[mLength];

    private NumberPicker mPicker;

    private EditText mInputText;

    /**
     * the constructor of this class.
     */
    public StepPickerDialog(Context context, long initValue, OnNumberPickerListener listener) {
        super(context);

        setIcon(0);

        setTitle(R.string.step_picker_dialog_title);

        // 2.init view
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_numberpicker_dialog, null);
        setView(view);

        // Fills the labels before setDisplayedValues below hands the array to the picker.
        initShow();

        // 3.init NumberPicker
        mPicker = (NumberPicker) view.findViewById(R.id.numberPicker_integer);

        // The picker range is 2 to 50, counted in multiples of mStepSize rather than in raw steps.
        mPicker.setMaxValue(mMaxValue / mStepSize);
        mPicker.setMinValue(mMinValue / mStepSize);

        // -1 means there is no target yet, and it selects DEFAULT_PLAN_STEP / 1000 = 10. Other
        // values are divided with truncation, so 12500 selects 12, shown as "12000". Values
        // outside 2000 to 50000 are not checked here.
        if (-1 == initValue) {
            mPicker.setValue((int) (DEFAULT_PLAN_STEP / mStepSize));
        } else {
            mPicker.setValue((int) (initValue / mStepSize));
        }

        mPicker.setDisplayedValues(mDisplay);
        mPicker.setFocusable(true);
        mPicker.setFocusableInTouchMode(true);
        mPicker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Kept as a step count, as the OK handler reads it.
                mInputTempValue = "" + newVal * mStepSize;
            }
        });

        mInputText = (EditText) mPicker.findViewById(R.id.np__numberpicker_input);
        mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Seeds the fallback with the field's text at construction.
        mInputTempValue = mInputText.getText().toString();

        // 4.init BUTTON_POSITIVE
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener) {

                    String valueShow = mInputText.getText().toString();

                    // A non-empty field wins and becomes the new fallback. An empty one uses the
                    // last wheel value instead.
                    if (!valueShow.equals("")) {
                        mInputTempValue = valueShow;
                    } else {
                        valueShow = mInputTempValue;
                    }

                    LogUtil.d(TAG, "input step count:" + valueShow);
                    int value;
                    try {
                        // No unit is stripped, because the labels are bare numbers.
                        value = Integer.valueOf(valueShow);
                    } catch (NumberFormatException e) {
                        // Text that is no int keeps the picker's value.
                        value = mPicker.getValue() * mStepSize;
                    }

                    // Clamps before dividing: "500" becomes 2000 and "80000" becomes 50000.
                    if (value < mMinValue) {
                        value = mMinValue;
                    } else if (value > mMaxValue) {
                        value = mMaxValue;
                    }

                    // Integer division drops any remainder, so a typed "12345" sets the wheel to
                    // 12.
                    mPicker.setValue(value / mStepSize);

                    // Multiplies back, so in that example the listener gets 12000 and never the
                    // raw typed count.
                    listener.onSet(mPicker, mPicker.getValue() * mStepSize);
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
     * Position i shows i * mStepSize at index i - 2: mDisplay[0] = "2000", mDisplay[48] = "50000".
     */
    protected void initShow() {

        for (int i = mMinValue / mStepSize; i < mMaxValue / mStepSize + 1; i++) {
            mDisplay[i - mMinValue / mStepSize] = i * mStepSize + "";
        }
    }
}
