/*
 * A block of time in one sleep state: a start in seconds, a length in seconds, and a state that
 * setState can replace while the start and length stay fixed.
 */
package com.obdarel.wearable.boomband.sleep;

import java.io.Serializable;

public class SleepSlot implements Serializable {
    private static final long serialVersionUID = 1L;

    private long startTimeS;
    private long durationS;
    private SleepState state;

    public SleepSlot(long startTimeS, long durationS, SleepState state) {
        super();
        this.startTimeS = startTimeS;
        this.durationS = durationS;
        this.state = state;
    }

    public void setState(SleepState state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTimeS;
    }

    public long getDuration() {
        return durationS;
    }

    public SleepState getState() {
        return state;
    }
}
