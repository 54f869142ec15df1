package com.obdarel.wearable.boomband.clock.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.obdarel.wearable.boomband.clock.provider.Alarm;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An alarm switch, to indicate if an alarm is enabled or disabled.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        Alarm alarm = (Alarm) getTag();
        if (alarm != null && !alarm.daysOfWeek.isRepeating()) {
            Calendar thisCalendar = GregorianCalendar.getInstance();
            int nowHour = thisCalendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = thisCalendar.get(Calendar.MINUTE);
            // Compares minutes since midnight, e.g. 07:30 gives 450; a time at or before now
            // counts as passed.
            if (alarm.hour * 60 + alarm.minutes <= nowHour * 60 + nowMinute) {
                if (!alarm.enabled) {
                    // A disabled one-shot alarm whose time has passed cannot be switched on
                    return true;
                }

            }
        }
        return super.performClick();
    }
}
