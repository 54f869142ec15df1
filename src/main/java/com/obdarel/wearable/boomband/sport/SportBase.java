/*
 * Holds three measures as plain mutable fields with no range checks; each is 0 until its setter
 * runs, and calories and distance are floats so fractions are kept.
 */
package com.obdarel.wearable.boomband.sport;

/**
 * Steps, calories and distance (metres), shared by a detail and a day's summary.
 */
public abstract class SportBase {
    private int steps;
    private float calories;
    private float distance;

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
