/*
 * Sets up weather: picks the location either by searching a bundled city list or by asking
 * LocationProviderAndroid to detect it, and links to the weather style chooser and the full
 * weather settings. The activity creates WeatherEasyFragment, then hands it itself as
 * PermissionRequester and the app's SharedPreferences, which the fragment's handlers use. A city
 * search runs on a new thread and posts its result back through a Handler; detection answers
 * through locationResponse. The chooser's result is read back into baseSettingsData in the
 * activity's onActivityResult, which then refreshes the fragment's summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.City;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;
import com.gallatra.gentlewakeup.Weather.LocationProviderAndroid;
import com.gallatra.gentlewakeup.Weather.WeatherInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class WeatherEasyActivity
    extends BaseSettingsActivity
{

    final int PERMISSION_LOCATION = 1;


    public static class WeatherEasyFragment
            extends BaseSettingsFragment
            implements LocationResponse
    {

        /**
         * Request code for the full weather settings screen; the activity's onActivityResult
         * handles only CHOOSE_WEATHER_SETTINGS itself and passes anything else to the base class.
         */
        public static final int SHOW_APP_SETTINGS = 0;

        Preference weatherLocation;
        Preference change;

        /**
         * Current weather location; may be null, which updateUI shows as an empty summary. A city
         * pick or a detection result replaces it.
         */
        public LocationWithName weatherLoc;
        public SharedPreferences settings;  // must be set by activity that starts this.
        public PermissionRequester permissionRequester;
        public LocationProviderAndroid locationProvider = new LocationProviderAndroid();

        @Override
        public void onCreate(
                Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_weather_easy);

            // Reads the settings field the activity assigns, under the same "Location" key that a
            // city pick saves to.
            weatherLoc = LocationWithName.loadLocation(settings, "Location");

            weatherLocation = findPreference("weatherLocation");

            // One click opens a dialog with three ways out: search by name, detect, or cancel.
            weatherLocation.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // A new EditText for each click, so each dialog starts empty and the
                            // search reads this dialog's own field.
                            final EditText cityInput = new EditText(context);

                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setMessage(R.string.enter_city)
                                    .setView(cityInput)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Each search has its own flag, so a cancel drops only
                                            // that search's result.
                                            final AtomicBoolean cancelCitySearch = new AtomicBoolean(false);

                                            // Not cancelable by back or an outside touch, so it
                                            // closes only through its Cancel button or the dismiss
                                            // posted once the search finishes.
                                            final AlertDialog pleaseWait = new AlertDialog.Builder(context)
                                                    .setCancelable(false)
                                                    .setMessage(R.string.seraching_wait)
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            cancelCitySearch.set(true);
                                                        }
                                                    })
                                                    .show();


                                            // Created here inside a click handler, which runs on
                                            // the UI thread, so runnables posted to it run there
                                            // and may touch dialogs.
                                            final Handler handler = new Handler();

                                            Runnable searchTask = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the worker thread, so opening and reading
                                                    // the raw resource named "city" happens off the UI
                                                    // thread; the typed text and 300 are the other
                                                    // arguments.
                                                    City[] cities = WeatherInfo.searchCity(cityInput.getText().toString(),
                                                            getResources().openRawResource(Tools.getRawResource(context, "city")),
                                                            300);

                                                    // After a cancel the result is dropped without
                                                    // posting, so neither the list nor the no-city
                                                    // message appears; the Cancel button has already
                                                    // closed the wait dialog.
                                                    if (cancelCitySearch.get())
                                                    {
                                                        return;
                                                    }

                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pleaseWait.dismiss();
                                                            // Each match becomes one row of a pick list, e.g.
                                                            // three matches give three rows; no match gives a
                                                            // message instead of an empty list.
                                                            if (cities.length != 0) {

                                                                CharSequence[] cityNames = new CharSequence[cities.length];

                                                                for (int i = 0; i < cities.length; i++)
                                                                {
                                                                    cityNames[i] = cities[i].toString();
                                                                }

                                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                                builder.setTitle(R.string.make_selection);

                                                                // which indexes cityNames, which was filled in the
                                                                // same order as cities, so cities[which] is the row
                                                                // that was picked.
                                                                builder.setItems(cityNames, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // The 'which' argument contains the index position of the selected item
                                                                        weatherLoc = new LocationWithName("CitySearch");
                                                                        // The picked row's coordinates and display text fill
                                                                        // the new location, which is saved under "Location"
                                                                        // before onAppSettingChanged, so the next onCreate
                                                                        // loads this pick.
                                                                        weatherLoc.location.setLatitude(cities[which].lat);
                                                                        weatherLoc.location.setLongitude(cities[which].lon);
                                                                        weatherLoc.locationDisplayName = cities[which].toString();
                                                                        weatherLoc.saveLocation(settings, "Location");

                                                                        onAppSettingChanged();
                                                                    }
                                                                });

                                                                builder.create().show();
                                                            } else {
                                                                Tools.showMessage(context.getString(R.string.no_city_found), context);
                                                            }
                                                        }
                                                    });
                                                }
                                            };


                                            // Started only after pleaseWait is showing, so the
                                            // posted dismiss always has a shown dialog to close;
                                            // nothing waits for the thread.
                                            new Thread(searchTask).start();

                                        }
                                    })
                                    .setNeutralButton(R.string.detect, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The fragment itself is the LocationResponse, so the
                                            // outcome arrives later in locationResponse; the
                                            // permission requester and settings come from the
                                            // activity.
                                            locationProvider.getLocation(
                                                    WeatherEasyFragment.this,
                                                    activity,
                                                    context,
                                                    permissionRequester,
                                                    settings,
                                                    true);

                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        // Cancel only closes the dialog and leaves weatherLoc as
                                        // it was.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show()
                            ;


                            return true;
                        }
                    }
            );

            change = findPreference("change");
            change.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Uses the overload that also takes the activity and baseSettingsData,
                        // with CHOOSE_WEATHER_SETTINGS as the request code, which is the code the
                        // activity's onActivityResult copies back from.
                        openSubSettings(activity, baseSettingsData, WeatherEasyActivity.CHOOSE_WEATHER_SETTINGS, WeatherChooseActivity.class);

                        return true;
                    }
                }
            );

            Preference settings = findPreference("settings");
            settings.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // Uses the shorter overload with SHOW_APP_SETTINGS, 0; if that result
                            // reaches the activity's onActivityResult it is not
                            // CHOOSE_WEATHER_SETTINGS and goes to super.
                            openSubSettings(SHOW_APP_SETTINGS, WeatherSettingsActivity.class);

                            return true;
                        }
                    }
            );

            Preference article = findPreference("article");
            article.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            // Logged under the tag "weather" before the page is opened.
                            Tools.logReadArticle(context, "weather");

                            Tools.openURL(context, "http://articles.example/get-clothing-recommendations-in-the-morning-for-todays-weather/");

                            return true;
                        }
                    }
            );


            updateUI();
        }

        @Override
        public void updateUI()
        {
            // A null weatherLoc, before any location was loaded, picked or detected, gives an
            // empty summary instead of throwing.
            String location = weatherLoc != null ? weatherLoc.locationDisplayName : "";
            weatherLocation.setSummary(location);

            // The icon name is the key the chooser stored as iconFile, so the change row shows the
            // style last picked.
            change.setIcon(Tools.getDrawableResource(context, baseSettingsData.mAppSettings.weatherSettingsHandler.iconFile));

        }

        @Override
        public void locationResponse(
                LocationWithName loc)
        {
            // A null location means detection gave no result; the two message strings are joined
            // with a blank line, and the current weatherLoc is kept.
            if (loc == null)
            {
                Tools.showMessage(getString(R.string.could_not_detect) + "\n\n" + getString(R.string.gps_only), context);
            }
            else
            {
                // weatherLoc is replaced before onAppSettingChanged, so that call sees the
                // detected location.
                weatherLoc = loc;

                onAppSettingChanged();
            }
        }
    }

    /**
     * Request code for WeatherChooseActivity; it differs from the fragment's SHOW_APP_SETTINGS, 0,
     * so onActivityResult can tell the two apart.
     */
    final static int CHOOSE_WEATHER_SETTINGS = 8;

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WeatherEasyFragment settingsFragment = new WeatherEasyFragment();
        addSettingsFragment(settingsFragment, savedInstanceState);

        // Both fields are assigned right after the fragment is handed over; its onCreate reads
        // settings, and its click handlers use both.
        settingsFragment.permissionRequester = this;
        settingsFragment.settings = Tools.getSettings(this);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // Only an accepted chooser result is copied back: fromIntent refills baseSettingsData,
        // then onAppSettingChanged runs with the new values; any other request or result code goes
        // to super.
        if ((requestCode == CHOOSE_WEATHER_SETTINGS) && (resultCode == Activity.RESULT_OK))
        {
            mPrefFragment.baseSettingsData.fromIntent(data, this);


            mPrefFragment.onAppSettingChanged();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs for every result, accepted or not, so the change row's icon and the location
        // summary are redrawn from baseSettingsData and weatherLoc afterwards.
        mPrefFragment.updateUI();
    }	// onActivityResult


}
