package com.obdarel.wearable.boomband.clock.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** Alarms added, changed and deleted by the alarm screen are kept in id order. */
    @Test
    public void storeKeepsAddedChangedAndDeletedAlarms() {
        Application app = RuntimeEnvironment.getApplication();
        Alarm first = new Alarm();
        first.hour = 7;
        long firstId = Alarm.addAlarm(app, first);
        Alarm second = new Alarm();
        long secondId = Alarm.addAlarm(app, second);
        Alarm third = new Alarm();
        Alarm.addAlarm(app, third);

        first.enabled = true;
        first.daysOfWeek = new DaysOfWeek(1 | 64);
        Alarm.updateAlarm(app, first);
        Alarm.deleteAlarm(app, secondId);

        List<Alarm> alarms = Alarm.getAlarms(app);
        assertEquals(2, alarms.size());
        assertEquals(firstId, alarms.get(0).id);
        assertTrue(alarms.get(0).enabled);
        assertEquals(7, alarms.get(0).hour);
        assertEquals(65, alarms.get(0).daysOfWeek.getBitSet());
        assertEquals(third.id, alarms.get(1).id);
        assertTrue(third.id > firstId);
    }
}
