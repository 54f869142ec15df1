/*
 * BlueTooth's dispatch calls addSleepRecord and addModeRecord as messages arrive and calls
 * uploadEnd on UPLOAD_END. uploadEnd moves both static buffers out under the class lock and posts
 * one delivery. clear empties the buffers when the stack resets. Both listeners are read when the
 * delivery runs, so a listener set after the upload ends but before its runnable runs still hears
 * it.
 */
package com.obdarel.wearable.boomband.ble.model;

import android.os.Handler;

import com.obdarel.wearable.boomband.sleep.SleepController;
import com.obdarel.wearable.boomband.sleep.SleepDetail;
import com.obdarel.wearable.boomband.sleep.SleepSettingDetail;
import com.obdarel.wearable.boomband.sleep.SleepSettingState;
import com.obdarel.wearable.boomband.sleep.SleepState;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the band's sleep records and mode switches and, at the end of each upload, hands them to
 * the listeners. A sleep record (BlueTooth's SLEEP message) is a start time (u32 s) followed by
 * sections of minutes u16 and state u8 (a SleepState code); each section becomes one SleepDetail at
 * its start. A MODE message (time u32 s, mode u8) becomes a SleepSettingDetail. Records are added
 * on BlueTooth's handler.
 */
public class SleepBlueTooth {
    /**
     * Volatile because the listeners are set from any thread and read inside the posted delivery.
     */
    private static volatile SleepController.SleepDetailListener sSleepListener;
    private static volatile SleepController.SleepSettingDetailListener sSettingListener;
    /**
     * Buffers filled between uploads; they are touched only in synchronized static methods, so the
     * class lock guards them.
     */
    private static final List<SleepDetail> sDetails = new ArrayList<SleepDetail>();
    private static final List<SleepSettingDetail> sSettings = new ArrayList<SleepSettingDetail>();

    public static void setOnSleepListener(SleepController.SleepDetailListener listener) {
        sSleepListener = listener;
    }

    public static void setOnSleepSettingListener(SleepController.SleepSettingDetailListener listener) {
        sSettingListener = listener;
    }

    public static synchronized void addSleepRecord(byte[] payload) {
        // A record needs the 4-byte start time plus whole 3-byte sections; e.g. 10 bytes hold two
        // sections, while 9 or 3 bytes are dropped.
        if (payload.length < 4 || (payload.length - 4) % 3 != 0) {
            return;
        }
        // Sections are collected first, so a bad state code in any one of them drops the whole
        // record instead of leaving part of it in sDetails.
        List<BlueToothSleepDataSection> sections = new ArrayList<BlueToothSleepDataSection>();
        for (int at = 4; at < payload.length; at += 3) {
            BlueToothSleepDataSection section = new BlueToothSleepDataSection();
            section.setMinute(SportBlueTooth.u16(payload, at));
            section.setType(payload[at + 2] & 0xFF);
            if (section.type > SleepState.DEEP_SLEEP.value()) {
                return; // not a state code: the record is dropped
            }
            sections.add(section);
        }
        long timestampS = SportBlueTooth.u32(payload, 0);
        for (BlueToothSleepDataSection section : sections) {
            sDetails.add(new SleepDetail(timestampS, TimeUtil.getDate(timestampS * 1000L),
                    SleepState.valueOf(section.type)));
            // Each section starts where the one before it ended: a start of 1000 s with sections
            // of 30 and 90 minutes gives details at 1000 s and 2800 s.
            timestampS += section.minute * 60L;
        }
    }

    public static synchronized void addModeRecord(byte[] payload) {
        // The message must be exactly time and mode; a mode code above SLEEP_MODE's value drops
        // it.
        if (payload.length != 5 || (payload[4] & 0xFF) > SleepSettingState.SLEEP_MODE.value()) {
            return;
        }
        long timestampS = SportBlueTooth.u32(payload, 0);
        sSettings.add(new SleepSettingDetail(timestampS, TimeUtil.getDate(timestampS * 1000L),
                SleepSettingState.valueOf(payload[4])));
    }

    /**
     * Hands the sleep details, then the mode switches (both ascending by time), to the listeners, so
     * that the details are stored before the switches close and fix a sleep span.
     */
    public static synchronized void uploadEnd(Handler handler) {
        // Copying and clearing under the lock sends records that arrive after this UPLOAD_END into
        // the next upload, and the posted runnable reads only its own lists.
        final List<SleepSettingDetail> settings = new ArrayList<SleepSettingDetail>(sSettings);
        final List<SleepDetail> details = new ArrayList<SleepDetail>(sDetails);
        sSettings.clear();
        sDetails.clear();
        Collections.sort(settings);
        Collections.sort(details);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local because the volatile field may change between the null
                // check and the call; an empty list is not delivered.
                SleepController.SleepDetailListener sleepListener = sSleepListener;
                if (sleepListener != null && !details.isEmpty()) {
                    sleepListener.onReceive(details);
                }
                SleepController.SleepSettingDetailListener settingListener = sSettingListener;
                if (settingListener != null && !settings.isEmpty()) {
                    settingListener.onReceive(settings);
                }
            }
        });
    }

    public static synchronized void clear() {
        sDetails.clear();
        sSettings.clear();
    }
}
