package com.obdarel.wearable.boomband.ui.widget;

import com.obdarel.wearable.boomband.ui.view.NumberPicker;

/**
 * the interface between activity and number picker dialog.
 */
public interface OnNumberPickerListener {
    /**
     * called when the user confirms the value in the dialog.
     * 
     * @param picker the pickerview
     * @param newVal the new value user set
     */
    public void onSet(NumberPicker picker, int newVal);
}
