/*
 * Edits the power nap's fall settings and wakeup alarm. Simple values (duration, fall text, info
 * switch) are written straight into the shared settings data, followed by onAppSettingChanged. The
 * light, sound, quick and meditation entries open sub-screens with request code
 * SHOW_FALL_SETTINGS. The wakeup entry opens the alarm editor with request code
 * SHOW_ALARM_SETTINGS. onActivityResult uses those two codes to decide whether a returned result
 * replaces the whole fall handler or the whole wakeup settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import com.gallatra.gentlewakeup.Tools.Tools;

public class PowerNapSettingsActivity extends BaseSettingsActivity {

    /**
     * The two request codes must differ, because onActivityResult picks the object to overwrite by
     * code alone.
     */
    static final int SHOW_ALARM_SETTINGS = 1;
    static final int SHOW_FALL_SETTINGS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSettingsFragment(new PowerNapFragment(), savedInstanceState);
    }

    public static class PowerNapFragment extends BaseSettingsFragment {

        ListPreference powerNapDuration;
        Preference powerNapWakeupSettings;
        Preference powerNapSoundSettings;
        Preference powerNapLightSettings;
        Preference powerNapQuickSettings;
        Preference powerNapMeditationSettings;
        EditTextPreference fallText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_power_nap);

            powerNapDuration = (ListPreference) findPreference("powerNapDuration");
            // ListPreference works with strings, so the stored integer is converted here, and the
            // listener parses it back. A value that is not a number would make Integer.valueOf
            // throw.
            powerNapDuration.setValue(String.valueOf(baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallDuration));
            // The change listener is not set directly. It goes to Tools.lockPreference together
            // with the fragment, the shared data and the value 901.
            Tools.lockPreference(powerNapDuration, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallDuration = Integer.valueOf((String) newValue);
                    onAppSettingChanged();
                    return true;
                }
            }, null);

            powerNapLightSettings = findPreference("powerNapLightSettings");
            powerNapLightSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // All four fall sub-screens share one request code. The result replaces the
                    // entire fall handler, so it does not matter which screen sent it.
                    Tools.showSettingsForFall(PowerNapFragment.this, baseSettingsData, baseSettingsData.mAppSettings.powerNapFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsLightActivity.class);
                    return true;
                }
            });

            powerNapSoundSettings = findPreference("powerNapSoundSettings");
            powerNapSoundSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showSettingsForFall(PowerNapFragment.this, baseSettingsData, baseSettingsData.mAppSettings.powerNapFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsSoundActivity.class);
                    return true;
                }
            });

            powerNapQuickSettings = findPreference("powerNapQuickSettings");
            // In the separate-app build, the quick, meditation and wakeup entries are removed
            // instead of wired up.
            if (Tools.isSeperateApp()) {
                getPreferenceScreen().removePreference(powerNapQuickSettings);
            } else {
                powerNapQuickSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Tools.showSettingsForFall(PowerNapFragment.this, baseSettingsData, baseSettingsData.mAppSettings.powerNapFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsQuickActivity.class);
                        return true;
                    }
                });
            }

            powerNapMeditationSettings = findPreference("powerNapMeditationSettings");
            if (Tools.isSeperateApp()) {
                getPreferenceScreen().removePreference(powerNapMeditationSettings);
            } else {
                powerNapMeditationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Tools.showSettingsForFall(PowerNapFragment.this, baseSettingsData, baseSettingsData.mAppSettings.powerNapFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsMeditationActivity.class);
                        return true;
                    }
                });
            }


            fallText = (EditTextPreference) findPreference("fallText");
            fallText.setText(baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallText);
            fallText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallText = (String)newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            powerNapWakeupSettings = findPreference("powerNapWakeupSettings");
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, powerNapWakeupSettings);
            } else {
                powerNapWakeupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Wraps the power nap's wakeup settings in alarm data marked as a power
                        // nap alarm. The SHOW_ALARM_SETTINGS code routes the edited copy back into
                        // powerNapWakeupSettings.
                        BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();
                        baseAlarmSettingsData.mAlarmSettings = baseSettingsData.mAppSettings.powerNapWakeupSettings;
                        baseAlarmSettingsData.powerNapAlarm = true;
                        baseAlarmSettingsData.mAlarmSettingsIndex = -1;
                        BaseAlarmSettingsFragment.openAlarmSubSettings(PowerNapFragment.this, baseSettingsData, baseAlarmSettingsData, SHOW_ALARM_SETTINGS, AlarmEasyActivity.class);
                        return true;
                    }
                });
            }

            SwitchPreference fallShowInfo = (SwitchPreference) findPreference("fallShowInfo");
            fallShowInfo.setChecked(baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallShowInfo);
            fallShowInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference delivers a Boolean, which is unboxed here.
                    baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallShowInfo = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            updateUI();
        }



        @Override
        public void updateUI() {
            // The summary shows the list entry that matches the stored duration value.
            powerNapDuration.setSummary(Tools.entryAsNumberForValue(baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallDuration, powerNapDuration));

            // The wakeup summary puts the relative time, built from the wakeup settings' minimum
            // start minutes, into the increment_gently_time string.
            String start = Tools.formatRelWakeupTime(context, baseSettingsData.mAppSettings.powerNapWakeupSettings.getMinStartMinutes());
            powerNapWakeupSettings.setSummary(String.format(context.getString(R.string.increment_gently_time), start));

            // The sound and light summaries each come from their on/off flag and start minutes.
            Tools.updateFallSummary(context, powerNapSoundSettings, baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallSoundActive, baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallSoundStartMinutes);
            Tools.updateFallSummary(context, powerNapLightSettings, baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallLightActive, baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallLightStartMinutes);

            // The quick entry's summary is built from the whole fall handler rather than from
            // single fields.
            Tools.updateBreathSummary(context, powerNapQuickSettings, baseSettingsData.mAppSettings.powerNapFallSettingsHandler);

            fallText.setSummary(baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallText);
        }

        /**
         * Opens a fall sub-screen for the given handler with the SHOW_FALL_SETTINGS code, so its
         * result takes the same path as the Tools-based entries.
         */
        public void showSettingsForFall(FallSettingsHandler fallSettingsHandler, Class<?> settings) {

            BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();
            baseFallSettingsData.fallSettingsHandler = fallSettingsHandler;

            BaseFallSettingsFragment.openFallSettings(this, baseSettingsData, baseFallSettingsData, SHOW_FALL_SETTINGS, settings);
        }

        @Override
        public void onActivityResult(int reqCode, int resultCode, Intent data) {
            // The base class always sees the result first. Only successful results change any
            // settings here, so a cancelled sub-screen leaves the data as it was.
            super.onActivityResult(reqCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                if (reqCode == SHOW_FALL_SETTINGS) {
                    BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();
                    baseFallSettingsData.fromIntent(data);
                    // The handler object from the intent replaces the previous one outright,
                    // rather than having its fields copied in.
                    baseSettingsData.mAppSettings.powerNapFallSettingsHandler = baseFallSettingsData.fallSettingsHandler;
                    onAppSettingChanged();
                    // Returning here keeps a fall result from being checked against the alarm
                    // code.
                    return;
                }
                if (reqCode == SHOW_ALARM_SETTINGS) {
                    BaseAlarmSettingsData baseAlarmSettingsData = new BaseAlarmSettingsData();

                    baseAlarmSettingsData.fromIntent(data);

                    // The alarm settings decoded from the intent become the new power nap wakeup
                    // settings.
                    baseSettingsData.mAppSettings.powerNapWakeupSettings = baseAlarmSettingsData.mAlarmSettings;

                    onAppSettingChanged();
                }
            }
        }
    }

}
