/*
 * Pairs each state with the int code it is stored as; value() gives the code and valueOf(int) maps
 * 0, 1 and 2 back.
 */
package com.obdarel.wearable.boomband.sleep;

/**
 * The state of a sleep-state sample. The ints are the codes stored in sleep_detail.state and
 * mapped back by valueOf(int); code 1 is also the value sleep_duration_fixed.fixed takes for a
 * clamped span.
 */
public enum SleepState {
    AWAKE(0), LIGHT_SLEEP(1), DEEP_SLEEP(2);

    private int state;

    SleepState(int state) {
        this.state = state;
    }

    public int value() {
        return state;
    }

    public static SleepState valueOf(int state) {
        switch (state) {
            case 0:
                return AWAKE;
            case 1:
                return LIGHT_SLEEP;
            case 2:
                return DEEP_SLEEP;
            default:
                // Any other code throws instead of falling back to a state, so a bad stored value
                // fails on read.
                throw new IndexOutOfBoundsException("Invalid sleep state");
        }
    }
}
