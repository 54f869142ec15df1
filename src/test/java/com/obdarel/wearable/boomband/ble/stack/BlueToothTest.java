/*
 * Exercises the BlueTooth protocol stack with no radio. Each frame the stack sends goes straight
 * to a BandFirmware object, and the band's replies come back through onReceive, so each test
 * drives both ends of the link on one thread. Listener callbacks are recorded as words in heard,
 * in the order they happen, so a test can assert both which outcomes occurred and their order.
 * Robolectric's main looper is stepped by hand: settle runs work that is already due, and pass
 * runs timed work such as acknowledgement timeouts.
 */
package com.obdarel.wearable.boomband.ble.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdarel.wearable.boomband.ble.model.SleepBlueTooth;
import com.obdarel.wearable.boomband.ble.model.SportBlueTooth;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepSettingDetail;
import com.obdarel.wearable.boomband.sleep.SleepState;
import com.obdarel.wearable.boomband.sport.Sport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BandFirmware;

/** The protocol's rules, BlueTooth wired straight to the band's firmware. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothTest {
    private final BandFirmware band = new BandFirmware();
    /**
     * getInstance hands back a shared instance, so wire sets every hook and listener the tests
     * rely on before each test instead of assuming them.
     */
    private final BlueTooth bt = BlueTooth.getInstance();
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void wire() {
        // Each frame is handed to the band and the send reports 0; with the notifier set below,
        // the two ends form a closed loop.
        bt.setBlueToothSend(frame -> {
            band.onFrame(frame);
            return 0;
        });
        band.setNotifier(bt::onReceive);
        bt.initBleStackNative();
        bt.registerBondReceiverListener(new BlueTooth.BlueToothBondReceiverListener() {
            public void onSuccess() { heard.add("bound"); }
            public void onFailure() { heard.add("not bound"); }
        });
        bt.registerResetBleConnect(() -> heard.add("reset"));
    }

    /**
     * Runs only the main-looper tasks that are already due, without moving the clock, so a pending
     * timeout stays pending.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms and runs each delayed task that falls due, so ACK
     * timeouts fire with no real waiting.
     */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BlueTooth.BlueToothCommonListener common(String name) {
        return new BlueTooth.BlueToothCommonListener() {
            public void onSuccess() { heard.add(name + " ok"); }
            public void onFailure() { heard.add(name + " failed"); }
        };
    }

    @Test
    public void uploadIsParsedIntoDaysSleepDetailsAndModeSwitches() {
        final List<Sport> sports = new ArrayList<Sport>();
        final List<SleepDetail> sleeps = new ArrayList<SleepDetail>();
        final List<SleepSettingDetail> modes = new ArrayList<SleepSettingDetail>();
        SportBlueTooth.setOnSportListener(sports::addAll);
        SleepBlueTooth.setOnSleepListener(sleeps::addAll);
        SleepBlueTooth.setOnSleepSettingListener(modes::addAll);
        long day = 1767225600L; // 2026-01-01 00:00 UTC
        band.boundUserId = "u";
        bt.login("u", null);
        // Two records fall on the first day and one falls a day later, so the upload must give two
        // Sport days. The first day sums 120 + 80 = 200 steps and 5.5 + 3.2 = 8.7 calories, and
        // its second detail keeps the later timestamp.
        band.addSport(day + 3600, 120, 5.5f, 90);
        band.addSport(day + 7200, 80, 3.2f, 60);
        band.addSport(day + 86400 + 3600, 1000, 40f, 750);
        // The sleep starts an hour before the day, with segments of 30 and 90 minutes. The second
        // segment therefore starts 30 * 60 seconds in, and its state code 2 must come back as
        // DEEP_SLEEP.
        band.addSleep(day - 3600, new int[] { 30, 90 }, new int[] { 1, 2 });
        bt.requestData(null);
        settle();
        bt.setSwitchMode(null);
        settle();
        assertEquals(2, sports.size());
        assertEquals(200, sports.get(0).getTotalSteps());
        assertEquals(8.7f, sports.get(0).getTotalCalories(), 0.01f);
        assertEquals(day + 7200, sports.get(0).getSportDetails().get(1).getTimestampS());
        assertEquals(2, sleeps.size());
        assertEquals(day - 3600 + 30 * 60, sleeps.get(1).getTimestampS());
        assertEquals(SleepState.DEEP_SLEEP, sleeps.get(1).getState());
        assertEquals(1, modes.size());
        // Once the upload has been taken, the band must hold no records.
        assertEquals(0, band.heldRecords());
    }

    @Test
    public void noAckFailsTheCommandAndTheQueueGoesOn() {
        // Replaces the wiring so frames reach nothing and no acknowledgement ever comes back.
        bt.setBlueToothSend(frame -> 0); // written, never answered
        bt.setTargetStep(common("target"), 12000);
        // Bind is queued behind the target command, so it is only sent once that command has timed
        // out; its own timeout ends a full ACK_TIMEOUT_MS later.
        bt.bind("u", common("bind"));
        settle();
        pass(BlueTooth.ACK_TIMEOUT_MS);
        assertEquals("[target failed]", heard.toString());
        pass(BlueTooth.ACK_TIMEOUT_MS);
        // When bind fails, the bond receiver listener is told before bind's own listener, and the
        // order in heard pins this down.
        assertEquals("[target failed, not bound, bind failed]", heard.toString());
    }

    @Test
    public void aBrokenFrameAsksForALinkReset() {
        // The frame is fed in as if the band had sent it. Once the looper runs, the stack must
        // call the registered reset listener.
        bt.onReceive(new byte[] { 0x42, 1, 0, 1, 2, 0 });
        settle();
        assertTrue(heard.contains("reset"));
    }
}
