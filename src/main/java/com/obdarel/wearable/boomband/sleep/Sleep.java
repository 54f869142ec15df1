/*
 * Derives a night's figures from its span and its ordered samples on every call, caching nothing.
 * The first sample that is not AWAKE splits the night: the time before it is the time to fall
 * asleep, and from it getSleepDataFromFallAsleepToWake cuts one slot per sample, which
 * getTotalSleepInSeconds sums and getSleepEfficiency divides by the span.
 */
package com.obdarel.wearable.boomband.sleep;

import com.obdarel.wearable.boomband.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One night: a closed sleep span (seconds) and its state samples in ascending order. Each sample
 * holds until the next one, the last until the span's end; the time before the first sample that
 * is not AWAKE is the time it took to fall asleep.
 */
public class Sleep implements Serializable {
    private static final long serialVersionUID = 1L;

    private SleepDuration sleepDuration;
    private List<SleepDetail> sleepDetails;

    public Sleep(SleepDuration sleepDuration, List<SleepDetail> sleepDetails) {
        this.sleepDuration = sleepDuration;
        this.sleepDetails = sleepDetails;
    }

    public SleepDuration getSleepDuration() {
        return sleepDuration;
    }

    /**
     * The day the sleep ended on, as "yyyy-MM-dd" in the local time zone.
     */
    public String getDate() {
        return TimeUtil.getDate(getEndSleepInSeconds() * 1000L);
    }

    public long getStartSleepInSeconds() {
        return sleepDuration.getStartTime();
    }

    public long getEndSleepInSeconds() {
        return sleepDuration.getEndTime();
    }

    /**
     * Time spent in LIGHT_SLEEP or DEEP_SLEEP.
     */
    public long getTotalSleepInSeconds() {
        long total = 0;
        List<SleepSlot> slots = getSleepDataFromFallAsleepToWake();
        if (slots != null) {
            for (SleepSlot slot : slots) {
                if (slot.getState() != SleepState.AWAKE) {
                    total += slot.getDuration();
                }
            }
        }
        return total;
    }

    /**
     * Time asleep as a fraction of the whole span, 0 for an empty span.
     */
    public double getSleepEfficiency() {
        long span = sleepDuration.getTotalTime();
        // The guard keeps a zero-length span from dividing by zero. Example: a 900 s span with 600
        // s asleep gives 0.667.
        return span > 0 ? (double) getTotalSleepInSeconds() / span : 0;
    }

    /**
     * Time from the start of the span to falling asleep; the whole span if no sample shows sleep.
     */
    public long getSleepConsumeInSeconds() {
        SleepDetail first = getFallAsleepDetail();
        // Example: the span starts at 1000 and the first sleeping sample is at 1600, giving 600;
        // with only AWAKE samples the result is end minus start.
        return (first != null ? first.getTimestampS() : getEndSleepInSeconds())
                - getStartSleepInSeconds();
    }

    /**
     * One slot per sample from the first sample that shows sleep to the end of the span, or null
     * if no sample shows sleep.
     */
    public List<SleepSlot> getSleepDataFromFallAsleepToWake() {
        SleepDetail first = getFallAsleepDetail();
        if (first == null) {
            return null;
        }
        List<SleepSlot> slots = new ArrayList<SleepSlot>();
        // Samples before the fall-asleep one are all AWAKE and count only toward the time to fall
        // asleep.
        for (int i = sleepDetails.indexOf(first); i < sleepDetails.size(); i++) {
            long startS = sleepDetails.get(i).getTimestampS();
            // A slot ends at the next sample or the span end, whichever is earlier, so a late
            // sample cannot stretch the night. Example: LIGHT at 1000, AWAKE at 1300, DEEP at 1500
            // and end 1800 give slots of 300, 200 and 300 s, of which 600 count as sleep.
            long endS = i + 1 < sleepDetails.size()
                    ? Math.min(sleepDetails.get(i + 1).getTimestampS(), getEndSleepInSeconds())
                    : getEndSleepInSeconds();
            // Drops zero or negative lengths, as from two samples with one timestamp or a sample
            // at or after the span end.
            if (endS > startS) {
                slots.add(new SleepSlot(startS, endS - startS, sleepDetails.get(i).getState()));
            }
        }
        return slots;
    }

    private SleepDetail getFallAsleepDetail() {
        // A null sample list behaves like one that never shows sleep.
        if (sleepDetails != null) {
            for (SleepDetail detail : sleepDetails) {
                if (detail.getState() != SleepState.AWAKE) {
                    return detail;
                }
            }
        }
        return null;
    }
}
