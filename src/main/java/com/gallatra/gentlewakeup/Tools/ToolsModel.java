package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsModel extends ToolsAlarm {

    /** Stores the app settings in the app's preference store (read back with AppSettings.getSettings). */
    public static void saveAppSettings(Context context, AppSettings appSettings) {
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        appSettings.putSettings(editor);
        editor.apply();
    }

    /** Opens the page of the weather skill for Alexa, which reads out the same weather and clothes advice. */
    public static void launchWeatherAlexa(Context context) {
        Tools.openURL(context, "http://appmaker.example/gentlewakeup/weather-alexa");
    }
}
