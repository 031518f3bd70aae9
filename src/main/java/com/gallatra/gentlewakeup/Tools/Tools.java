package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.gallatra.gentlewakeup.BuildConfig;

/**
 * The app's static helpers. (While the app is brought together, the members stand in the
 * area parts ToolsMainScreen ToolsModel ToolsAlarm ToolsPrefs ToolsSound ToolsScreens ToolsShow ToolsExtras, which Tools extends; they are merged into this file.)
 * No anonymous classes here: Tools$16, Tools$18 and Tools$20 are classes of their own.
 */
public class Tools extends ToolsMainScreen {

    public static final boolean SCREENSHOT = false;

    /** Whether the settings show the survey ("vote") row. */
    public static boolean SURVEY = true;

    public static DebugLogger debugLogger = new DebugLogger();

    /** The app's one preference store, shared with the preference screens. */
    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** This build is the full app (FLAVOR workoutFree), not a separate reduced app. */
    public static boolean isSeperateApp() {
        return BuildConfig.FLAVOR.startsWith("separate");
    }

    public static boolean seperateAppWithWakeupShowMainActivityAndNoClock() {
        return isSeperateApp() && !BuildConfig.APPLICATION_ID.equals("com.gallatra.workout");
    }

    /** VISIBLE or GONE. */
    public static void setExistence(View view, boolean exists) {
        view.setVisibility(exists ? View.VISIBLE : View.GONE);
    }

    /** VISIBLE or INVISIBLE (keeps its place in the layout). */
    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
