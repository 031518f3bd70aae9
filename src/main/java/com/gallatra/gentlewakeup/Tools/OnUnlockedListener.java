/*
 * Told when a product has been unlocked, such as by a valid code.
 */
package com.gallatra.gentlewakeup.Tools;

public interface OnUnlockedListener {
    void onUnlocked();
}
