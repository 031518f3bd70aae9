package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import com.gallatra.gentlewakeup.Tools.SettingsBase;
import com.gallatra.gentlewakeup.Tools.SettingsBaseAdder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * All countdowns of the app, with the mode (countdownFilter, a value of
 * R.array.countdownModeValues) that decides which of them are presented now.
 */
public class CountdownListHandler extends SettingsBase implements Serializable, SettingsBaseAdder {

    public static final String FILTER_ALL = "all";
    public static final String FILTER_VISIBLE = "visible";
    public static final String FILTER_NEXT = "next";

    public ArrayList<CountdownSettings> countdownList = new ArrayList<>();
    public String countdownFilter = FILTER_VISIBLE;
    public boolean countdownCompactView = false;

    /**
     * The countdowns the mode presents now (the same objects): all of them, the ones within their
     * visible period, or only the next visible one.
     */
    public ArrayList<CountdownSettings> getFilteredList() {
        ArrayList<CountdownSettings> result = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        CountdownSettings next = null;
        for (CountdownSettings countdownSettings : countdownList) {
            if (FILTER_ALL.equals(countdownFilter)) {
                result.add(countdownSettings);
            } else if (countdownSettings.isVisible(now)) {
                if (!FILTER_NEXT.equals(countdownFilter))
                    result.add(countdownSettings);
                else if (next == null || countdownSettings.getTargetTimeWithRepeat(now).before(next.getTargetTimeWithRepeat(now)))
                    next = countdownSettings;
            }
        }
        if (next != null)
            result.add(next);
        return result;
    }

    @Override
    public SettingsBase newSetting() {
        return new CountdownSettings("");
    }

    @Override
    public void getSettings() {
        get("countdownList", countdownList, this);
        countdownFilter = get("countdownFilter", countdownFilter);
        countdownCompactView = get("countdownCompactView", countdownCompactView);
    }

    @Override
    public void putSettings() {
        put("countdownList", countdownList);
        put("countdownFilter", countdownFilter);
        put("countdownCompactView", countdownCompactView);
    }
}
