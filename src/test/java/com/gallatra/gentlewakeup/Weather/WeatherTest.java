/*
 * Checks the weather features under Robolectric: the city search and location detection of the
 * easy settings screen, the presets screen, unit changes in the weather settings, and the weather
 * page of the show. Screens share state through the app's SharedPreferences. stored reads those
 * preferences back into a new AppSettings, and a location is saved and loaded under the key
 * "Location". The city search answers on another thread, so search and dialogAfter keep running
 * the main looper until the answering dialog appears. The show's weather page is reached through
 * the pager adapter by page.
 */
package com.gallatra.gentlewakeup.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The weather: city search, units, and the weather page of the show. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = Tools.getSettings(context);

    /**
     * Builds a new AppSettings loaded from the preferences, so asserts see what the screens saved
     * rather than an object they still hold.
     */
    AppSettings stored() {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(prefs);
        return appSettings;
    }

    /** Runs the main looper until the search thread has answered with a new dialog. */
    static AlertDialog dialogAfter(AlertDialog previous) {
        // Gives up after 20 s (20_000_000_000 ns) and returns whatever dialog is newest then, so
        // an answer that never comes makes the caller's asserts fail instead of hanging.
        long deadline = System.nanoTime() + 20_000_000_000L;
        shadowOf(Looper.getMainLooper()).idle();
        // Spins while the newest dialog is still the one passed in. When the looper has nothing to
        // run, it yields so the search thread can post; otherwise it runs what was posted.
        while (ShadowAlertDialog.getLatestAlertDialog() == previous && System.nanoTime() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.yield();
            else
                shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog search(Preference weatherLocation, String text) {
        // Clicking the location preference opens the input dialog, whose view is the EditText the
        // search text goes into.
        weatherLocation.getOnPreferenceClickListener().onPreferenceClick(weatherLocation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog that is newest right after the click is the one to wait past, so only a
        // dialog opened by the search's answer is returned.
        return dialogAfter(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void citySearchStoresTheLocationAndSaysWhenNothingMatches() {
        WeatherEasyActivity activity = Robolectric.buildActivity(WeatherEasyActivity.class).setup().get();
        Preference weatherLocation = activity.mPrefFragment.findPreference("weatherLocation");

        AlertDialog cities = search(weatherLocation, "berl");
        // The answer lists matches as "City, country"; picking the first stores its coordinates
        // and sets the preference summary.
        assertEquals("Berlin, DE", shadowOf(cities).getItems()[0].toString());
        shadowOf(cities).clickOnItem(0);
        LocationWithName stored = LocationWithName.loadLocation(prefs, "Location");
        assertEquals(52.52, stored.location.getLatitude(), 1e-6);
        assertEquals(13.40, stored.location.getLongitude(), 1e-6);
        assertEquals("Berlin, DE", weatherLocation.getSummary().toString());

        // For text with no match the answer is a message dialog, and the stored location stays the
        // one picked before.
        AlertDialog none = search(weatherLocation, "Xyzzy");
        assertEquals(context.getString(R.string.no_city_found), shadowOf(none).getMessage().toString());
        assertEquals("Berlin, DE", LocationWithName.loadLocation(prefs, "Location").locationDisplayName);
    }

    @Test
    public void detectedLocationIsStoredWithTheNearestCity() {
        // Detection is given the coarse-location permission, an enabled network provider and a
        // last known fix; the fix is stamped with the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.20);
        here.setLongitude(16.40);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        WeatherEasyActivity activity = Robolectric.buildActivity(WeatherEasyActivity.class).setup().get();
        Preference weatherLocation = activity.mPrefFragment.findPreference("weatherLocation");

        weatherLocation.getOnPreferenceClickListener().onPreferenceClick(weatherLocation);
        // The neutral button of the location dialog detects the position instead of searching.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LocationWithName stored = LocationWithName.loadLocation(prefs, "Location");
        assertEquals(48.20, stored.location.getLatitude(), 1e-6);
        // The stored point keeps the fix's coordinates, while its name is the nearest city found
        // for them: 48.20, 16.40 gives Vienna, AT.
        assertEquals("Vienna, AT", stored.locationDisplayName);
        assertEquals("Vienna, AT", weatherLocation.getSummary().toString());
    }

    @Test
    public void presetsSetTheWeatherAndLockedOnesWaitForTheUnlock() {
        WeatherChooseActivity activity = Robolectric.buildActivity(WeatherChooseActivity.class).setup().get();
        Preference daily = activity.mPrefFragment.findPreference("daily_views");
        // This preset waits for an unlock, so the click leaves the screen open.
        daily.getOnPreferenceClickListener().onPreferenceClick(daily);
        assertFalse(activity.isFinishing());

        Preference weatherOnly = activity.mPrefFragment.findPreference("weather_only");
        weatherOnly.getOnPreferenceClickListener().onPreferenceClick(weatherOnly);
        // The other preset finishes the screen after writing its values: no clothes symbols, its
        // own icon file, and forecast resolution 0.
        assertTrue(activity.isFinishing());
        WeatherSettingsHandler handler = stored().weatherSettingsHandler;
        assertFalse(handler.showClothesSymbols);
        assertEquals("weather_only", handler.iconFile);
        assertEquals(0, handler.forecastResolution);
    }

    @Test
    public void unitChangeConvertsTheStoredThresholds() {
        AppSettings appSettings = stored();
        // The handler built for "DE" gives known thresholds; it is saved before the screen opens,
        // so the screen loads it.
        appSettings.weatherSettingsHandler = new WeatherSettingsHandler(context, "DE");
        Tools.saveAppSettings(context, appSettings);
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        ListPreference temperatureUnit = (ListPreference) activity.mPrefFragment.findPreference("temperatureUnit");
        ListPreference windSpeedUnit = (ListPreference) activity.mPrefFragment.findPreference("windSpeedUnit");

        // Value "1" is chosen in both unit lists, and the temperature list's summary then reads
        // °F.
        temperatureUnit.getOnPreferenceChangeListener().onPreferenceChange(temperatureUnit, "1");
        windSpeedUnit.getOnPreferenceChangeListener().onPreferenceChange(windSpeedUnit, "1");

        WeatherSettingsHandler handler = stored().weatherSettingsHandler;
        assertEquals(1, handler.temperatureUnit);
        // The expected thresholds are Celsius values turned into Fahrenheit: 20 × 9/5 + 32 = 68
        // and 14 × 9/5 + 32 = 57.2. A difference is only scaled, so 3 × 9/5 = 5.4 with no +32.
        assertEquals(68f, handler.humiditySymbolTempStart, 0.01);
        assertEquals(5.4f, handler.feelsLikeMinDiff, 0.01);
        assertEquals(57.2f, handler.clothSettingsHandler[0].jacketMaxTemp, 0.01);
        assertEquals(8.3f, handler.windySymbolMinSpeed, 0.01);
        assertEquals("°F", temperatureUnit.getSummary().toString());
    }

    WakeupShow startWeatherShow(AppSettings appSettings) {
        // The weather show data comes from the settings, and both go into the same intent.
        Intent intent = new Intent(context, WakeupShow.class).putExtra("appSettings", appSettings);
        Tools.createWeatherShowData(appSettings).toIntent(intent);
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return show;
    }

    static WakeupShowWeatherPage page(WakeupShow show) {
        ViewPager viewPager = show.findViewById(R.id.viewPager);
        Fragment page = ((FragmentStatePagerAdapter) viewPager.getAdapter()).getItem(0);
        return (WakeupShowWeatherPage) page;
    }

    @Test
    public void weatherPageShowsTheForecastOfTheSavedLocationInTheChosenUnits() {
        LocationWithName berlin = new LocationWithName("CitySearch");
        berlin.location.setLatitude(52.52);
        berlin.location.setLongitude(13.40);
        berlin.locationDisplayName = "Berlin, DE";
        // Saved under the same key the city search uses, so the page reads Berlin's coordinates
        // from it.
        berlin.saveLocation(prefs, "Location");
        AppSettings appSettings = stored();
        appSettings.weatherSettingsHandler = new WeatherSettingsHandler(context, "DE");
        // The page shows Fahrenheit, and forecastResolution 3 is the setting whose row count
        // depends on the product's lock: 4 rows locked, 12 once bought.
        appSettings.weatherSettingsHandler.changeUnitTemperature("1");
        appSettings.weatherSettingsHandler.forecastResolution = 3;
        Tools.saveAppSettings(context, appSettings);

        WakeupShowWeatherPage page = page(startWeatherShow(appSettings));
        View view = page.getView();
        assertEquals("Berlin, DE", ((TextView) view.findViewById(R.id.weatherLocationText)).getText().toString());
        WeatherInfo.WeatherData now = page.provider.weatherInfo.current;
        // The expected "now" row comes from the same forecast service for the page's current time,
        // one hour, converted to °F. For example, 10 °C gives 10 × 9/5 + 32 = 50 °F, formatted
        // with no decimals.
        ForecastService.Hour hour = ForecastService.getHourlyForecast(52.52, 13.40, now.time, 1)[0];
        LinearLayout rows = view.findViewById(R.id.weatherForecastList);
        LinearLayout nowRow = (LinearLayout) rows.getChildAt(0);
        assertEquals(context.getString(R.string.weather_now), ((TextView) nowRow.getChildAt(0)).getText().toString());
        assertEquals(String.format("%.0f °F", hour.temperature * 9 / 5 + 32), ((TextView) nowRow.getChildAt(2)).getText().toString());
        // locked: the 1 h view stays locked, the quarters of the day are shown
        assertEquals(4, page.provider.weatherInfo.forecast.size());
        assertTrue(((TextView) view.findViewById(R.id.weatherClothesTitle)).getText().toString().startsWith("Walking"));

        // Marks the weather product as bought under PREF_BOUGHT plus its product id; a newly
        // started show then lists 12 forecast rows.
        prefs.edit().putBoolean(AppSettings.PREF_BOUGHT + appSettings.PRODUCT_WEATHER.productId, true).commit();
        assertEquals(12, page(startWeatherShow(appSettings)).provider.weatherInfo.forecast.size());
    }

    @Test
    public void withoutLocationThePageSaysSo() {
        // With no location saved, the page shows the no-location text and hides the period button.
        WakeupShow show = startWeatherShow(stored());
        TextView errorText = show.findViewById(R.id.errorText);
        assertEquals(context.getString(R.string.weather_no_location), errorText.getText().toString());
        assertEquals(View.VISIBLE, errorText.getVisibility());
        assertNotSame(View.VISIBLE, show.findViewById(R.id.periodButton).getVisibility());

        // a city set from the show's settings: the line goes once the forecast shows
        show.findViewById(R.id.settingsImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(show).getNextStartedActivityForResult().intent;
        // The city is saved while the settings screen is out, with only its name set.
        LocationWithName berlin = new LocationWithName("CitySearch");
        berlin.locationDisplayName = "Berlin, DE";
        berlin.saveLocation(prefs, "Location");
        // RESULT_OK with no data is enough for the show to reload: the error text hides and the
        // page gets weather info.
        shadowOf(show).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(View.VISIBLE, errorText.getVisibility());
        assertNotNull(page(show).provider.weatherInfo);
    }
}
