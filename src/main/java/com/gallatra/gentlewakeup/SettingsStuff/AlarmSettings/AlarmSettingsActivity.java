/*
 * Builds the settings screen for one alarm. The activity creates an AlarmSettingsFragment,
 * attaches it and gives it the device vibrator. The fragment then loads the preference layout and
 * wires each entry either to a sub-settings activity or to a field of
 * baseAlarmSettingsData.mAlarmSettings. Every edit writes into that shared settings object and
 * calls onAlarmSettingChanged. updateUI rebuilds all summaries from the same object after setup
 * and after any activity result, so the list always reflects the stored values.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Activity which allows the user to change all settings for an alarm
 */

public class AlarmSettingsActivity extends BaseAlarmSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept local because the fragment is only needed here long enough to attach it and hand it
        // the vibrator.
        AlarmSettingsFragment mAlarmSettingsFragment = new AlarmSettingsFragment();
        addAlarmSettingsFragment(mAlarmSettingsFragment, savedInstanceState);
        // The fragment's onCreate and updateUI both call vibrator.hasVibrator(), so this field has
        // to be filled before either of them runs.
        mAlarmSettingsFragment.vibrator = VibratorCompatible.getFromSystemService(this);
    }

    /**
     * The preference entries are held in fields because updateUI, which runs again after onCreate,
     * rewrites their summaries; the display entry stays local since its summary is never updated.
     */
    public static class AlarmSettingsFragment extends BaseAlarmSettingsFragment {
        /**
         * Decides whether the vibration entry is shown at all and whether updateUI touches it.
         */
        public VibratorCompatible vibrator;
        Preference lightSettings;
        Preference soundSettings;
        Preference vibrationSettings;
        Preference wakeupShowSettings;
        Preference snoozeSettings;
        ListPreference maxWakeUpMinutes;
        SwitchPreference startAppEnabled;
        Preference startApp;

        public AlarmSettingsFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Runs the base setup first, which is where the fields used below
            // (baseAlarmSettingsData, context, activity, baseSettingsData) come from.
            super.onCreate(savedInstanceState);
            /*-----------------------------------------------------------------------------------*/
            ///// INIT /////
            /*-----------------------------------------------------------------------------------*/
            addPreferencesFromResource(R.xml.pref_alarm);
            /*-----------------------------------------------------------------------------------*/
            ///// WAKE UP METHODS /////
            /*-----------------------------------------------------------------------------------*/
            lightSettings = findPreference("lightSettings");
            // Each wake-up method entry only opens its own sub-settings activity; returning true
            // marks the click as handled.
            lightSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(LightSettingsActivity.class);
                    return true;
                }
            });

            soundSettings = findPreference("soundSettings");
            soundSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(SoundSettingsActivity.class);
                    return true;
                }
            });

            vibrationSettings = findPreference("vibrationSettings");
            // On a device without a vibrator the entry is removed from the wakeUpMethods category
            // instead of being wired, and updateUI repeats the same test so it never writes a
            // summary for the removed entry.
            if(!vibrator.hasVibrator()) {
                PreferenceCategory mWakeupMethodsCategory = (PreferenceCategory) findPreference("wakeUpMethods");
                mWakeupMethodsCategory.removePreference(vibrationSettings);
            } else {
                vibrationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openAlarmSubSettings(VibrationSettingsActivity.class);
                        return true;
                    }
                });
            }

            snoozeSettings = findPreference("snoozeSettings");
            snoozeSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(SnoozeSettingsActivity.class);
                    return true;
                }
            });

            Preference mDisplaySettings = findPreference("displaySettings");
            mDisplaySettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(AlarmDisplaySettingsActivity.class);
                    return true;
                }
            });

            wakeupShowSettings = findPreference("wakeupShowSettings");
            wakeupShowSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openAlarmSubSettings(AlarmWakeupShowSettingsActivity.class);
                    return true;
                }
            });


            /*-----------------------------------------------------------------------------------*/
            ///// EXPERT SETTINGS /////
            /*-----------------------------------------------------------------------------------*/
            EditTextPreference mAlarmName = (EditTextPreference)findPreference("alarmName");
            // A power nap alarm has no editable name, so the name editor is taken out of the
            // expert category; updateUI checks the same flag before looking up "alarmName" again.
            if(baseAlarmSettingsData.powerNapAlarm) {
                PreferenceCategory mExpertSettings = (PreferenceCategory)findPreference("expertSettingsCategory");
                mExpertSettings.removePreference(mAlarmName);
            } else {
                // The editor is seeded from the stored name so it opens with the current value
                // rather than the layout's default.
                mAlarmName.setText(baseAlarmSettingsData.mAlarmSettings.name);
                mAlarmName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new text is written straight into the shared settings object before
                        // the change is reported.
                        baseAlarmSettingsData.mAlarmSettings.name = (String) newValue;
                        onAlarmSettingChanged();
                        return true;
                    }
                });
            }

            maxWakeUpMinutes = (ListPreference)findPreference("maxWakeUpMinutes");
            // The list stores its entries as strings, so the integer setting is converted to
            // select the matching entry.
            maxWakeUpMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes));
            maxWakeUpMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean save = true;
                    // The ListPreference delivers the chosen entry value as a String, which is
                    // parsed back to minutes here.
                    final int newMaxWakeUpMinutes = Integer.valueOf((String) newValue);
                    // Example: if the wake-up methods reach full strength after 30 minutes and the
                    // user picks 20, 20 < 30 triggers the warning path; picking 45 skips it and
                    // saves at once.
                    if(newMaxWakeUpMinutes < baseAlarmSettingsData.mAlarmSettings.getMaxIntensityMinutes()) {
                        //the alarm would stop before reaching its maximum intensity
                        final SharedPreferences settings = Tools.getSettings(context);
                        // The warning flag defaults to true, so the dialog appears until the user
                        // picks the disable-warning button once; after that a short value is saved
                        // without asking.
                        if(settings.getBoolean("WarnMaxWakeUpMinutes", true)) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(R.string.warning);
                            alert.setMessage(R.string.alarm_off_before_max);
                            // Not cancelable, so the dialog can only close through one of the two
                            // buttons, and each button settles the value.
                            alert.setCancelable(false);
                            // Choosing this button both turns the warning off for good and accepts
                            // the value that caused it.
                            alert.setPositiveButton(R.string.disable_warning, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("WarnMaxWakeUpMinutes", false);
                                    editor.commit();
                                    baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes = newMaxWakeUpMinutes;
                                    onAlarmSettingChanged();
                                }
                            });
                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //cancel means: don't change maxWakeUpMinutes
                                    maxWakeUpMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes));
                                }
                            });
                            AlertDialog dialog = alert.create();
                            dialog.show();
                            // The dialog does not block, so saving is left to the button handlers
                            // instead of happening right after show().
                            save = false; //we'll do it later
                        }

                    }
                    if(save) {
                        baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes = newMaxWakeUpMinutes;
                        onAlarmSettingChanged();
                    }
                    // Returning true in every case lets the list show the picked entry even while
                    // the dialog is pending.
                    return true;
                }
            });

            startAppEnabled = (SwitchPreference)findPreference("startAppEnabled");
            // The switch is set from the stored flag before it is handed on, so it starts in step
            // with the alarm.
            startAppEnabled.setChecked(baseAlarmSettingsData.mAlarmSettings.startAppEnabled);
            // The change listener is not set directly; it goes to Tools.lockPreference together
            // with this fragment, the context, the activity, the base settings and the values 901
            // and null.
            Tools.lockPreference(startAppEnabled, this, context, activity, baseSettingsData,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.startAppEnabled = (Boolean) newValue;
                            onAlarmSettingChanged();
                            return true;
                        }
                    }, null);


            startApp = findPreference("startApp");
            startApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The selection is passed the alarm settings object and a callback, and the
                    // callback reports the change once a choice is made.
                    Tools.selectStartApp(context, baseAlarmSettingsData.mAlarmSettings, new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            onAlarmSettingChanged();
                        }
                    });
                    return true;
                }
            });

            // Fills all summaries once the preferences have been found and wired.
            updateUI();
        }

        /**
         * update the summary of light/sound/vibration to show when the wake up method starts
         * @param riseSetting the preference (light/sound/vibration) to change or update
         * @param riseActive if the wake up method is active
         * @param riseStartMinutes minutes until this wake up method starts (starting from alarm time)
         */
        public void updateRiseSummary(Preference riseSetting, boolean riseActive, int riseStartMinutes) {
            // Example: active with riseStartMinutes 0 gives the "yes" text; active with 10 formats
            // increment_gently_time with Tools.formatRelWakeupTime for 10 minutes; inactive always
            // gives "no" whatever the minutes.
            String summary;
            if(riseActive) {
                if(riseStartMinutes == 0) {
                    summary = context.getString(R.string.yes);
                } else {
                    summary = String.format(context.getString(R.string.increment_gently_time),
                            Tools.formatRelWakeupTime(context, riseStartMinutes));
                }
            } else {
                summary = context.getString(R.string.no);
            }

            riseSetting.setSummary(summary);
        }

        /**
         * updates the summary of snoozeSettings
         */
        void updateSnoozeSummary() {
            // When snoozing is on, the text is the silentMinutes sentence (snooze length and
            // allowed snooze minutes), a space, and the limit_to_snoozes sentence with the allowed
            // count; the auto-snooze sentence is appended only when that option is on.
            String snoozeText;
            if(!baseAlarmSettingsData.mAlarmSettings.snoozePossible) {
                //no snoozing
                snoozeText = context.getString(R.string.no);
            } else {
                //snoozing - explain how long and how often
                snoozeText = String.format(context.getString(R.string.silentMinutes),
                        baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes,
                        baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes) + " " +
                        String.format(context.getString(R.string.limit_to_snoozes),
                                baseAlarmSettingsData.mAlarmSettings.snoozePossibleTimes);
                if(baseAlarmSettingsData.mAlarmSettings.snoozeAutoEnabled) {
                    snoozeText += " " +
                            String.format(context.getString(R.string.snooze_auto_summary),
                            baseAlarmSettingsData.mAlarmSettings.snoozeAutoTime);
                }
            }


            snoozeSettings.setSummary(snoozeText);
        }

        @Override
        public void updateUI() {
            // Rebuilds every summary from the settings object, so it can be called again at any
            // time to resync the screen after an edit made elsewhere.
            updateRiseSummary(lightSettings,
                    baseAlarmSettingsData.mAlarmSettings.lightActive,
                    baseAlarmSettingsData.mAlarmSettings.lightStartMinutes);
            updateRiseSummary(soundSettings,
                    baseAlarmSettingsData.mAlarmSettings.soundActive,
                    baseAlarmSettingsData.mAlarmSettings.soundStartMinutes);
            // Same test as in onCreate, which removed this entry when no vibrator is present.
            if(vibrator.hasVibrator()) {
                updateRiseSummary(vibrationSettings,
                        baseAlarmSettingsData.mAlarmSettings.vibrationActive,
                        baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes);
            }
            updateSnoozeSummary();
            if(!baseAlarmSettingsData.powerNapAlarm) {
                findPreference("alarmName").setSummary(baseAlarmSettingsData.mAlarmSettings.name);
            }
            // Tools.entryAsNumberForValue is given the stored minutes and the list itself, and its
            // result fills the maxWakeUpExplain template.
            maxWakeUpMinutes.setSummary(String.format(context.getString(R.string.maxWakeUpExplain),
                    Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.maxWakeUpMinutes, maxWakeUpMinutes)));

            // Starts empty so Tools.addCommaList can join the enabled items, in the fixed order
            // good morning, weather, workout, countdowns.
            String showSummary = "";
            if(baseAlarmSettingsData.mAlarmSettings.showGoodMorning) {
                showSummary = Tools.addCommaList(showSummary, context.getString(R.string.good_morning_screen));
            }
            if(baseAlarmSettingsData.mAlarmSettings.weatherAnimation) {
                showSummary = Tools.addCommaList(showSummary, context.getString(R.string.weather_forecast));
            }
            if(baseAlarmSettingsData.mAlarmSettings.showWorkout) {
                showSummary = Tools.addCommaList(showSummary, context.getString(R.string.workout));
            }
            if(baseAlarmSettingsData.mAlarmSettings.showCountdowns) {
                showSummary = Tools.addCommaList(showSummary, context.getString(R.string.countdowns));
            }
            // An empty list means none of the four wake-up show items are on, so "no" is shown
            // instead of a blank summary.
            if(showSummary.isEmpty()) {
                showSummary = context.getString(R.string.no); //if no elements enabled
            }
            wakeupShowSettings.setSummary(showSummary);

            // The app picker is usable only while the start-app switch is on; its summary is still
            // updated when it is disabled.
            startApp.setEnabled(baseAlarmSettingsData.mAlarmSettings.startAppEnabled);
            // With no app chosen, null or empty, the summary is left as it is.
            if(baseAlarmSettingsData.mAlarmSettings.startApp != null && !baseAlarmSettingsData.mAlarmSettings.startApp.isEmpty()) {
                try {
                    final PackageManager mPackageManager = context.getPackageManager();
                    // The stored value is used as a package name to look up the app's label; if
                    // that app is no longer installed the lookup throws and the catch below runs.
                    final ApplicationInfo appInfo = mPackageManager.getApplicationInfo(baseAlarmSettingsData.mAlarmSettings.startApp, 0);
                    startApp.setSummary(appInfo.loadLabel(mPackageManager).toString());

                } catch (Exception e) {
                    // Any failure is logged and the summary falls back to the error text instead
                    // of leaving a stale label.
                    Tools.debugLogger.addException(e);
                    startApp.setSummary(R.string.error);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Refreshes all summaries whenever an activity result arrives, so settings changed on
            // another screen are shown on return.
            updateUI();
        }
    }

}
