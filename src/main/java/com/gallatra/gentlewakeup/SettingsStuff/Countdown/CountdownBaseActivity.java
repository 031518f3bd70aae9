package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;

/**
 * Base of the countdown screens: their result carries the countdown as well (for a widget with
 * its id, as a widget's configuration screen must).
 */
public class CountdownBaseActivity extends BaseSettingsActivity {
    /** The same fragment as BaseSettingsActivity.mPrefFragment. */
    public CountdownBaseFragment mPrefFragment;

    /**
     * The countdown is read from the intent at once and its style layout inflated, so the
     * fragment's onCreate can check which views the style has.
     */
    public void addCountdownFragment(CountdownBaseFragment fragment, Bundle savedInstanceState) {
        mPrefFragment = fragment;
        addSettingsFragment(fragment, savedInstanceState);
        fragment.baseCountdownData.fromIntent(getIntent(), this);
        fragment.updateStyle();
    }

    @Override
    protected void putData(Intent intent) {
        super.putData(intent);
        if (mPrefFragment != null)
            mPrefFragment.baseCountdownData.toIntent(intent);
    }
}
