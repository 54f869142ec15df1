/*
 * Rebuilds its rows from the alarm store after each add, time change or delete, and each row's
 * listeners change the Alarm instance it was built from, save it, then call
 * updateClockAlarmSetting with the kind of change. Adding and editing share showTimePicker, which
 * stores nothing until a time is set. Switch and repeat-day changes are saved without rebuilding
 * the list.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.clock.provider.Alarm;
import com.obdarel.wearable.boomband.clock.provider.DaysOfWeek;
import com.obdarel.wearable.boomband.clock.widget.CancelableTimePickerDialog;
import com.obdarel.wearable.boomband.clock.widget.Switch;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The band's alarm clocks, embedded by activity_clock_alarm: add one (at most MAX_ALARM_SIZE),
 * set its time and repeat days, switch it on or off, delete it. Each change is kept in the alarm
 * store and sent to the band through updateClockAlarmSetting.
 */
public class AlarmClockFragment extends ClockAlarmFragment {

    /**
     * Kept from onCreateView; rows are inflated with it on every rebuild.
     */
    private LayoutInflater mInflater;
    private LinearLayout mAlarmsList;
    /**
     * The dialog open now; onTimeSet asks it whether it was cancelled.
     */
    private CancelableTimePickerDialog mTimePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_clock_alarm, container, false);
        mAlarmsList = (LinearLayout) view.findViewById(R.id.alarms_list);
        view.findViewById(R.id.alarm_add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked against the stored alarms before the picker opens; at
                // MAX_ALARM_SIZE a toast shows and nothing is added.
                if (Alarm.getAlarms(getActivity()).size() >= MAX_ALARM_SIZE) {
                    Toast.makeText(getActivity(), R.string.setting_my_clock_max_count,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new alarm starts at the current time, on, and rings once.
                Calendar now = Calendar.getInstance();
                Alarm alarm = new Alarm();
                alarm.hour = now.get(Calendar.HOUR_OF_DAY);
                alarm.minutes = now.get(Calendar.MINUTE);
                showTimePicker(alarm, ALARM_ADD);
            }
        });
        updateAlarmsList();
        return view;
    }

    /**
     * Asks for the alarm's time; once it is set the alarm is switched on and stored (added for
     * ALARM_ADD, replaced otherwise).
     */
    private void showTimePicker(final Alarm alarm, final int type) {
        mTimePicker = new CancelableTimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // A cancelled dialog returns here before any change, so neither the store
                        // nor the band is touched.
                        if (mTimePicker.isCanceled()) {
                            return;
                        }
                        alarm.hour = hourOfDay;
                        alarm.minutes = minute;
                        // Setting a time also switches the alarm on; example: moving a
                        // switched-off alarm from 07:00 to 07:30 leaves it on at 07:30.
                        alarm.enabled = true;
                        if (type == ALARM_ADD) {
                            Alarm.addAlarm(getActivity(), alarm);
                        } else {
                            Alarm.updateAlarm(getActivity(), alarm);
                        }
                        // The store is written first, so anything updateClockAlarmSetting reads
                        // from it already has the change.
                        updateClockAlarmSetting(type);
                        // The rebuild draws the rows again from the store, including the new one.
                        updateAlarmsList();
                    }
                }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(getActivity()));
        mTimePicker.show();
    }

    private void updateAlarmsList() {
        // Removing all rows drops their listeners with them; each rebuild reads the whole store
        // again.
        mAlarmsList.removeAllViews();
        for (Alarm alarm : Alarm.getAlarms(getActivity())) {
            mAlarmsList.addView(createAlarmView(alarm));
        }
    }

    private View createAlarmView(final Alarm alarm) {
        View view = mInflater.inflate(R.layout.alarm_time, mAlarmsList, false);

        TextView time = (TextView) view.findViewById(R.id.digital_clock);
        // Always two-digit 24-hour text whatever the picker's format; 7:05 shows as 07:05.
        time.setText(String.format("%02d:%02d", alarm.hour, alarm.minutes));
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits the same Alarm instance the row was built from, stored with ALARM_UPD.
                showTimePicker(alarm, ALARM_UPD);
            }
        });

        // The switch reads its alarm from the tag, to keep a passed one-shot alarm off.
        Switch onoff = (Switch) view.findViewById(R.id.onoff);
        onoff.setTag(alarm);
        // Checked before the listener is attached, so drawing the row neither saves the alarm nor
        // notifies the band.
        onoff.setChecked(alarm.enabled);
        onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only the switch state changes, so the list is not rebuilt.
                alarm.enabled = isChecked;
                Alarm.updateAlarm(getActivity(), alarm);
                updateClockAlarmSetting(ALARM_UPD);
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alarm.deleteAlarm(getActivity(), alarm.id);
                updateClockAlarmSetting(ALARM_DEL);
                updateAlarmsList();
            }
        });

        // One toggle a day, Monday first: bit i of DaysOfWeek is Monday + i.
        LinearLayout days = (LinearLayout) view.findViewById(R.id.repeat_days);
        // getShortWeekdays is indexed by the Calendar constants, SUNDAY (1) to SATURDAY (7).
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            final int bit = 1 << i;
            // i from 0 to 5 maps to MONDAY to SATURDAY and i = 6 to SUNDAY; example: i = 2 gives
            // Wednesday and bit 4.
            String name = names[i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i];
            ToggleButton day = (ToggleButton) mInflater.inflate(R.layout.day_button, days, false);
            day.setTextOn(name);
            day.setTextOff(name);
            // Like the switch, set before its listener so drawing the row does not save anything.
            day.setChecked((alarm.daysOfWeek.getBitSet() & bit) != 0);
            day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    int bits = alarm.daysOfWeek.getBitSet();
                    // A new DaysOfWeek replaces the old one; example: bits 0b101 (Monday,
                    // Wednesday) with Monday unchecked become 0b100.
                    alarm.daysOfWeek = new DaysOfWeek(isChecked ? bits | bit : bits & ~bit);
                    Alarm.updateAlarm(getActivity(), alarm);
                    updateClockAlarmSetting(ALARM_UPD);
                }
            });
            days.addView(day);
        }
        return view;
    }
}
