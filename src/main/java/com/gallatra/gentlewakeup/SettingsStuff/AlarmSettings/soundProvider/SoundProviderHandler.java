package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.content.Context;

import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

/**
 * The stored choice of a sound: its type, its name within the type, the name shown and the sound
 * category it was picked from. Stored as a nested SettingsBase under its holder's key.
 */
public class SoundProviderHandler extends SettingsBase implements Serializable {

    public enum SoundProviderType {INTERN, EXTERN, PLAYLIST}

    public SoundProviderType soundProviderType = SoundProviderType.INTERN;
    public String soundName = "waves";
    public String soundDisplayName = "";
    public String soundCategory = "soundAll";

    public SoundProviderHandler() {
    }

    public SoundProviderHandler(SoundProviderType soundProviderType, String soundName, String soundDisplayName, String soundCategory) {
        this.soundProviderType = soundProviderType;
        this.soundName = soundName;
        this.soundDisplayName = soundDisplayName;
        this.soundCategory = soundCategory;
    }

    /** A new provider for the stored choice; a playlist is read from the settings. */
    public SoundProvider getSoundProvider(Context context) {
        switch (soundProviderType) {
            case EXTERN:
                return new SoundExternal(soundName, soundDisplayName, "");
            case PLAYLIST:
                return new SoundPlaylist(soundName, soundDisplayName, context);
            default:
                return new SoundInternal(soundName, soundDisplayName);
        }
    }

    public void setSoundProvider(SoundProvider soundProvider) {
        soundProviderType = soundProvider.getType();
        soundName = soundProvider.soundName;
        soundDisplayName = soundProvider.getDisplayName();
    }

    @Override
    public void getSettings() {
        soundProviderType = SoundProviderType.valueOf(get("soundProviderType", soundProviderType.name()));
        soundName = get("soundName", soundName);
        soundDisplayName = get("soundDisplayName", soundDisplayName);
        soundCategory = get("soundCategory", soundCategory);
    }

    @Override
    public void putSettings() {
        put("soundProviderType", soundProviderType.name());
        put("soundName", soundName);
        put("soundDisplayName", soundDisplayName);
        put("soundCategory", soundCategory);
    }
}
