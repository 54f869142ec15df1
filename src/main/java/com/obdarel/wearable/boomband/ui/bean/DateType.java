/*
 * Integer codes selecting a day, week or month range.
 */
package com.obdarel.wearable.boomband.ui.bean;

public class DateType {

    public static final int TYPE_DAY = 0;
    public static final int TYPE_WEEK = 1;
    public static final int TYPE_MONTH = 2;

}
