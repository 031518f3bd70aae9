package com.gallatra.gentlewakeup.Weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowImplementer;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import java.util.Calendar;

/**
 * Provider of the weather page of the show: the forecast for the stored weather location (or,
 * with live update, the detected one). While the weather feature is locked only resolution 0
 * (the quarters of the day) is shown.
 */
public class WakeupShowWeather extends WakeupShowImplementer implements LocationResponse {
    static final long RELOAD_AFTER_MS = 30 * 60 * 1000;

    public boolean weatherLocked;
    public WeatherInfo weatherInfo;
    /** Why there is no forecast, null when there is one. */
    public String error;
    LocationWithName location;
    long loadedTime;

    public WakeupShowWeather(FragmentManager fm, boolean weatherLocked) {
        super(fm);
        this.weatherLocked = weatherLocked;
    }

    @Override
    public void init(SharedPreferences settings, Activity activity, Context context, PermissionRequester permissionRequester,
                     AppSettings appSettings, WakeupShowCallback wakeupShowCallback, WakeupShowData wakeupShowData) {
        super.init(settings, activity, context, permissionRequester, appSettings, wakeupShowCallback, wakeupShowData);
        reInit(true);
    }

    @Override
    public void reInit(boolean reload) {
        location = LocationWithName.loadLocation(mSettings, "Location");
        if (mAppSettings.weatherSettingsHandler.weatherLocationLiveUpdate && !weatherLocked)
            new LocationProviderAndroid().getLocation(this, mActivity, mContext, mPermissionRequester, mSettings, true);
        else
            finishInit();
    }

    @Override
    public void locationResponse(LocationWithName loc) {
        if (loc != null)
            location = loc;
        finishInit();
    }

    void finishInit() {
        wakeupShowData.forecastResolution = getForecastResolution();
        loadForecast();
        if (error != null)
            mWakeupShowCallback.weatherFailed();
        mWakeupShowCallback.setErrorText(error);
        mWakeupShowCallback.onInitFinished();
    }

    public void loadForecast() {
        loadedTime = System.currentTimeMillis();
        weatherInfo = null;
        error = null;
        if (location == null) {
            error = mContext.getString(R.string.weather_no_location);
            return;
        }
        Calendar now = Calendar.getInstance();
        boolean nextDay = mAppSettings.weatherSettingsHandler.weatherNextDayOnEvening && now.get(Calendar.HOUR_OF_DAY) >= 18;
        try {
            weatherInfo = WeatherInfo.getForecast(location, loadedTime, getForecastResolution(), nextDay);
        } catch (RuntimeException e) {
            Tools.debugLogger.addException(e);
            error = mContext.getString(R.string.weather_failed);
        }
    }

    /** The show's resolution, 0 while it is locked. */
    public int getForecastResolution() {
        int resolution = wakeupShowData.forecastResolution;
        return weatherLocked || resolution < 0 || resolution > 3 ? 0 : resolution;
    }

    @Override
    public boolean needsReInit() {
        return loadedTime != 0 && System.currentTimeMillis() - loadedTime > RELOAD_AFTER_MS;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int i) {
        WakeupShowWeatherPage page = new WakeupShowWeatherPage();
        page.init(mSettings, mActivity, mContext, mAppSettings, mWakeupShowCallback, wakeupShowData, metrics, i);
        page.provider = this;
        return page;
    }
}
