package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.content.Intent;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

/**
 * What every settings screen gets from its opener and hands back: the app settings (under the
 * extra "appSettings"), the product the screen is opened for (null = none in particular), the
 * alarm list and the main screen's state.
 */
public class BaseSettingsData {
    public AppSettings mAppSettings;
    public InAppInfo mInAppInfo;
    public AlarmManagement mAlarmManagement;
    public FullscreenSettings mFullscreenSettings;

    public void toIntent(Intent intent) {
        intent.putExtra("appSettings", mAppSettings);
        intent.putExtra("inAppInfo", mInAppInfo);
        intent.putExtra("alarmManagement", mAlarmManagement);
        intent.putExtra("fullscreenSettings", mFullscreenSettings);
    }

    /**
     * Settings or alarms the intent does not carry (a screen opened from a widget, the show or
     * a link) are loaded from the stored settings.
     */
    public void fromIntent(Intent intent, Context context) {
        mAppSettings = (AppSettings) intent.getSerializableExtra("appSettings");
        mInAppInfo = (InAppInfo) intent.getSerializableExtra("inAppInfo");
        mAlarmManagement = (AlarmManagement) intent.getSerializableExtra("alarmManagement");
        mFullscreenSettings = (FullscreenSettings) intent.getSerializableExtra("fullscreenSettings");
        if (mAppSettings == null) {
            mAppSettings = new AppSettings(context);
            mAppSettings.getSettings(Tools.getSettings(context));
        }
        if (mAlarmManagement == null) {
            mAlarmManagement = new AlarmManagement();
            mAlarmManagement.init(context);
            mAlarmManagement.getSettings(Tools.getSettings(context), context);
        }
    }
}
