/*
 * Supplies the show's single good-morning page. init stores the shared references through the base
 * class and then calls reInit, whose base version reports onInitFinished straight away, because
 * the page reads everything it needs from wakeupShowData when it builds its view.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowImplementer;

/**
 * Provider of the one good-morning page. It needs no data, so init reports ready at once.
 */
public class WakeupShowGoodMorning extends WakeupShowImplementer {

    public WakeupShowGoodMorning(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void init(SharedPreferences settings, Activity activity, Context context, PermissionRequester permissionRequester,
                     AppSettings appSettings, WakeupShowCallback wakeupShowCallback, WakeupShowData wakeupShowData) {
        // super.init must run first: it sets mWakeupShowCallback, which reInit calls.
        super.init(settings, activity, context, permissionRequester, appSettings, wakeupShowCallback, wakeupShowData);
        reInit(true);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int i) {
        WakeupShowGoodMorningPage page = new WakeupShowGoodMorningPage();
        // The page gets the same references and display metrics that the provider stored in init.
        page.init(mSettings, mActivity, mContext, mAppSettings, mWakeupShowCallback, wakeupShowData, metrics, i);
        return page;
    }
}
