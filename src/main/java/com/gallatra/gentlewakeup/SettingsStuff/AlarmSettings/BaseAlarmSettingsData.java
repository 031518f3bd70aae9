package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;

/**
 * The alarm an alarm screen edits: its settings (null once deleted), its index in the alarm list
 * (-1 for the power nap's wake-up, which is no list entry), whether it is that power nap wake-up
 * and whether the screen starts with a sound preview.
 */
public class BaseAlarmSettingsData {
    public AlarmSettings mAlarmSettings;
    public int mAlarmSettingsIndex = -1;
    public boolean powerNapAlarm = false;
    public boolean playPreviewSoundOnStart = false;

    public void toIntent(Intent intent) {
        intent.putExtra("alarmSettings", mAlarmSettings);
        intent.putExtra("alarmSettingsIndex", mAlarmSettingsIndex);
        intent.putExtra("powerNapAlarm", powerNapAlarm);
        intent.putExtra("playPreviewSoundOnStart", playPreviewSoundOnStart);
    }

    public void fromIntent(Intent intent) {
        mAlarmSettings = (AlarmSettings) intent.getSerializableExtra("alarmSettings");
        mAlarmSettingsIndex = intent.getIntExtra("alarmSettingsIndex", mAlarmSettingsIndex);
        powerNapAlarm = intent.getBooleanExtra("powerNapAlarm", powerNapAlarm);
        playPreviewSoundOnStart = intent.getBooleanExtra("playPreviewSoundOnStart", playPreviewSoundOnStart);
    }
}
