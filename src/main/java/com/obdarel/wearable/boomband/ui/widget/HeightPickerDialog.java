/*
 * Shows a dialog whose wheel offers every whole height from PROFILE_HEIGHT_MIN to
 * PROFILE_HEIGHT_MAX, each labelled with the unit, and passes the confirmed value to an
 * OnNumberPickerListener. The constructor fills the label array, inflates the layout and sets up
 * the picker, then wires OK and Cancel. mInputTempValue is shared between the value-change
 * listener and the OK handler, so OK still has a number when the picker's text field is empty. On
 * OK the text is stripped of the unit, parsed, clamped to the range, written back into the picker
 * and reported.
 */
package com.obdarel.wearable.boomband.ui.widget;

import static com.obdarel.wearable.boomband.util.Constants.PROFILE_DEFAULT_MALE_HEIGHT;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_HEIGHT_MAX;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_HEIGHT_MIN;
import static com.obdarel.wearable.boomband.util.Constants.PROFILE_HEIGHT_UNIT;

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
 * The dialog for picking the height.
 */
public class HeightPickerDialog extends BaseDialog {

    private static final String TAG = "HeightPickerDialog";

    private String mInputTempValue = "";

    private int mMinValue = PROFILE_HEIGHT_MIN;

    protected int mMaxValue = PROFILE_HEIGHT_MAX;

    /**
     * One label per height, indexed by height minus mMinValue. With the bounds 50 and 272 that is
     * 223 entries, from "50cm" at index 0 to "272cm" at index 222. Field initializers run in
     * textual order, so this line must stay below the two bounds it reads.
     */
    protected String[] mDisplay = new String[mMaxValue - mMinValue + 1];

    private NumberPicker mPicker;

    private EditText mInputText;

    /**
     * the constructor of this class.
     */
    public HeightPickerDialog(Context context, int initValue, OnNumberPickerListener listener) {
        super(context);

        setIcon(0);

        setTitle(R.string.height_picker_dialog_title);

        // 2.init view
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_numberpicker_dialog, null);
        setView(view);

        // Must run before setDisplayedValues below hands this array to the picker, or its entries
        // would still be null.
        initShow();

        // 3.init NumberPicker
        mPicker = (NumberPicker) view.findViewById(R.id.numberPicker_integer);

        mPicker.setMaxValue(mMaxValue);
        mPicker.setMinValue(mMinValue);

        // A start value outside the range, such as 0 or 300, falls back to
        // PROFILE_DEFAULT_MALE_HEIGHT (170).
        if (initValue <= PROFILE_HEIGHT_MAX && initValue >= PROFILE_HEIGHT_MIN) {
            mPicker.setValue(initValue);
        } else {
            mPicker.setValue(PROFILE_DEFAULT_MALE_HEIGHT);
        }

        mPicker.setDisplayedValues(mDisplay);
        mPicker.setFocusable(true);
        mPicker.setFocusableInTouchMode(true);
        mPicker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Stores the bare number with no unit, for the OK handler to fall back on.
                mInputTempValue = "" + newVal;
            }
        });

        mInputText = (EditText) mPicker.findViewById(R.id.np__numberpicker_input);
        // Changes only the content type, so the soft keyboard offers digits.
        mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Seeds the fallback with whatever the field shows at construction, before any wheel
        // movement.
        mInputTempValue = mInputText.getText().toString();

        // 4.init BUTTON_POSITIVE
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener the button only closes the dialog, and nothing is parsed or
                // reported.
                if (null != listener) {

                    String valueShow = mInputText.getText().toString();

                    // A non-empty field wins and also becomes the new fallback. An empty field is
                    // replaced by the last wheel value.
                    if (!valueShow.equals("")) {
                        mInputTempValue = valueShow;
                    } else {
                        valueShow = mInputTempValue;
                    }

                    // Strips the two-letter unit, or only its first letter if the last was
                    // deleted, so "170cm" and "170c" both become "170". Any other text reaches the
                    // parse unchanged.
                    if (valueShow.endsWith(PROFILE_HEIGHT_UNIT)) {
                        valueShow = valueShow.substring(0, valueShow.length() - 2);
                    } else if (valueShow.endsWith(PROFILE_HEIGHT_UNIT.substring(0, 1))) {
                        valueShow = valueShow.substring(0, valueShow.length() - 1);
                    }

                    LogUtil.d(TAG, "input height count:" + valueShow);
                    int value;
                    try {
                        value = Integer.valueOf(valueShow);
                    } catch (NumberFormatException e) {
                        // Text that is no number, such as a unit letter left inside it, keeps the
                        // picker's value.
                        value = mPicker.getValue();
                    }

                    // Clamps typed values into the range before the picker is moved: "30" becomes
                    // 50 and "999" becomes 272.
                    if (value < mMinValue) {
                        value = mMinValue;
                    } else if (value > mMaxValue) {
                        value = mMaxValue;
                    }

                    mPicker.setValue(value);

                    // Reports the picker's value after setValue, so the listener sees what the
                    // wheel now shows.
                    listener.onSet(mPicker, mPicker.getValue());
                }
            }
        });

        // 5.init BUTTON_NEGATIVE
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new OnClickListener() {

            // Nothing to do here: the dialog closes on the press and the listener is not called.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    /**
     * Fills mDisplay with one label per height, from mMinValue through mMaxValue inclusive.
     */
    protected void initShow() {

        for (int i = mMinValue; i < mMaxValue + 1; i++) {
            mDisplay[i - mMinValue] = i + PROFILE_HEIGHT_UNIT;
        }
    }
}
