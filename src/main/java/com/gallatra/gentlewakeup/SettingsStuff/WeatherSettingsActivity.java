/*
 * Shows the weather settings screen: the activity hosts a preference fragment that loads the
 * weather preference layout, fills each control from the shared weather settings handler, and
 * writes each user change straight back to that handler before calling onAppSettingChanged. Two
 * entries open separate symbol-settings activities, and when either returns, onActivityResult
 * refreshes the unit summaries through updateUI. The live location update switch gets its change
 * listener through Tools.lockPreference instead of directly.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

public class WeatherSettingsActivity extends BaseSettingsActivity {
    /**
     * Request code used when opening both the weather symbol and the clothes symbol screens;
     * onActivityResult refreshes the summaries no matter which code comes back, so the two screens
     * can share it.
     */
    static final int SHOW_APP_SETTINGS = 0;
    WeatherFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new WeatherFragment();
        // A new fragment is built on every onCreate, and savedInstanceState is handed on so
        // addSettingsFragment can decide how to attach it.
        addSettingsFragment(prefFragment,savedInstanceState);
    }

    public static class WeatherFragment extends BaseSettingsFragment {
        ListPreference temperatureUnit;
        ListPreference windSpeedUnit;
        ListPreference rainVolumeUnit;
        Preference weatherSymbols;
        Preference clothesSymbols;
        SwitchPreference showClothesSymbols;
        SwitchPreference weatherShowCurrent;
        SwitchPreference weatherNextDayOnEvening;
        SwitchPreference weatherLocationLiveUpdate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before any findPreference call below, because the keys are looked up in
            // this inflated layout; a missing key yields null and the following cast or setValue
            // would throw.
            addPreferencesFromResource(R.xml.pref_weather);

            temperatureUnit = (ListPreference) findPreference("temperatureUnit");
            // The stored unit is turned into a string so it can be matched against the list's
            // entry values; a value with no matching entry leaves no item selected.
            temperatureUnit.setValue(String.valueOf(baseSettingsData.mAppSettings.weatherSettingsHandler.temperatureUnit));
            temperatureUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue arrives as the selected entry value string, and the handler
                    // receives it unchanged; returning true lets the ListPreference accept the new
                    // selection.
                    baseSettingsData.mAppSettings.weatherSettingsHandler.changeUnitTemperature((String)newValue);
                    onAppSettingChanged();
                    return true;
                }
            });

            windSpeedUnit = (ListPreference) findPreference("windSpeedUnit");
            windSpeedUnit.setValue(String.valueOf(baseSettingsData.mAppSettings.weatherSettingsHandler.windSpeedUnit));
            windSpeedUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.weatherSettingsHandler.changeUnitWindSpeed((String)newValue);
                    onAppSettingChanged();
                    return true;
                }
            });

            rainVolumeUnit = (ListPreference) findPreference("rainVolumeUnit");
            rainVolumeUnit.setValue(String.valueOf(baseSettingsData.mAppSettings.weatherSettingsHandler.rainVolumeUnit));
            rainVolumeUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.weatherSettingsHandler.changeUnitRainVolume((String)newValue);
                    onAppSettingChanged();
                    return true;
                }
            });

            weatherSymbols = findPreference("weatherSymbols");
            weatherSymbols.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the weather symbol settings with SHOW_APP_SETTINGS, so its return
                    // lands in onActivityResult below.
                    WeatherFragment.this.openSubSettings(SHOW_APP_SETTINGS,WeatherSymbolsSettingsActivity.class);
                    return true;
                }
            });
            clothesSymbols = findPreference("clothesSymbols");
            clothesSymbols.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Same request code as the weather symbols entry; the result handling does not
                    // tell them apart.
                    WeatherFragment.this.openSubSettings(SHOW_APP_SETTINGS,WeatherClothesSettingsActivity.class);
                    return true;
                }
            });

            showClothesSymbols = (SwitchPreference) findPreference("showClothesSymbols");
            showClothesSymbols.setChecked(baseSettingsData.mAppSettings.weatherSettingsHandler.showClothesSymbols);
            showClothesSymbols.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference delivers its new state as a Boolean, which is unboxed
                    // straight into the handler field.
                    baseSettingsData.mAppSettings.weatherSettingsHandler.showClothesSymbols = (Boolean)newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            weatherShowCurrent = (SwitchPreference) findPreference("weatherShowCurrent");
            weatherShowCurrent.setChecked(baseSettingsData.mAppSettings.weatherSettingsHandler.weatherShowCurrent);
            weatherShowCurrent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.weatherSettingsHandler.weatherShowCurrent = (Boolean)newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            weatherNextDayOnEvening = (SwitchPreference) findPreference("weatherNextDayOnEvening");
            weatherNextDayOnEvening.setChecked(baseSettingsData.mAppSettings.weatherSettingsHandler.weatherNextDayOnEvening);
            weatherNextDayOnEvening.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.weatherSettingsHandler.weatherNextDayOnEvening = (Boolean)newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            weatherLocationLiveUpdate = (SwitchPreference) findPreference("weatherLocationLiveUpdate");
            weatherLocationLiveUpdate.setChecked(baseSettingsData.mAppSettings.weatherSettingsHandler.weatherLocationLiveUpdate);
            // Instead of setting the listener directly, the switch, this fragment, context,
            // activity, settings data, the number 901, the change listener and a null argument are
            // all handed to Tools.lockPreference, which decides how the listener gets attached.
            Tools.lockPreference(weatherLocationLiveUpdate,this,context,activity,baseSettingsData,
                    901,
                    new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.weatherSettingsHandler.weatherLocationLiveUpdate = (Boolean)newValue;
                    onAppSettingChanged();
                    return true;
                }
            },null);

            // Fills the unit summaries once all preferences have been looked up, since updateUI
            // dereferences the three list fields.
            updateUI();
        }//onCreate

        /**
         * Maps a list value to the numeric forecast resolution; the codes are not in list order,
         * so "1h" gives 3 and "3h" gives 2, and any unknown string falls back to 0, the same as
         * "day".
         */
        private int listValueToForecastResolution(String listValue) {
            if (listValue.equals("day")) return 0; else
                if (listValue.equals("week")) return 1;else
                    if (listValue.equals("1h")) return 3; else
                        if (listValue.equals("3h")) return 2; else
                            return 0;//should not happen
        }
        /**
         * Inverse of listValueToForecastResolution read from the handler's current
         * forecastResolution, so a resolution of 3 gives "1h" and converts back to 3; an unknown
         * number yields an empty string, which matches no list value.
         */
        private String forecastResolutionToListValue() {
            if (baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution == 0) return "day"; else
                if (baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution == 1) return "week";else
                    if (baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution == 3) return "1h"; else
                        if (baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution == 2) return "3h"; else
                            return "";//should not happen
        }

        @Override
        public void updateUI() {
            WeatherSettingsHandler.getTemperatureUnitText(baseSettingsData.mAppSettings.weatherSettingsHandler.temperatureUnit);
            WeatherSettingsHandler.getWindUnitText(baseSettingsData.mAppSettings.weatherSettingsHandler.windSpeedUnit);

            // Tools.entryForValue looks up the display label whose entry value matches the stored
            // unit, so the summary shows the readable name rather than the raw value.
            temperatureUnit.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.weatherSettingsHandler.temperatureUnit,temperatureUnit.getEntries(),temperatureUnit.getEntryValues()));

            windSpeedUnit.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.weatherSettingsHandler.windSpeedUnit,windSpeedUnit.getEntries(),windSpeedUnit.getEntryValues()));

            // Rain volume gets the same label lookup as the other two units; the switches have no
            // summaries set here.
            rainVolumeUnit.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.weatherSettingsHandler.rainVolumeUnit,rainVolumeUnit.getEntries(),rainVolumeUnit.getEntryValues()));

        }

        /**
         * Runs when a sub-settings activity opened through openSubSettings returns; the summaries
         * are refreshed without checking the request or result code.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode,resultCode,data);
            updateUI();
        }
    }//WeatherFragment
}
