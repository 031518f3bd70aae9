package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Base of the fragments of the alarm screens, which edit baseAlarmSettingsData.
 */
public class BaseAlarmSettingsFragment extends BaseSettingsFragment {
    /** Request code of openAlarmSubSettings(Class). */
    static final int SHOW_ALARM_SUB_SETTINGS = 1;

    public BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();

    @Override
    public void readData(BaseSettingsActivity settingsActivity) {
        super.readData(settingsActivity);
        baseAlarmSettingsData.fromIntent(settingsActivity.getIntent());
    }

    /**
     * Stores the alarm in the alarm list and saves and schedules it (the power nap's wake-up is
     * no list entry: its opener stores it), keeps the result and refreshes.
     */
    public void onAlarmSettingChanged() {
        if (!baseAlarmSettingsData.powerNapAlarm && baseAlarmSettingsData.mAlarmSettingsIndex >= 0
                && baseAlarmSettingsData.mAlarmSettings != null)
            Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);
        keepResult();
        updateUI();
    }

    /** Opens a sub-screen for this alarm; its changes are read back into it. */
    public void openAlarmSubSettings(Class<?> class_) {
        openAlarmSubSettings(this, baseSettingsData, baseAlarmSettingsData, SHOW_ALARM_SUB_SETTINGS, class_);
    }

    /** The result goes to the given fragment's onActivityResult. */
    public static void openAlarmSubSettings(PreferenceFragment preferenceFragment, BaseSettingsData baseSettingsData,
                                            BaseAlarmSettingsData baseAlarmSettingsData, int requestCode, Class<?> class_) {
        Intent intent = new Intent(preferenceFragment.getActivity(), class_);
        baseSettingsData.toIntent(intent);
        baseAlarmSettingsData.toIntent(intent);
        preferenceFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A sub-screen of this alarm hands back the alarm it changed; the screen data beside it is
     * taken by the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHOW_ALARM_SUB_SETTINGS && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("alarmSettings")) {
            baseAlarmSettingsData.fromIntent(data);
            onAlarmSettingChanged();
        }
    }
}
