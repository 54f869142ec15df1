/*
 * BlueTooth's dispatch calls addRecord for each SPORT message, which buffers it in sDetails under
 * the class lock. uploadEnd groups the buffer by the date string TimeUtil gives, empties it and
 * posts one delivery. clear drops the buffer on a stack reset. u32 and u16 are the big-endian
 * readers that SleepBlueTooth also uses.
 */
package com.obdarel.wearable.boomband.ble.model;

import android.os.Handler;

import com.obdarel.wearable.boomband.sport.Sport;
import com.obdarel.wearable.boomband.sport.SportController;
import com.obdarel.wearable.boomband.sport.SportDetail;
import com.obdarel.wearable.boomband.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the band's sport records (BlueTooth's SPORT message: time u32 s, steps u16, calories u16
 * in 0.1 kcal, distance u16 in m) and, at the end of each upload, hands them to the listener as one
 * Sport per day. Records are added on BlueTooth's handler.
 */
public class SportBlueTooth {
    private static volatile SportController.SportListener sListener;
    private static final List<SportDetail> sDetails = new ArrayList<SportDetail>();

    public static void setOnSportListener(SportController.SportListener listener) {
        sListener = listener;
    }

    public static synchronized void addRecord(byte[] payload) {
        // Only a 10-byte payload (4 + 2 + 2 + 2) is a record; any other length is dropped.
        if (payload.length != 10) {
            return;
        }
        long timestampS = u32(payload, 0);
        int steps = u16(payload, 4);
        // Calories come in tenths: bytes 0x01 0x2C read as 300, which is 30.0 kcal.
        float calories = u16(payload, 6) / 10f;
        float distance = u16(payload, 8);
        sDetails.add(new SportDetail(timestampS, steps, calories, distance));
    }

    /** Hands the records of this upload, grouped by day, to the listener on handler's thread. */
    public static synchronized void uploadEnd(Handler handler) {
        // An empty upload posts nothing, so the listener never receives an empty list.
        if (sDetails.isEmpty()) {
            return;
        }
        // LinkedHashMap keeps days in the order their first record arrived, so the Sport list
        // follows arrival order, not sorted dates.
        Map<String, List<SportDetail>> days = new LinkedHashMap<String, List<SportDetail>>();
        for (SportDetail detail : sDetails) {
            String date = TimeUtil.getDate(detail.getTimestampS() * 1000L);
            if (!days.containsKey(date)) {
                days.put(date, new ArrayList<SportDetail>());
            }
            days.get(date).add(detail);
        }
        sDetails.clear();
        final List<Sport> sports = new ArrayList<Sport>();
        for (Map.Entry<String, List<SportDetail>> day : days.entrySet()) {
            sports.add(new Sport(day.getKey(), day.getValue()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                SportController.SportListener listener = sListener;
                if (listener != null) {
                    listener.onReceive(sports);
                }
            }
        });
    }

    public static synchronized void clear() {
        sDetails.clear();
    }

    static long u32(byte[] b, int at) {
        // The first byte is widened to long before the shift, so a top byte of 0x80 or more gives
        // a positive value and not a negative int; e.g. 00 01 00 00 reads as 65536.
        return ((long) (b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8)
                | (b[at + 3] & 0xFF);
    }

    static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
