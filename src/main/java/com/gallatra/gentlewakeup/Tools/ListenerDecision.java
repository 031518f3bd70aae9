/*
 * A callback with one yes-or-no outcome, such as whether a dialog was shown.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerDecision {
    void onDecided(boolean decided);
}
