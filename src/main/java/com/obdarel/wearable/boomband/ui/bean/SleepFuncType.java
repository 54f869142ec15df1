/*
 * Integer codes naming the total, efficiency and pre-sleep measures.
 */
package com.obdarel.wearable.boomband.ui.bean;

public class SleepFuncType {

    public static final int TYPE_TOTAL = 0;
    public static final int TYPE_EFFICIENCY = 1;
    public static final int TYPE_PRE_SLEEP = 2;

}
