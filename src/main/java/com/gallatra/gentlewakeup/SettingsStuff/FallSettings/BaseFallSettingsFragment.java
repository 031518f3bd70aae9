package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;

/**
 * Base of the fragments of the fall-asleep screens, which edit baseFallSettingsData. The opener
 * stores the fall settings it gets back.
 */
public class BaseFallSettingsFragment extends BaseSettingsFragment {
    public BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();

    public BaseFallSettingsFragment() {
    }

    @Override
    public void readData(BaseSettingsActivity settingsActivity) {
        super.readData(settingsActivity);
        baseFallSettingsData.fromIntent(settingsActivity.getIntent());
    }

    /** Keeps the result and refreshes. */
    public void onFallSettingChanged() {
        keepResult();
        updateUI();
    }

    /** The result goes to the given fragment's onActivityResult. */
    public static void openFallSettings(PreferenceFragment preferenceFragment, BaseSettingsData baseSettingsData,
                                        BaseFallSettingsData baseFallSettingsData, int requestCode, Class<?> class_) {
        Intent intent = new Intent(preferenceFragment.getActivity(), class_);
        baseSettingsData.toIntent(intent);
        baseFallSettingsData.toIntent(intent);
        preferenceFragment.startActivityForResult(intent, requestCode);
    }
}
