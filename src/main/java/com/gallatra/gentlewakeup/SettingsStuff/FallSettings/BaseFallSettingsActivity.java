/*
 * Adds a fall-asleep fragment through the base settings flow and, when the result intent is built,
 * appends that fragment's fall settings after the base data.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;

/**
 * Base of the fall-asleep screens: their result carries the fall settings as well.
 */
public class BaseFallSettingsActivity extends BaseSettingsActivity {

    public void addFallSettingsFragment(BaseFallSettingsFragment fragment, Bundle savedInstanceState) {
        addSettingsFragment(fragment, savedInstanceState);
    }

    @Override
    protected void putData(Intent intent) {
        super.putData(intent);
        // The check is false when no fragment is set or when it is not a fall fragment; then only
        // the base data goes into the intent.
        if (mPrefFragment instanceof BaseFallSettingsFragment)
            ((BaseFallSettingsFragment) mPrefFragment).baseFallSettingsData.toIntent(intent);
    }
}
