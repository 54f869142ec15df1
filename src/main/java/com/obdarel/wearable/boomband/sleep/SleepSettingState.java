/*
 * The band's two modes with their integer codes; value() and valueOf(int) convert between them.
 */
package com.obdarel.wearable.boomband.sleep;

public enum SleepSettingState {
    SPORT_MODE(0), SLEEP_MODE(1);

    private int mode;

    SleepSettingState(int mode) {
        this.mode = mode;
    }

    public int value() {
        return mode;
    }

    /**
     * Overloads the enum's built-in valueOf(String); any code other than 0 or 1 throws
     * IndexOutOfBoundsException.
     */
    public static SleepSettingState valueOf(int state) {
        switch (state) {
            case 0:
                return SPORT_MODE;
            case 1:
                return SLEEP_MODE;
            default:
                throw new IndexOutOfBoundsException("Invalid sleep setting state");
        }
    }

}
