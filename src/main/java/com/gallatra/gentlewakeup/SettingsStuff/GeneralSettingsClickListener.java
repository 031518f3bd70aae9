/*
 * Click handler for the general settings entry. It marks PRODUCT_NOADS as the current product and
 * opens the general settings screen under SHOW_APP_SETTINGS.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

class GeneralSettingsClickListener implements Preference.OnPreferenceClickListener {
    final AppSettingsActivity.SettingsFragment fragment;

    GeneralSettingsClickListener(AppSettingsActivity.SettingsFragment f) {
        fragment=f;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.baseSettingsData.mInAppInfo = fragment.baseSettingsData.mAppSettings.PRODUCT_NOADS;
        // This request code sends the screen's result to the branch that replaces mAppSettings.
        fragment.openSubSettings(AppSettingsActivity.SHOW_APP_SETTINGS, GeneralSettingsActivity.class);
        return true;
    }

}
