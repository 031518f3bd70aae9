/*
 * Click handler that opens the app support web page through Tools.openURL, using the context of
 * the settings fragment it holds.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class AppSupportClickListener implements Preference.OnPreferenceClickListener {
    final AppSettingsActivity.SettingsFragment fragment;

    AppSupportClickListener(AppSettingsActivity.SettingsFragment f) {
        fragment=f;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.openURL(fragment.context,"http://appmaker.example/gentlewakeup/app-support");

        // Returning true marks the click as handled.
        return true;
    }

}
