/*
 * Provides the shared behaviour of the countdown settings screens around one BaseCountdownData.
 * updateUI writes the countdown's settings to shared preferences under its postfix and, when a
 * widget class is known, broadcasts an update carrying the widget id. The static
 * openCountdownSubSettings overloads put both the app settings data and the countdown data into an
 * intent and start a sub-screen for a result. onActivityResult reads the returned countdown back,
 * then calls updateStyle and updateUI in that order, so the style layout matches the new style
 * before subclasses probe it.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

public class CountdownBaseFragment extends BaseSettingsFragment {
    /**
     * Countdown being edited; updateUI persists its countdownSettings, and subclasses read and
     * change the same object.
     */
    BaseCountdownData baseCountdownData = new BaseCountdownData();
    /**
     * Layout of the current countdown style, used only to test which views the style has; it stays
     * null until updateStyle has run.
     */
    View checkIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void updateStyle() {
        checkIds = LayoutInflater.from(context).inflate(
                Tools.getLayoutResource(context, baseCountdownData.countdownSettings.countdownStyle), null);
    }

    @Override
    public void updateUI() {
        // Settings are stored under countdownPostFix, so several countdowns can share one
        // preferences file. commit is synchronous, so the values are written before the broadcast
        // below is sent.
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        baseCountdownData.countdownSettings.putSettings(editor, baseCountdownData.countdownPostFix);
        editor.commit();
        Class<?> widgetClass = baseCountdownData.getCountdownWidgetClass();
        // With no widget class, the change is only persisted and nothing is notified.
        if (widgetClass != null) { // we have a widget
            // Notify listeners (especially the widget) of the change:
            Intent intent = new Intent(context, widgetClass);
            intent.setAction("com.changemystle.action.COUNTDOWN_UPDATE"); // generic intent for every
            // countdown widget
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, baseCountdownData.mAppWidgetId);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The two overloads differ only in who starts the activity, which decides whether the result
     * comes back to the activity or to the fragment.
     */
    public static void openCountdownSubSettings(Activity activity, BaseSettingsData baseSettingsData,
                                                BaseCountdownData baseCountdownData,
                                                int requestCode, Class<?> class_) {
        Intent intent = new Intent(activity, class_);
        baseSettingsData.toIntent(intent);
        baseCountdownData.toIntent(intent);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openCountdownSubSettings(PreferenceFragment preferenceFragment,
                                                BaseSettingsData baseSettingsData,
                                                BaseCountdownData baseCountdownData,
                                                int requestCode, Class<?> class_) {
        Intent intent = new Intent(preferenceFragment.getActivity(), class_);
        baseSettingsData.toIntent(intent);
        baseCountdownData.toIntent(intent);
        preferenceFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the sub-screen from this fragment with request code 1, so the result returns to this
     * fragment's onActivityResult.
     */
    void openCountdownSubSettings(Class<?> class_) {
        openCountdownSubSettings(this, baseSettingsData, baseCountdownData,1, class_);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 900 and 901 are skipped; 901 is the code CountdownEasyFragment gives
        // Tools.lockPreference for the remove-ads item, so that result never reloads countdown
        // data. Any other successful result is treated as an updated countdown.
        if ((requestCode != 901) &&
                (requestCode != 900) &&
        (resultCode == Activity.RESULT_OK)) {
            baseCountdownData.fromIntent(data, context);
            updateStyle();
            updateUI();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
