/*
 * Base fragment for one page of the wakeup show. The host passes the shared context and data in
 * through init, and subclasses build their views from these fields. The other methods are hooks
 * for the compact, period and activity buttons. By default no button is offered, the click
 * handlers do nothing, and the activity image is the default drawable.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;

public abstract class WakeupShowBasePage extends Fragment {

    public Context mContext;
    public Activity mActivity;
    public AppSettings mAppSettings;
    public SharedPreferences mSettings;
    public WakeupShowCallback mWakeupShowCallback;
    public DisplayMetrics metrics;
    public WakeupShowData wakeupShowData;
    public int position;


    /**
     * The fields stay null until this runs. A subclass that builds its view earlier, as the
     * countdown page does, has to check for that.
     */
    public void init(SharedPreferences mSettings, Activity mActivity, Context mContext, AppSettings mAppSettings, WakeupShowCallback mWakeupShowCallback, WakeupShowData wakeupShowData, DisplayMetrics  metrics, int position) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        this.mAppSettings = mAppSettings;
        this.mSettings = mSettings;
        this.mWakeupShowCallback = mWakeupShowCallback;
        this.metrics = metrics;
        this.wakeupShowData = wakeupShowData;
        this.position = position;
    }

    public abstract int getPresentationTime();

    public boolean hasCompactButton() {
        return false;
    }

    public boolean hasPeriodButton() {
        return false;
    }

    public void onCompactButtonClicked() {
    }

    public boolean hasActivityButton() {
        return false;
    }

    public void onActivityButtonClicked() {
    }

    public void onPeriodButtonClicked(Button periodButton) {
        // nothing to do
    }

    public int getActivityImageId() {
        return R.drawable.activity;
    }

}
