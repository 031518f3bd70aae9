/*
 * Supplies the workout part of the wakeup show as a pager adapter with exactly one page. init runs
 * the shared setup and then reInit(true). getItem builds a new WakeupShowWorkoutPage from the
 * stored settings, callback and data, and keeps the latest one so window focus changes can be
 * forwarded to it.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowImplementer;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;

public class WakeupShowWorkout extends WakeupShowImplementer {

    WakeupShowWorkoutPage wakeupShowWorkoutPage;

    public WakeupShowWorkout(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void init(SharedPreferences settings, Activity activity, Context context, PermissionRequester permissionRequester, AppSettings appSettings,
                     WakeupShowCallback wakeupShowCallback, WakeupShowData wakeupShowData) {
        super.init(settings, activity, context, permissionRequester, appSettings, wakeupShowCallback, wakeupShowData);

            reInit(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Before any page has been created, focus changes are dropped.
        if(wakeupShowWorkoutPage != null)
            wakeupShowWorkoutPage.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Fragment getItem(int i) {
        // Each call replaces the remembered page, so only the most recent one receives focus
        // changes.
        wakeupShowWorkoutPage = new WakeupShowWorkoutPage();
        wakeupShowWorkoutPage.init(mSettings, mActivity, mContext, mAppSettings, mWakeupShowCallback, wakeupShowData, metrics, i);

        return wakeupShowWorkoutPage;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
