package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

/** Called when a provider's own menu action (picker, playlist editor) is done. */
public interface SoundProviderListener {
    void onMenuActionFinished();
}
