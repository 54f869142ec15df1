/*
 * One state's contract: enter and exit hooks, plus processMessage reporting HANDLED or NOT_HANDLED
 * per Message.
 */
package com.obdarel.wearable.boomband.ble.connectmanager;

import android.os.Message;

public interface IState {
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;
    void enter();
    void exit();
    boolean processMessage(Message msg);    
    String getName();
}
