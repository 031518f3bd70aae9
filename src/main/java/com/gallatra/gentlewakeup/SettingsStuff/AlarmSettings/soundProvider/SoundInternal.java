/*
 * Plays one of the app's own sounds: getRawResource looks up the raw resource named soundName
 * through Tools, and getPlayableProvider treats 0, no such resource, as unplayable, so a name
 * without a resource yields null.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.content.Context;

import com.gallatra.gentlewakeup.Tools.Tools;

/** A sound of the app's own, a raw resource named soundName. */
public class SoundInternal extends SoundProvider {

    public SoundInternal(String soundName, String displayName) {
        this.soundName = soundName;
        this.displayName = displayName;
    }

    @Override
    public SoundProviderHandler.SoundProviderType getType() {
        return SoundProviderHandler.SoundProviderType.INTERN;
    }

    @Override
    public int getRawResource(Context context) {
        return Tools.getRawResource(context, soundName);
    }

    @Override
    public SoundProvider getPlayableProvider(Context context) {
        return getRawResource(context) != 0 ? this : null;
    }
}
