/*
 * Rounds floats to two decimals for display.
 */
package com.obdarel.wearable.boomband.util;

/**
 * Rounding of values for display.
 */
public class MathUtil {

    /**
     * Rounds to two decimal places, half up, e.g. 2.346 gives 2.35.
     */
    public static float convert(float value) {
        return Math.round(value * 100) / 100.0f;
    }
}
