/*
 * A callback without data, such as after a dialog closes or a view draws.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerEvent {
    void onEvent();
}
