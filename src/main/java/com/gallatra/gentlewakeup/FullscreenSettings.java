package com.gallatra.gentlewakeup;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import java.io.Serializable;

/**
 * The alarm that runs next or now, and the times of the running alarm and of the running fall
 * session (power nap or sleep timer), all in ms.
 */
public class FullscreenSettings implements Serializable {
    public AlarmSettings mAlarmSettings;
    /** Index in AlarmManagement.alarmSettingsList, -1 when the alarm is not from the list. */
    public int mAlarmSettingsIndex = -1;
    public boolean powerNapAlarm = false;
    public long wakeUpTime = 0;
    /** Start of the alarm's first ramp, 0 = none. */
    public long wakeUpStartTime = 0;
    public long sleepWakeUpTime = 0;
    public long sleepWakeUpStartTime = 0;
    public boolean startedOnTime = false;
}
