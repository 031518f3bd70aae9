package com.gallatra.gentlewakeup.WakeupShow.Handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;

/**
 * Base of a wake-up show page provider (good morning, weather, workout, countdowns). The show
 * initialises its providers one after another: each one reports back through
 * WakeupShowCallback.onInitFinished when its pages are ready, then the show asks for its pages.
 */
public abstract class WakeupShowImplementer {

    public FragmentManager fragmentManager;
    public SharedPreferences mSettings;
    public Activity mActivity;
    public Context mContext;
    public PermissionRequester mPermissionRequester;
    public AppSettings mAppSettings;
    public WakeupShowCallback mWakeupShowCallback;
    public WakeupShowData wakeupShowData;
    public DisplayMetrics metrics = new DisplayMetrics();

    public WakeupShowImplementer(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Stores the references. Subclasses then load their data (usually through reInit) and report
     * ready through onInitFinished.
     */
    public void init(SharedPreferences settings, Activity activity, Context context, PermissionRequester permissionRequester,
                     AppSettings appSettings, WakeupShowCallback wakeupShowCallback, WakeupShowData wakeupShowData) {
        this.mSettings = settings;
        this.mActivity = activity;
        this.mContext = context;
        this.mPermissionRequester = permissionRequester;
        this.mAppSettings = appSettings;
        this.mWakeupShowCallback = wakeupShowCallback;
        this.wakeupShowData = wakeupShowData;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Reloads the provider's data (the show's settings may have changed) and ends, like init, in
     * onInitFinished.
     */
    public void reInit(boolean reload) {
        mWakeupShowCallback.onInitFinished();
    }

    /** Number of pages this provider adds to the show. */
    public abstract int getCount();

    /** A new WakeupShowBasePage for the provider's page i (0 based). */
    public abstract Fragment getItem(int i);

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** True when the provider's data is stale and the show should rebuild its pages. */
    public boolean needsReInit() {
        return false;
    }
}
