/*
 * Names the three sports measures: step, calorie and distance.
 */
package com.obdarel.wearable.boomband.ui.bean;

public enum SportsChartFuncType {
    STEP,
    CALORIE,
    DISTANCE
}
