/*
 * Base for objects that save and load their own fields in SharedPreferences. A subclass implements
 * getSettings and putSettings by calling the typed get and put helpers, and each helper adds the
 * shared postFix to the key. The overloads that take preferences or an editor store them in the
 * fields first, so those fields are filled before the abstract methods run. Nested objects, lists
 * and maps are stored by giving each child a longer postFix.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class SettingsBase {

    /**
     * Read by every get helper. It is null until setPreferences or a getSettings overload supplies
     * it.
     */
    public SharedPreferences settings;
    /**
     * Every put helper writes to this editor. Nothing in this class commits it, so the caller that
     * supplied it must apply or commit it.
     */
    public SharedPreferences.Editor editor;
    /**
     * Added after each field key, so one subclass can be stored several times under distinct keys.
     * It stays set between calls, so the overloads without a postFix reuse the value set last.
     */
    public String postFix = "";

    public void setPreferences(SharedPreferences settings) {
        this.settings = settings;
    }

    public void setEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public abstract void getSettings();

    public abstract void putSettings();

    public void getSettings(SharedPreferences settings) {
        setPreferences(settings);
        getSettings();
    }

    public void getSettings(SharedPreferences settings, String postFix) {
        this.postFix = postFix;
        getSettings(settings);
    }

    public void putSettings(SharedPreferences.Editor editor) {
        setEditor(editor);
        putSettings();
    }

    public void putSettings(SharedPreferences.Editor editor, String postFix) {
        this.postFix = postFix;
        putSettings(editor);
    }

    /**
     * Each typed put writes the key followed by postFix; for example, key "volume" with postFix
     * "list_0" becomes "volumelist_0". The get helpers build keys the same way, so reads find what
     * was written.
     */
    public void put(String key, String value) {
        editor.putString(key + postFix, value);
    }

    public void put(String key, boolean value) {
        editor.putBoolean(key + postFix, value);
    }

    public void put(String key, int value) {
        editor.putInt(key + postFix, value);
    }

    public void put(String key, long value) {
        editor.putLong(key + postFix, value);
    }

    public void put(String key, float value) {
        editor.putFloat(key + postFix, value);
    }

    public void put(String key, Set<String> value) {
        editor.putStringSet(key + postFix, value);
    }

    public String get(String key, String defaultValue) {
        return settings.getString(key + postFix, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return settings.getInt(key + postFix, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return settings.getLong(key + postFix, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return settings.getBoolean(key + postFix, defaultValue);
    }

    public float get(String key, float defaultValue) {
        return settings.getFloat(key + postFix, defaultValue);
    }

    /**
     * A copy, because the set handed out by SharedPreferences must not be changed.
     */
    public HashSet<String> get(String key, Set<String> defaultValue) {
        return new HashSet<>(settings.getStringSet(key + postFix, defaultValue));
    }

    /**
     * The nested object's suffix is this object's postFix plus key, so nested objects of objects
     * stored under different suffixes (list items) stay apart.
     */
    public SettingsBase get(String key, SettingsBase mySettingsBase) {
        mySettingsBase.getSettings(settings, postFix + key);
        return mySettingsBase;
    }

    /**
     * Mirrors the nested get: with postFix "a" and key "b", the child writes its fields with
     * suffix "ab".
     */
    public void put(String key, SettingsBase mySettingsBase) {
        mySettingsBase.putSettings(editor, postFix + key);
    }

    /**
     * Item i is saved with suffix postFix+key+"_"+i, and the count goes under
     * postFix+key+"_numList". For example, postFix "" and key "alarms" with two items give
     * suffixes "alarms_0" and "alarms_1" and count key "alarms_numList".
     */
    public void put(String key, ArrayList settingsList) {
        int i;
        for (i=0; i<settingsList.size(); i++) {
            ((SettingsBase)settingsList.get(i)).putSettings(editor, postFix + key + "_" + String.valueOf(i));
        }
        // same key as read back in get(String, ArrayList, SettingsBaseAdder)
        editor.putInt(postFix + key + "_numList", settingsList.size());
    }

    /**
     * Entries are numbered in the map's iteration order. Each child also stores its map key under
     * "mapKey", since the index alone does not identify the entry.
     */
    public void put(String key, HashMap mapSettingsBase) {
        int i = 0;
        Iterator it = mapSettingsBase.entrySet().iterator();
        // Counting i up to size keeps the iterator and the index in step, so each call to next
        // yields the entry saved as item i.
        while (i < mapSettingsBase.size()) {
            Map.Entry pair = (Map.Entry)it.next();
            SettingsBase mySettingsBase = (SettingsBase)pair.getValue();
            String mapKey = (String) pair.getKey();
            mySettingsBase.putSettings(editor, postFix + key + "_" + String.valueOf(i));
            // Runs after putSettings has set the child's postFix, so "mapKey" is stored under the
            // same suffix as the child's other fields.
            mySettingsBase.put("mapKey",mapKey);
            i++;
        }
        // same key as read back in get(String, HashMap, SettingsBaseAdder)
        editor.putInt(postFix + key + "_numList", mapSettingsBase.size());
    }

    public ArrayList get(String key, ArrayList arrayList, SettingsBaseAdder adder) {
        // Without a count key, the passed list is returned unchanged, so any defaults it holds
        // survive when nothing was saved. With a count key, the list is cleared and rebuilt.
        if (settings.contains(postFix + key + "_numList")) {
            arrayList.clear();
            int i;
            int numList = settings.getInt(postFix + key + "_numList", 0);
            for (i=0; i<numList; i++) {
                // The adder supplies a fresh subclass instance for each stored item, since
                // SettingsBase itself is abstract.
                SettingsBase aSetting = adder.newSetting();
                aSetting.getSettings(settings,postFix + key + "_" + String.valueOf(i));
                arrayList.add(aSetting);
            }
        }
        return arrayList;
    }

    public HashMap get(String key, HashMap mapSettingsBase, SettingsBaseAdder adder) {
        if (settings.contains(postFix + key + "_numList")) {
            mapSettingsBase.clear();
            int i;
            int numList = settings.getInt(postFix + key + "_numList", 0);
            for (i=0; i<numList; i++) {
                SettingsBase aSetting = adder.newSetting();
                aSetting.getSettings(settings,postFix + key + "_" + String.valueOf(i));
                // Entries are keyed by the stored "mapKey". A missing one yields "", and items
                // sharing a key overwrite earlier ones.
                mapSettingsBase.put(aSetting.get("mapKey",""), aSetting);
            }
        }

        return mapSettingsBase;
    }


}
