package com.gallatra.gentlewakeup.Tools;

import android.preference.Preference;

/**
 * A click listener of a purchase row that knows the product it is about.
 */
public abstract class OnPreferenceClickListenerInApp implements Preference.OnPreferenceClickListener {
    public InAppInfo inAppInfo;

    public OnPreferenceClickListenerInApp(InAppInfo inAppInfo) {
        this.inAppInfo = inAppInfo;
    }
}
