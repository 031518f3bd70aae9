/*
 * Receives the dialog button pressed, such as DialogInterface.BUTTON_POSITIVE.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerSelection {
    void onSelection(int selection);
}
