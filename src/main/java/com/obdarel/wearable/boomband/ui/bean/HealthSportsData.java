/*
 * Parallel activity arrays of one shared length, in which index i pairs steps, calories and
 * distance with a date.
 */
package com.obdarel.wearable.boomband.ui.bean;

public class HealthSportsData {
    public double[] steps;

    public double[] calories;

    public double[] distance;

    public long[] date;

    public HealthSportsData(int size) {
        date = new long[size];
        steps = new double[size];
        calories = new double[size];
        distance = new double[size];
    }

}
