package com.obdarel.wearable.boomband.sleep;

public enum SleepSettingState {
    /**
     * The ints are the codes that valueOf(int) maps back, so any new constant needs a matching
     * case there.
     */
    SPORT_MODE(0), SLEEP_MODE(1);

    private int mode;

    SleepSettingState(int mode) {
        this.mode = mode;
    }

    public int value() {
        return mode;
    }

    public static SleepSettingState valueOf(int state) {
        SleepSettingState state1;
        switch (state) {
            case 0:
                state1 = SPORT_MODE;
                break;
            case 1:
                state1 = SLEEP_MODE;
                break;
            // A code other than 0 or 1 throws rather than returning null.
            default:
                throw new IndexOutOfBoundsException("Invalid sleep setting state");
        }
        return state1;
    }

}
