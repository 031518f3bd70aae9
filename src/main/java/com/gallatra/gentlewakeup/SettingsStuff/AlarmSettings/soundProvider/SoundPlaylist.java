/*
 * Keeps a playlist in the settings under keys that start with its id: the name, the current
 * position, the count and each entry as a nested SoundProviderHandler under id_i. The constructor
 * loads it at once. getPlayableProvider delegates to the entry at currentIndex, increment advances
 * that position and putSettings stores it. onMenuAction opens PlayListActivity and reloads from
 * the settings afterwards.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.PlayListActivity;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

/**
 * A named list of sounds stored in the settings under its id (soundName, "playlist<N>"); it plays
 * the sound at currentIndex and moves on after each play. A preset playlist starts with the
 * sounds of the string-array named like its id. Its menu action opens PlayListActivity.
 */
public class SoundPlaylist extends SoundProvider {

    public String name;
    public ArrayList<SoundProvider> playList = new ArrayList<>();
    public int currentIndex = 0;

    public SoundPlaylist(String playlistId, String name, Context context) {
        this.soundName = playlistId;
        this.name = name;
        getSettings(context, Tools.getSettings(context));
    }

    @Override
    public SoundProviderHandler.SoundProviderType getType() {
        return SoundProviderHandler.SoundProviderType.PLAYLIST;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public SoundProvider getPlayableProvider(Context context) {
        if (playList.isEmpty()) return null;
        // The index is clamped, so a stored position out of range, e.g. 5 for a list of three,
        // plays entry 2 and a negative one plays entry 0.
        return playList.get(Math.min(Math.max(currentIndex, 0), playList.size() - 1)).getPlayableProvider(context);
    }

    /** Moves to the next sound, after the last back to the first. */
    public void increment() {
        // E.g. with three sounds 2 becomes 0; an empty list resets to 0, so the modulo never
        // divides by zero.
        currentIndex = playList.isEmpty() ? 0 : (currentIndex + 1) % playList.size();
    }

    void getSettings(Context context, SharedPreferences settings) {
        name = settings.getString(soundName + "_name", name);
        currentIndex = settings.getInt(soundName + "_currentIndex", 0);
        playList.clear();
        // The count key tells a saved list from a preset: once putSettings has run, even an empty
        // saved list no longer falls back to the string-array.
        if (settings.contains(soundName + "_numList")) {
            int num = settings.getInt(soundName + "_numList", 0);
            for (int i = 0; i < num; i++) {
                SoundProviderHandler handler = new SoundProviderHandler();
                handler.getSettings(settings, soundName + "_" + i);
                // Entries that are playlists are skipped, so loading one playlist never constructs
                // another.
                if (handler.soundProviderType != SoundProviderHandler.SoundProviderType.PLAYLIST)
                    playList.add(handler.getSoundProvider(context));
            }
        } else {
            // The preset is a string-array resource named exactly like the id; without one the
            // list stays empty and getPlayableProvider returns null.
            int id = context.getResources().getIdentifier(soundName, "array", context.getPackageName());
            if (id != 0) {
                for (String sound : context.getResources().getStringArray(id)) {
                    playList.add(new SoundInternal(sound, Tools.getInternalSoundDisplayName(context, sound)));
                }
            }
        }
    }

    public void putSettings(SharedPreferences.Editor editor) {
        editor.putString(soundName + "_name", name);
        editor.putInt(soundName + "_currentIndex", currentIndex);
        editor.putInt(soundName + "_numList", playList.size());
        for (int i = 0; i < playList.size(); i++) {
            SoundProviderHandler handler = new SoundProviderHandler();
            handler.setSoundProvider(playList.get(i));
            handler.putSettings(editor, soundName + "_" + i);
        }
    }

    /** Opens the playlist editor; the listener runs when it is closed, with the edits read back. */
    @Override
    public void onMenuAction(Activity activity, final Context context, Activity resultActivity, final SoundProviderListener listener) {
        // Outside a settings screen, fresh default screen data is sent along.
        BaseSettingsData data = activity instanceof BaseSettingsActivity ? ((BaseSettingsActivity) activity).mPrefFragment.baseSettingsData : new BaseSettingsData();
        Intent intent = new Intent(context, PlayListActivity.class);
        data.toIntent(intent);
        intent.putExtra("soundProviderHandler", new SoundProviderHandler(getType(), soundName, name, "soundPlaylist"));
        ActivityResultFragment.startForResult(resultActivity, intent, (resultCode, result) -> {
            // Reloads from the settings whatever the result code; the result intent itself is not
            // read.
            getSettings(context, Tools.getSettings(context));
            if (listener != null) listener.onMenuActionFinished();
        });
    }
}
