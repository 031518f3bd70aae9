/*
 * Gets the intent that grants a setting, or null when none is needed.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Intent;

public interface GrantIntentListener {
    void intentIfNeeded(boolean needed, Intent intent);
}
