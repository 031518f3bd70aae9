package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

/**
 * The countdown a countdown screen edits: its settings, the preferences suffix it is stored under,
 * its index in the countdown list and, for a home screen widget, the widget id (the widget's
 * countdown is stored under "countdownWidget" + id).
 */
public class BaseCountdownData {
    public CountdownSettings countdownSettings;
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public String countdownPostFix = "";
    public int position = 0;
    String widgetClassName;

    public void toIntent(Intent intent) {
        intent.putExtra("countdownSettings", countdownSettings);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra("countdownPostFix", countdownPostFix);
        intent.putExtra("countdownPosition", position);
    }

    public void fromIntent(Intent intent, Context context) {
        countdownSettings = (CountdownSettings) intent.getSerializableExtra("countdownSettings");
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        position = intent.getIntExtra("countdownPosition", 0);
        countdownPostFix = intent.getStringExtra("countdownPostFix");
        if (countdownPostFix == null)
            countdownPostFix = mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? "countdownWidget" + mAppWidgetId : "";
        if (countdownSettings == null) {
            // a widget being configured: its stored countdown, or the defaults for a new one
            countdownSettings = new CountdownSettings("");
            countdownSettings.getSettings(Tools.getSettings(context), countdownPostFix);
        }
        widgetClassName = null;
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(mAppWidgetId);
            if (info != null && info.provider != null)
                widgetClassName = info.provider.getClassName();
        }
    }

    /** The provider class of this countdown's widget, null when it is no widget. */
    public Class<?> getCountdownWidgetClass() {
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || widgetClassName == null)
            return null;
        try {
            return Class.forName(widgetClassName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The names of the countdown styles. */
    public CharSequence[] getEntries(Context context) {
        return context.getResources().getTextArray(R.array.countdownStylesEntries);
    }

    /** The values of the countdown styles, index for index with getEntries. */
    public CharSequence[] getEntryValues(Context context) {
        return context.getResources().getTextArray(R.array.countdownStylesValues);
    }

    /** Styles that show years (for countdowns over a year or more); all of them when all is set. */
    public CharSequence[] getCountdownStylesLong(Context context, int valuesArray, boolean all) {
        return stylesWith(context, valuesArray, all, R.id.years, true);
    }

    /** Styles with several units but no years (for countdowns of some months). */
    public CharSequence[] getCountdownStylesMedium(Context context, int valuesArray, boolean all) {
        return stylesWith(context, valuesArray, all, R.id.years, false);
    }

    /** Styles that show one number (for countdowns of some days). */
    public CharSequence[] getCountdownStylesShort(Context context, int valuesArray, boolean all) {
        return stylesWith(context, valuesArray, all, R.id.countdownSingleValue, true);
    }

    /**
     * The style values whose layout has (or lacks) the given view; every value when all is set or
     * when no style fits.
     */
    CharSequence[] stylesWith(Context context, int valuesArray, boolean all, int viewId, boolean has) {
        CharSequence[] values = context.getResources().getTextArray(valuesArray);
        if (all)
            return values;
        ArrayList<CharSequence> result = new ArrayList<CharSequence>();
        for (CharSequence value : values) {
            View layout = LayoutInflater.from(context).inflate(Tools.getLayoutResource(context, value.toString()), null);
            boolean found = layout.findViewById(viewId) != null;
            if (found == has && (viewId == R.id.countdownSingleValue || layout.findViewById(R.id.countdownSingleValue) == null))
                result.add(value);
        }
        return result.isEmpty() ? values : result.toArray(new CharSequence[result.size()]);
    }
}
