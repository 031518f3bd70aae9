package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

/**
 * A switch row for one alarm: the switch turns it on and off, a tap on the row (its settings
 * button) calls onSettingsListener.
 */
public class SwitchSettingsPreference extends SwitchPreference {
    public AlarmSettings alarmSettings;
    public OnSettingsListener onSettingsListener;

    public interface OnSettingsListener {
        void onSettingsClick(SwitchSettingsPreference preference);
    }

    public SwitchSettingsPreference(Context context) {
        super(context);
        setPersistent(false);
        setIcon(android.R.drawable.ic_menu_preferences);
    }

    @Override
    protected void onClick() {
        if (onSettingsListener != null)
            onSettingsListener.onSettingsClick(this);
        else
            super.onClick();
    }

    /** The switch itself takes taps, so it toggles while the rest of the row opens the settings. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame instanceof ViewGroup && ((ViewGroup) widgetFrame).getChildCount() > 0) {
            View switchView = ((ViewGroup) widgetFrame).getChildAt(0);
            switchView.setClickable(true);
            switchView.setFocusable(false);
        }
    }
}
