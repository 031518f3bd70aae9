/*
 * Lets an alarm screen hand back the edited alarm: putData first writes the base screen data into
 * the result intent, then, when the shown fragment is an alarm fragment, adds the alarm's extras
 * beside it.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;

/**
 * Base of the alarm screens: their result carries the alarm as well.
 */
public class BaseAlarmSettingsActivity extends BaseSettingsActivity {

    public void addAlarmSettingsFragment(BaseAlarmSettingsFragment fragment, Bundle savedInstanceState) {
        addSettingsFragment(fragment, savedInstanceState);
    }

    @Override
    protected void putData(Intent intent) {
        super.putData(intent);
        if (mPrefFragment instanceof BaseAlarmSettingsFragment)
            ((BaseAlarmSettingsFragment) mPrefFragment).baseAlarmSettingsData.toIntent(intent);
    }
}
