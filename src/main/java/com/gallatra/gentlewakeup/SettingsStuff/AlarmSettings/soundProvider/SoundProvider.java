package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

/**
 * A source of sound: an internal raw sound, a file the user picked, or a playlist of these.
 * soundName identifies it inside its type, displayName is what the lists show.
 */
public abstract class SoundProvider implements Serializable {

    public String soundName = "";
    public String displayName = "";

    public abstract SoundProviderHandler.SoundProviderType getType();

    public String getDisplayName() {
        return displayName;
    }

    /** The provider that plays now: itself, or a playlist's current sound; null if none. */
    public SoundProvider getPlayableProvider(Context context) {
        return this;
    }

    /** The raw resource to play, 0 if the sound is not a raw resource. */
    public int getRawResource(Context context) {
        return 0;
    }

    /** The sound's location when it is not a raw resource. */
    public Uri getUri() {
        return null;
    }

    /** False when the sound can not be played (a missing file, an empty playlist). */
    public boolean isPlayable(Context context) {
        return getPlayableProvider(context) != null;
    }

    /**
     * Runs this provider's own UI (file picker, playlist editor); the internal sounds have none.
     * The listener is called when the provider is ready to be used.
     */
    public void onMenuAction(Activity activity, Context context, Activity resultActivity, SoundProviderListener listener) {
        if (listener != null) listener.onMenuActionFinished();
    }
}
