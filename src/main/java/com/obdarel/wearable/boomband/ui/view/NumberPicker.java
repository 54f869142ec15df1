/*
 * Wraps the platform NumberPicker. It tags the picker's own text field with a fixed id, so the
 * dialogs can find it. It also forwards value changes to a listener typed with this subclass. All
 * wheel behaviour comes from android.widget.NumberPicker.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.obdarel.wearable.boomband.R;

/**
 * The number picker with a selector wheel used by the height, weight and step dialogs. The
 * platform's picker does the work; this class gives its input field the id the dialogs look it up
 * by, and hands value changes on with this picker type.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /**
     * Called when the value changes through the user, not through setValue.
     */
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The input field shows the displayed value of the current position, e.g. "170cm".
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                child.setId(R.id.np__numberpicker_input);
            }
        }
    }

    /**
     * The given listener is wrapped so that it receives this subclass as the picker. Like the
     * platform method, this replaces any listener set earlier.
     */
    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
