/*
 * ClockInfoHandler keeps seven on/off flags for the infos the clock screen shows. getHashSet and
 * setHasSet convert them to and from a set of field names for the multi-select preference.
 * getSettings and putSettings pass each flag through the inherited get and put, keyed by its field
 * name.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Which infos the clock screen shows. The multi-select preference "clockInfo" holds the names of
 * the fields that are on (values of R.array.clockInfoValues).
 */
public class ClockInfoHandler extends SettingsBase implements Serializable {
    public boolean showTime = true;
    public boolean showSeconds = false;
    public boolean showDate = true;
    public boolean showDayOfWeek = true;
    public boolean showNextAlarm = true;
    public boolean showNextAlarmStartMinutes = false;
    public boolean showTimeLeft = true;

    /**
     * Each flag that is on adds its own field name. With the defaults the set holds five names:
     * all but showSeconds and showNextAlarmStartMinutes.
     */
    public HashSet<String> getHashSet() {
        HashSet<String> hashSet = new HashSet<>();
        if (showTime) hashSet.add("showTime");
        if (showSeconds) hashSet.add("showSeconds");
        if (showDate) hashSet.add("showDate");
        if (showDayOfWeek) hashSet.add("showDayOfWeek");
        if (showNextAlarm) hashSet.add("showNextAlarm");
        if (showNextAlarmStartMinutes) hashSet.add("showNextAlarmStartMinutes");
        if (showTimeLeft) hashSet.add("showTimeLeft");
        return hashSet;
    }

    /**
     * Every flag is overwritten: a name absent from the set turns that flag off, so an empty set
     * turns all seven off. Names other than the seven are ignored.
     */
    public void setHasSet(HashSet<String> hashSet) {
        showTime = hashSet.contains("showTime");
        showSeconds = hashSet.contains("showSeconds");
        showDate = hashSet.contains("showDate");
        showDayOfWeek = hashSet.contains("showDayOfWeek");
        showNextAlarm = hashSet.contains("showNextAlarm");
        showNextAlarmStartMinutes = hashSet.contains("showNextAlarmStartMinutes");
        showTimeLeft = hashSet.contains("showTimeLeft");
    }

    /**
     * Each flag is read under its field name, with its current value passed as the second
     * argument.
     */
    public void getSettings() {
        showTime = get("showTime", showTime);
        showSeconds = get("showSeconds", showSeconds);
        showDate = get("showDate", showDate);
        showDayOfWeek = get("showDayOfWeek", showDayOfWeek);
        showNextAlarm = get("showNextAlarm", showNextAlarm);
        showNextAlarmStartMinutes = get("showNextAlarmStartMinutes", showNextAlarmStartMinutes);
        showTimeLeft = get("showTimeLeft", showTimeLeft);
    }

    /**
     * Writes under the same keys getSettings reads, so putting and then getting gives the same
     * flags back.
     */
    public void putSettings() {
        put("showTime", showTime);
        put("showSeconds", showSeconds);
        put("showDate", showDate);
        put("showDayOfWeek", showDayOfWeek);
        put("showNextAlarm", showNextAlarm);
        put("showNextAlarmStartMinutes", showNextAlarmStartMinutes);
        put("showTimeLeft", showTimeLeft);
    }
}
