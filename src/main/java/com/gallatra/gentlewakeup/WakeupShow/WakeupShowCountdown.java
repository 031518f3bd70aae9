package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowImplementer;

/**
 * Provider of the countdown pages: one page per countdown, three per page when choosing among
 * three (SELECT_COUNTDOWN_TRIPLE), all on one page in the compact view, and one page saying
 * there is none for an empty list.
 */
public class WakeupShowCountdown extends WakeupShowImplementer {

    public WakeupShowCountdown(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void init(SharedPreferences settings, Activity activity, Context context, PermissionRequester permissionRequester,
                     AppSettings appSettings, WakeupShowCallback wakeupShowCallback, WakeupShowData wakeupShowData) {
        super.init(settings, activity, context, permissionRequester, appSettings, wakeupShowCallback, wakeupShowData);
        reInit(true);
    }

    @Override
    public int getCount() {
        return getCount(wakeupShowData);
    }

    static int getCount(WakeupShowData data) {
        int n = data.countdownListHandler.countdownList.size();
        if (n == 0 || data.countdownCompactView)
            return 1;
        return data.selectCountdown == Tools.SELECT_COUNTDOWN_TRIPLE ? (n + 2) / 3 : n;
    }

    @Override
    public Fragment getItem(int i) {
        WakeupShowCountdownPage page = new WakeupShowCountdownPage();
        page.init(mSettings, mActivity, mContext, mAppSettings, mWakeupShowCallback, wakeupShowData, metrics, i);
        return page;
    }

    /** The page that shows the first countdown with the style being edited (0 when none has it). */
    public static int getPositionForCurrentCountdown(WakeupShowData data) {
        if (data.countdownCompactView)
            return 0;
        for (int i = 0; i < data.countdownListHandler.countdownList.size(); i++) {
            if (data.countdownListHandler.countdownList.get(i).countdownStyle.equals(data.countdownStyle))
                return data.selectCountdown == Tools.SELECT_COUNTDOWN_TRIPLE ? i / 3 : i;
        }
        return 0;
    }
}
