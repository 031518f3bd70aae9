/*
 * Shows the sleep timer settings screen and keeps its preferences in step with
 * baseSettingsData.mAppSettings, mostly with the sleepTimerFallSettingsHandler object inside it.
 * The activity only creates SleepTimerFragment and passes it to addSettingsFragment. The fragment
 * loads pref_sleep_timer, copies the current values into the widgets, and installs listeners that
 * write each edit back into mAppSettings before calling onAppSettingChanged. The light, sound,
 * quick and meditation entries open their own screens with request code SHOW_FALL_SETTINGS, and
 * onActivityResult swaps in the handler those screens send back. updateUI rebuilds the summaries
 * from mAppSettings and needs every preference field looked up first.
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
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import com.gallatra.gentlewakeup.Tools.Tools;

public class SleepTimerSettingsActivity
    extends BaseSettingsActivity
{

    public static class SleepTimerFragment
        extends BaseSettingsFragment
    {

        /**
         * Looked up in onCreate and read again by updateUI, so the reference is kept even when
         * Tools.isSeperateApp() has taken the entry off the screen.
         */
        ListPreference sleepTimerWhenFinished;
        ListPreference sleepTimerDuration;
        Preference    sleepTimerLightSettings;
        Preference sleepTimerSoundSettings;
        Preference sleepTimerQuickSettings;
        Preference sleepTimerMeditationSettings;
        EditTextPreference fallText;

        @Override
        public void onCreate(
            Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_sleep_timer);

            // sleepTimerWhenFinished
                sleepTimerWhenFinished = (ListPreference) findPreference("sleepTimerWhenFinished");

                // When Tools.isSeperateApp() is true the entry is removed and its value is not
                // loaded; the listener below is attached to the object either way.
                if (Tools.isSeperateApp())
                {
                    getPreferenceScreen().removePreference(sleepTimerWhenFinished);
                } else
                {
                    // ListPreference holds its value as a string, so the stored setting goes
                    // through String.valueOf before it selects the matching entry.
                    sleepTimerWhenFinished.setValue(String.valueOf(baseSettingsData.mAppSettings.sleepTimerWhenFinished));
                }

                sleepTimerWhenFinished.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {

                                // The selected entry value string is stored as it is; mAppSettings
                                // is written before onAppSettingChanged, so that call sees the new
                                // choice.
                                baseSettingsData.mAppSettings.sleepTimerWhenFinished = (String) value;

                                onAppSettingChanged();

                                // Returning true accepts the change, so the ListPreference records
                                // the new value.
                                return true;
                            }
                        }
                );



            // sleepTimerDuration
                sleepTimerDuration = (ListPreference) findPreference("sleepTimerDuration");

                // fallDuration is an int shown as its string, e.g. 30 becomes "30", which selects
                // the entry whose value in pref_sleep_timer is "30".
                sleepTimerDuration.setValue(String.valueOf(baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallDuration));

                // The change listener is not set directly on the preference but handed to
                // Tools.lockPreference, together with this fragment, the context, the activity and
                // baseSettingsData, with null as the last argument.
                Tools.lockPreference(sleepTimerDuration, this, context, activity, baseSettingsData,
                        901,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {

                                // Reverses the load above: the chosen entry value string is parsed
                                // back to an int, e.g. "30" gives 30; a value that is not a whole
                                // number would throw NumberFormatException here.
                                baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallDuration = Integer.valueOf((String) value);

                                onAppSettingChanged();

                                return true;
                            }
                        }, null
                );



            // sleepTimerLightSettings
                sleepTimerLightSettings = findPreference("sleepTimerLightSettings");

                sleepTimerLightSettings.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                // All four fall screens receive the same
                                // sleepTimerFallSettingsHandler and the same request code
                                // SHOW_FALL_SETTINGS, so onActivityResult cannot tell which screen
                                // returned and simply takes the handler sent back.
                                Tools.showSettingsForFall(SleepTimerFragment.this, baseSettingsData, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsLightActivity.class);

                                return true;
                            }
                        }
                );


            // sleepTimerSoundSettings
                sleepTimerSoundSettings = findPreference("sleepTimerSoundSettings");

                sleepTimerSoundSettings.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                Tools.showSettingsForFall(SleepTimerFragment.this, baseSettingsData, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsSoundActivity.class);

                                return true;
                            }
                        }
                );


            // sleepTimerQuick
                sleepTimerQuickSettings = findPreference("sleepTimerQuickSettings");
                // Like the when-finished entry, the quick entry is dropped in the separate app,
                // and then it gets no click listener.
                if (Tools.isSeperateApp())
                {
                    getPreferenceScreen().removePreference(sleepTimerQuickSettings);
                } else
                {
                    sleepTimerQuickSettings.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                Tools.showSettingsForFall(SleepTimerFragment.this, baseSettingsData, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsQuickActivity.class);

                                return true;
                            }
                        }
                );
                }

            // sleepTimerMeditation
                sleepTimerMeditationSettings = findPreference("sleepTimerMeditationSettings");
                // Same rule as the quick entry: removed in the separate app, otherwise opens the
                // meditation screen with the shared handler and request code.
                if (Tools.isSeperateApp())
                {
                    getPreferenceScreen().removePreference(sleepTimerMeditationSettings);
                } else
                {
                    sleepTimerMeditationSettings.setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {

                                    Tools.showSettingsForFall(SleepTimerFragment.this, baseSettingsData, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler, SHOW_FALL_SETTINGS, FallSettingsMeditationActivity.class);

                                    return true;
                                }
                            }
                    );
                }


            // lullText
                fallText = (EditTextPreference) findPreference("fallText");
                // Loads the current text; updateUI also shows it as the summary, so it is visible
                // without opening the editor.
                fallText.setText(baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallText);

                fallText.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {

                                // EditTextPreference delivers the typed text as a String; an empty
                                // entry is stored as an empty string.
                                baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallText = (String) value;

                                onAppSettingChanged();


                                return true;
                            }
                        }
                );


            // lullShowInfo
                SwitchPreference fallShowInfo = (SwitchPreference) findPreference("fallShowInfo");
                // The switch starts from the handler's flag rather than from its own persisted
                // state.
                fallShowInfo.setChecked(baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallShowInfo);

                fallShowInfo.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object value) {

                                // The switch delivers its new state as a Boolean, which is unboxed
                                // into fallShowInfo.
                                baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallShowInfo = (Boolean) value;

                                onAppSettingChanged();

                                return true;
                            }
                        }
                );


            // article
                Preference article = findPreference("article");
                article.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                // The read is logged under the tag "lull" before the browser is
                                // opened.
                                Tools.logReadArticle(context, "lull");

                                Tools.openURL(context, "http://articles.example/how-to-fall-asleep-faster");

                                return true;
                            }
                        }
                );

            // Must come last: updateUI dereferences sleepTimerDuration, fallText and the other
            // fields assigned above, which are null until those lookups have run.
            updateUI();
        }

        @Override
        public void updateUI()
        {
            // Summaries are read from mAppSettings rather than from the widgets, so they match
            // whatever the listeners and onActivityResult last stored there.
            sleepTimerDuration.setSummary(Tools.entryAsNumberForValue(baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallDuration, sleepTimerDuration));

            sleepTimerWhenFinished.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.sleepTimerWhenFinished, sleepTimerWhenFinished));

            // Sound and light use the same helper, each given its own active flag and start
            // minutes; the quick entry gets a breath summary built from the whole handler, and the
            // meditation entry gets none.
            Tools.updateFallSummary(context, sleepTimerSoundSettings, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallSoundActive, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallSoundStartMinutes);

            Tools.updateFallSummary(context, sleepTimerLightSettings, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallLightActive, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallLightStartMinutes);

            Tools.updateBreathSummary(context, sleepTimerQuickSettings, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler);

            fallText.setSummary(baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallText);
        }
        @Override
        public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            // Only an accepted result with SHOW_FALL_SETTINGS is applied; a cancelled result or
            // another request code leaves the current handler in place.
            if ((requestCode == SHOW_FALL_SETTINGS) && (resultCode == Activity.RESULT_OK))
            {
                // A fresh BaseFallSettingsData is filled from the returned intent, and its handler
                // replaces the sleep timer handler as a whole object instead of being merged into
                // the old one.
                BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();
                baseFallSettingsData.fromIntent(data);
                baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler = baseFallSettingsData.fallSettingsHandler;

                onAppSettingChanged();
            }
        }

    }

    /**
     * Request code shared by all four fall settings screens and compared in the fragment's
     * onActivityResult.
     */
    static final int SHOW_FALL_SETTINGS = 0;

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SleepTimerFragment settingsFragment = new SleepTimerFragment();

        // The fragment reaches baseSettingsData, context and activity through
        // BaseSettingsFragment, so it is built with no arguments here.
        addSettingsFragment(settingsFragment, savedInstanceState);

    }
}
