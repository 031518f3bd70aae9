/*
 * Subclass of WakeupShow that declares no members of its own.
 */
package com.gallatra.gentlewakeup.WakeupShow;

public class WakeupShowSingleInstance extends WakeupShow {
}
