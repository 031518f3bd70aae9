/*
 * Click handler that calls Tools.shareWeatherProofIOS with the context of the settings fragment it
 * holds.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class ShareWeatherProofClickListener implements Preference.OnPreferenceClickListener {
    final AppSettingsActivity.SettingsFragment fragment;

    ShareWeatherProofClickListener(AppSettingsActivity.SettingsFragment f) {
        fragment=f;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.shareWeatherProofIOS(fragment.context);

        // Returning true marks the click as handled.
        return true;
    }

}
