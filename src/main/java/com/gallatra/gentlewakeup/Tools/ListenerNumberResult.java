/*
 * Receives the number a number dialog parsed, as a float.
 */
package com.gallatra.gentlewakeup.Tools;

public interface ListenerNumberResult {
    void onNumberResult(float result);
}
