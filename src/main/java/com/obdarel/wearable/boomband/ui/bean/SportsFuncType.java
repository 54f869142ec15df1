/*
 * Integer codes from 0 to 2 for steps, calories and distance.
 */
package com.obdarel.wearable.boomband.ui.bean;

public class SportsFuncType {

    public static final int TYPE_STEPS = 0;
    public static final int TYPE_CALORIES = 1;
    public static final int TYPE_DISTANCE = 2;

}
