/*
 * Computes local-time midnights and converts between timestamps and "yyyy-MM-dd" text. dayStart
 * does the work for every midnight method: it rebuilds a calendar from the year, month and day
 * alone. The two getDayStartTimestamp overloads are picked by argument type. An int means days
 * ago: 0 gives today's midnight. A long means a timestamp: 0L gives the midnight of the epoch day
 * in local time.
 */
package com.obdarel.wearable.boomband.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Local-time day boundaries and "yyyy-MM-dd" labels; every timestamp here is in milliseconds.
 */
public class TimeUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Local midnight of the day daysAgo days before today, e.g. 0 gives today's midnight.
     */
    public static long getDayStartTimestamp(int daysAgo) {
        Calendar cal = dayStart(System.currentTimeMillis());
        // Calendar.add carries across month and year ends. For example, 3 days before 2 March is
        // 27 or 28 February.
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return cal.getTimeInMillis();
    }

    /**
     * Local midnight of the day that holds timeMs.
     */
    public static long getDayStartTimestamp(long timeMs) {
        return dayStart(timeMs).getTimeInMillis();
    }

    /**
     * Local midnight of today.
     */
    public static long getDayStart() {
        // The long argument selects the timestamp overload, not the days-ago one.
        return getDayStartTimestamp(System.currentTimeMillis());
    }

    public static String getDate(long timeMs) {
        // A new formatter is made for each call, using the default time zone and locale, so no
        // formatter instance is shared.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(timeMs));
    }

    /**
     * Local midnight of a "yyyy-MM-dd" date, or 0 when the text is not such a date.
     */
    public static long getTimestamp(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Copies only the year, month and day of timeMs into a cleared calendar, so the hour, minute,
     * second and millisecond are all zero.
     */
    private static Calendar dayStart(long timeMs) {
        Calendar time = GregorianCalendar.getInstance();
        time.setTimeInMillis(timeMs);
        Calendar cal = GregorianCalendar.getInstance();
        // Without clear, the calendar from getInstance would keep the current time of day.
        cal.clear();
        cal.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        return cal;
    }
}
