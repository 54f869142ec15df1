package com.obdarel.wearable.boomband.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The base dialog, which is not canceled when touched outside.
 */
public class BaseDialog extends AlertDialog {
    /**
     * Constructor.
     * 
     * @param context the context.
     */
    protected BaseDialog(Context context) {
        super(context);
        // Touches outside the window no longer dismiss the dialog; the back key still can, since
        // cancelable is left at its default.
        setCanceledOnTouchOutside(false);
    }
}
