/*
 * Click handler that launches the free version through Tools.launchFreeVersion, using the context
 * of the settings fragment it holds.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class FreeVersionClickListener implements Preference.OnPreferenceClickListener {
    final AppSettingsActivity.SettingsFragment fragment;

    FreeVersionClickListener(AppSettingsActivity.SettingsFragment f) {
        fragment=f;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.launchFreeVersion(fragment.context);

        // Returning true marks the click as handled.
        return true;
    }

}
