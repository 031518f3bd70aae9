/*
 * Lets the user pick one weather display style, with each row of pref_choose_weather standing for
 * one style. onCreate builds a fresh WeatherSettingsHandler for the device's country, and each
 * row's click handler changes at most one field of it before calling chosen with the row's key.
 * chosen stores that key as iconFile, installs the handler into baseSettingsData.mAppSettings and
 * then defers to the base class. Four rows get their click listener through
 * Tools.lockPreferenceWithImageFromKeyname instead of setting it directly.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.Locale;

public class WeatherChooseActivity
    extends BaseSettingsActivity
{
    public static class WeatherChooseFragment
            extends BaseSettingsFragment
    {

        /**
         * Built once per onCreate and shared by all row handlers; whichever row is clicked decides
         * which of its fields differ from the constructor values.
         */
        WeatherSettingsHandler weatherSettingsHandler;

        @Override
        public void onCreate(
                Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_choose_weather);

            // Starts from the constructor for the device country, not from the current
            // mAppSettings.weatherSettingsHandler, so a choice replaces the old handler with one
            // built from scratch and nothing only the old one held is carried over.
            weatherSettingsHandler = new WeatherSettingsHandler(context, Locale.getDefault().getCountry());

            Preference weather_and_clothes = findPreference("weather_and_clothes");
            weather_and_clothes.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // This row keeps every constructor value and only records its key.
                            return chosen(preference.getKey());
                        }
                    }
            );

            Preference weather_only = findPreference("weather_only");
            // In the separate app this row is removed through Tools.removePreference and so can
            // never be chosen.
            if (Tools.isSeperateApp())
            {
                Tools.removePreference(this, weather_only);
            } else
            {
                weather_only.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            weatherSettingsHandler.showClothesSymbols = false;

                            return chosen(preference.getKey());
                        }
                    }
                );
            }

            Preference live_update = findPreference("live_update");
            // The shown arguments are the same for all four rows apart from the preference and its
            // click listener; the change-listener slot is null.
            Tools.lockPreferenceWithImageFromKeyname(live_update, this, context, activity, baseSettingsData,
                    901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            weatherSettingsHandler.weatherLocationLiveUpdate = true;

                            return chosen(preference.getKey());
                        }
                    });

            Preference daily_views = findPreference("daily_views");
            Tools.lockPreferenceWithImageFromKeyname(daily_views, this, context, activity, baseSettingsData,
                    901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // Resolution codes follow the rows: daily_views sets 1, views_3h sets
                            // 2 and views_1h sets 3.
                            weatherSettingsHandler.forecastResolution = 1;

                            return chosen(preference.getKey());
                        }
                    });


            Preference views_3h = findPreference("views_3h");
            Tools.lockPreferenceWithImageFromKeyname(views_3h, this, context, activity, baseSettingsData,
                    901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            weatherSettingsHandler.forecastResolution = 2;

                            return chosen(preference.getKey());
                        }
                    });


            Preference views_1h = findPreference("views_1h");
            Tools.lockPreferenceWithImageFromKeyname(views_1h, this, context, activity, baseSettingsData,
                    901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            weatherSettingsHandler.forecastResolution = 3;

                            return chosen(preference.getKey());
                        }
                    });



            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);

            updateUI();
        }

        @Override
        public boolean chosen(
                String keyName)
        {
            // The row key doubles as the icon name: WeatherEasyFragment.updateUI passes iconFile
            // to Tools.getDrawableResource to set the change row's icon, so the picked style shows
            // there.
            weatherSettingsHandler.iconFile = keyName;
            // The handler is stored before putChooseValue and super.chosen run, so anything those
            // calls pass on already holds the choice.
            baseSettingsData.mAppSettings.weatherSettingsHandler = weatherSettingsHandler;

            putChooseValue("chooseWeather");

            return super.chosen(keyName);

        }
        /**
         * No row on this screen shows a current value, so there is nothing to refresh.
         */
        @Override
        public void updateUI()
        {
        }


    }

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WeatherChooseFragment settingsFragment = new WeatherChooseFragment();
        addSettingsFragment(settingsFragment, savedInstanceState);
    }


    /**
     * Back never reaches chosen, so mAppSettings.weatherSettingsHandler stays as it was.
     */
    @Override
    public void onBackPressed()
    {
        // Bypass the base class's own back handling.
        super.superOnBackPressed();
    }
}
