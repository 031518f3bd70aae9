/*
 * Click handler that opens the articles through Tools.readArticles, using the context of the
 * settings fragment it holds.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class ReadArticlesClickListener implements Preference.OnPreferenceClickListener {
    final AppSettingsActivity.SettingsFragment fragment;

    ReadArticlesClickListener(AppSettingsActivity.SettingsFragment f) {
        fragment=f;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.readArticles(fragment.context);

        // Returning true marks the click as handled.
        return true;
    }

}
