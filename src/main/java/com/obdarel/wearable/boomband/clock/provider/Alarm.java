/*
 * getAlarms parses the whole stored array into fresh Alarm objects. addAlarm, updateAlarm and
 * deleteAlarm each read that list, change it and write it back through save. The public methods
 * are static synchronized and share the class lock, so these read-modify-write steps do not
 * interleave within the process. An Alarm returned by getAlarms is a separate object, so changing
 * it stores nothing until it is passed to updateAlarm.
 */
package com.obdarel.wearable.boomband.clock.provider;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm clock of the band, and the store that keeps them: one JSON array in a SharedPreferences
 * entry, in ascending id order. The band holds at most 8; the alarm screens keep to that.
 * A new Alarm() is a disabled one-shot alarm at 00:00 with id 0 until addAlarm assigns one.
 */
public class Alarm {
    private static final String PREF_NAME = "clock_alarms";
    private static final String KEY_ALARMS = "alarms";

    public long id;
    public boolean enabled;
    public int hour;
    public int minutes;
    /**
     * Stored as its getBitSet value under the key days, and rebuilt from that int on reading.
     */
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);

    /**
     * The stored alarms in ascending id order; never null.
     */
    public static synchronized List<Alarm> getAlarms(Context context) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        try {
            // A missing entry reads as "[]" and gives an empty list; stored text that is not valid
            // JSON, or an entry without a field, throws IllegalStateException.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_ALARMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Alarm alarm = new Alarm();
                alarm.id = o.getLong("id");
                alarm.enabled = o.getBoolean("enabled");
                alarm.hour = o.getInt("hour");
                alarm.minutes = o.getInt("minutes");
                alarm.daysOfWeek = new DaysOfWeek(o.getInt("days"));
                alarms.add(alarm);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return alarms;
    }

    /**
     * Stores alarm under a new id, one above the largest stored, and returns that id.
     */
    public static synchronized long addAlarm(Context context, Alarm alarm) {
        List<Alarm> alarms = getAlarms(context);
        // The list is in ascending id order, so its last element has the largest id: ids 1, 2 and
        // 5 give 6. An empty store starts at 1, and deleting the largest id lets that id be given
        // out again.
        alarm.id = alarms.isEmpty() ? 1 : alarms.get(alarms.size() - 1).id + 1;
        alarms.add(alarm);
        save(context, alarms);
        return alarm.id;
    }

    /**
     * Replaces the stored alarm that has alarm's id.
     */
    public static synchronized void updateAlarm(Context context, Alarm alarm) {
        List<Alarm> alarms = getAlarms(context);
        // An id that is not found leaves the list unchanged, and the list is still written back.
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).id == alarm.id) {
                alarms.set(i, alarm);
            }
        }
        save(context, alarms);
    }

    public static synchronized void deleteAlarm(Context context, long id) {
        List<Alarm> alarms = getAlarms(context);
        // Walks backward so removing an element does not skip the one after it; every entry with
        // that id is removed.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            if (alarms.get(i).id == id) {
                alarms.remove(i);
            }
        }
        save(context, alarms);
    }

    private static void save(Context context, List<Alarm> alarms) {
        JSONArray array = new JSONArray();
        try {
            for (Alarm alarm : alarms) {
                array.put(new JSONObject().put("id", alarm.id).put("enabled", alarm.enabled)
                        .put("hour", alarm.hour).put("minutes", alarm.minutes)
                        .put("days", alarm.daysOfWeek.getBitSet()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getAlarms sees the change.
        prefs(context).edit().putString(KEY_ALARMS, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
