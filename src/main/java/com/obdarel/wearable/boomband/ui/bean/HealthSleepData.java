/*
 * Parallel sleep arrays of one shared length, in which index i links total, efficiency, wake and
 * date.
 */
package com.obdarel.wearable.boomband.ui.bean;

public class HealthSleepData {
    public double[] total;

    public double[] efficiency;

    public double[] wake;

    public long[] date;

    public HealthSleepData(int size) {
        date = new long[size];
        total = new double[size];
        efficiency = new double[size];
        wake = new double[size];
    }

}
