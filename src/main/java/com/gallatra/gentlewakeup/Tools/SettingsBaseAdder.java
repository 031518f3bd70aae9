/*
 * Factory that SettingsBase list and map loading calls once per stored item.
 */
package com.gallatra.gentlewakeup.Tools;

public interface SettingsBaseAdder {
    SettingsBase newSetting();
}
