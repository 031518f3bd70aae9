package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundExternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsSound extends ToolsScreens {

    /** The sounds that need no unlock; every other internal sound and every playlist is premium. */
    static final List<String> FREE_SOUNDS = Arrays.asList("owl", "waves", "rain", "melody", "whitenoise",
            "relax", "sleep", "wakeup", "select", "selectByString");

    /** The user's own playlist, offered beside the sounds of a category. */
    static final String CUSTOM_PLAYLIST = "playlist11";

    /** The raw resource of the name, 0 if there is none. */
    public static int getRawResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /** The array category + suffix ("Entries" or "Values"); empty for a category without one. */
    static String[] getSoundArray(Context context, String category, String suffix) {
        int id = context.getResources().getIdentifier(category + suffix, "array", context.getPackageName());
        return id == 0 ? new String[0] : context.getResources().getStringArray(id);
    }

    /** The name shown for a sound or playlist value of any category; the value itself if unknown. */
    public static String getInternalSoundDisplayName(Context context, String soundName) {
        for (String category : context.getResources().getStringArray(R.array.soundCategoryValues)) {
            String[] values = getSoundArray(context, category, "Values");
            String[] entries = getSoundArray(context, category, "Entries");
            for (int i = 0; i < values.length && i < entries.length; i++)
                if (values[i].equals(soundName)) return entries[i];
        }
        return soundName;
    }

    /**
     * Adds the names and values of the category's sounds; "soundAll" gives the sounds of every
     * category, the playlists only withPlaylists.
     */
    public static void setAllSoundsForArrayList(Context context, Activity activity, boolean withPlaylists, String category,
                                                ArrayList<String> names, ArrayList<String> values) {
        List<String> categories = category.equals("soundAll")
                ? Arrays.asList(context.getResources().getStringArray(R.array.soundCategoryValues))
                : Arrays.asList(category);
        for (String c : categories) {
            if (c.equals("soundPlaylist") && category.equals("soundAll") && !withPlaylists) continue;
            String[] v = getSoundArray(context, c, "Values");
            String[] e = getSoundArray(context, c, "Entries");
            for (int i = 0; i < v.length && i < e.length; i++) {
                if (values.contains(v[i])) continue;
                values.add(v[i]);
                names.add(e[i]);
            }
        }
    }

    /**
     * Copies the sounds into names and values, the premium ones marked while the screen's product is
     * locked; withPlaylist adds the user's own playlist if it is not there yet.
     */
    public static void addPremiumNoteAndPlaylistToSoundNamesArrayList(BaseSettingsData baseSettingsData, CharSequence[] entries,
                                                                       CharSequence[] entryValues, ArrayList<String> names,
                                                                       ArrayList<String> values, boolean withPlaylist, Context context) {
        boolean locked = !Tools.isUnlocked(context, baseSettingsData, baseSettingsData.mInAppInfo);
        String note = " " + context.getString(R.string.premium_category_marker);
        for (int i = 0; i < entryValues.length && i < entries.length; i++) {
            String value = entryValues[i].toString();
            values.add(value);
            names.add(entries[i] + (locked && isPremiumMelody(value, true) ? note : ""));
        }
        if (withPlaylist && !values.contains(CUSTOM_PLAYLIST)) {
            SoundPlaylist own = new SoundPlaylist(CUSTOM_PLAYLIST, context.getString(R.string.playlist_custom_sounds), context);
            values.add(CUSTOM_PLAYLIST);
            names.add(own.name + (locked ? note : ""));
        }
    }

    /** The sound categories a playlist can take sounds from: all but the playlists. */
    public static CharSequenceArrayPair removeSoundCategoriesForPlaylist(String[] values, String[] entries) {
        ArrayList<CharSequence> keptEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> keptValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length && i < entries.length; i++) {
            if (values[i].equals("soundPlaylist")) continue;
            keptEntries.add(entries[i]);
            keptValues.add(values[i]);
        }
        return new CharSequenceArrayPair(keptEntries.toArray(new CharSequence[0]), keptValues.toArray(new CharSequence[0]));
    }

    /** Whether the sound value needs an unlock; a playlist id counts only withPlaylists. */
    public static boolean isPremiumMelody(String soundName, boolean withPlaylists) {
        if (soundName.startsWith("playlist")) return withPlaylists;
        return !FREE_SOUNDS.contains(soundName);
    }

    /**
     * Fills the provider list with the sounds of the handler's category (defaultCategory when it
     * has none) and selects the handler's sound.
     */
    public static void updateSoundNameListView(Context context, SoundProviderHandler handler, ListPreference list, Activity activity,
                                               BaseSettingsData baseSettingsData, boolean withPlaylists, String defaultCategory) {
        String category = handler.soundCategory;
        if (category == null || (!category.equals("soundAll") && getSoundArray(context, category, "Values").length == 0))
            category = defaultCategory;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        setAllSoundsForArrayList(context, activity, withPlaylists, category, names, values);
        ArrayList<String> shownNames = new ArrayList<String>();
        ArrayList<String> shownValues = new ArrayList<String>();
        addPremiumNoteAndPlaylistToSoundNamesArrayList(baseSettingsData, names.toArray(new CharSequence[0]),
                values.toArray(new CharSequence[0]), shownNames, shownValues, withPlaylists, context);
        list.setEntries(shownNames.toArray(new CharSequence[0]));
        list.setEntryValues(shownValues.toArray(new CharSequence[0]));
        list.setValue(handler.soundName);
        list.setSummary(soundProviderGetDisplayNameErrorCheck(context, handler.getSoundProvider(context)));
    }

    /** The provider for a value picked in the provider list (an external one keeps the handler's file). */
    public static SoundProvider getFinalSoundProvider(Context context, SoundProviderHandler handler, String value, ListPreference list) {
        if (value.equals("select") || value.equals("selectByString")) {
            if (handler.soundProviderType == SoundProviderHandler.SoundProviderType.EXTERN)
                return new SoundExternal(handler.soundName, handler.soundDisplayName, value);
            return new SoundExternal("", "", value);
        }
        String name = getInternalSoundDisplayName(context, value);
        if (value.startsWith("playlist"))
            return new SoundPlaylist(value, name, context);
        return new SoundInternal(value, name);
    }

    /**
     * After a provider's menu action: a premium sound picked while the screen's product is locked
     * opens the premium screen and is not taken; otherwise the handler gets it and the list shows it.
     */
    public static void soundProviderMenuActionFinished(Context context, SoundProviderHandler handler, SoundProvider soundProvider,
                                                       Activity activity, ListPreference list, BaseSettingsFragment prefFragment,
                                                       BaseSettingsData baseSettingsData, boolean withPlaylists, String defaultCategory) {
        if (soundProvider.getType() != SoundProviderHandler.SoundProviderType.EXTERN && isPremiumMelody(soundProvider.soundName, true)
                && !Tools.isUnlocked(context, baseSettingsData, baseSettingsData.mInAppInfo)) {
            Intent intent = new Intent();
            intent.setClassName(context, "com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity");
            baseSettingsData.toIntent(intent);
            prefFragment.startActivityForResult(intent, 901);
            return;
        }
        handler.setSoundProvider(soundProvider);
        updateSoundNameListView(context, handler, list, activity, baseSettingsData, withPlaylists, defaultCategory);
    }

    /** The name of the provider, or a note that it can not be played. */
    public static String soundProviderGetDisplayNameErrorCheck(Context context, SoundProvider soundProvider) {
        String name = soundProvider == null ? "" : soundProvider.getDisplayName();
        if (soundProvider != null && soundProvider.isPlayable(context)) return name;
        return context.getString(R.string.sound_not_playable) + (name == null || name.isEmpty() ? "" : ": " + name);
    }

    /**
     * After a provider played: a playlist moves on to its next sound (after the last to the first)
     * and is stored, while its product is unlocked. The night clock passes nightMode; its playlist
     * moves on the same way.
     */
    public static void checkPlayListIncrement(SoundProvider soundProvider, SharedPreferences settings, boolean nightMode, boolean unlocked) {
        if (!(soundProvider instanceof SoundPlaylist) || !unlocked) return;
        SoundPlaylist playlist = (SoundPlaylist) soundProvider;
        playlist.increment();
        SharedPreferences.Editor editor = settings.edit();
        playlist.putSettings(editor);
        editor.apply();
    }

    /** No flavour built here leaves out the system volume option. */
    public static boolean flavorWithoutSystemVolume() {
        return false;
    }
}
