/*
 * Edits how an alarm looks when it rings: whether info is shown, the alarm text, the over-time
 * text, light after wakeup and keyboard light. The fragment loads pref_alarm_display and fills
 * each preference from baseAlarmSettingsData.mAlarmSettings. Each change listener writes the new
 * value back into that same object, calls onAlarmSettingChanged() and returns true, so the
 * preference accepts the value. updateUI() copies the two texts into their summaries. It relies on
 * both text fields having been assigned earlier in onCreate.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

public class AlarmDisplaySettingsActivity extends BaseAlarmSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addAlarmSettingsFragment(new AlarmSettingsFragment(), savedInstanceState);
    }

    public static class AlarmSettingsFragment extends BaseAlarmSettingsFragment {

        /**
         * Kept as fields, unlike the switches, because updateUI() needs them to refresh their
         * summaries.
         */
        EditTextPreference alarmText;
        EditTextPreference overTimeText;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_alarm_display);

            SwitchPreference alarmShowInfo = (SwitchPreference) findPreference("showInfo");
            alarmShowInfo.setChecked(baseAlarmSettingsData.mAlarmSettings.showInfo);
            alarmShowInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showInfo = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            alarmText = (EditTextPreference) findPreference("alarmText");
            alarmText.setText(baseAlarmSettingsData.mAlarmSettings.alarmText);
            alarmText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.alarmText = (String) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            overTimeText = (EditTextPreference) findPreference("overTimeText");
            overTimeText.setText(baseAlarmSettingsData.mAlarmSettings.overTimeText);
            overTimeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.overTimeText = (String) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            SwitchPreference lightOnAfterWakeup = (SwitchPreference)findPreference("lightOnAfterWakeup");
            lightOnAfterWakeup.setChecked(baseAlarmSettingsData.mAlarmSettings.lightOnAfterWakeup);
            // This switch's change listener is passed to Tools.lockPreference rather than set
            // directly. The trailing null fills that call's last argument.
            Tools.lockPreference(lightOnAfterWakeup, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.lightOnAfterWakeup = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            },null);

            SwitchPreference lightOnKeyboard = (SwitchPreference)findPreference("keyboardLight");
            lightOnKeyboard.setChecked(baseAlarmSettingsData.mAlarmSettings.keyboardLight);
            lightOnKeyboard.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.keyboardLight = (Boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // Has to come after both text preferences are assigned above; called any earlier,
            // updateUI() would dereference null fields.
            updateUI();
        }

        @Override
        public void updateUI() {

            // The summaries are read from mAlarmSettings, not from the preferences, so they show
            // whatever the change listeners last wrote there.
            alarmText.setSummary(baseAlarmSettingsData.mAlarmSettings.alarmText);
            overTimeText.setSummary(baseAlarmSettingsData.mAlarmSettings.overTimeText);

        }
    }
}
