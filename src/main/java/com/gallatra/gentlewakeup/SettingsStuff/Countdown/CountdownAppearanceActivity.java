/*
 * Builds the appearance page for a countdown: which time units it shows, whether zeros, the date,
 * unit labels and arrows appear, and which way it counts. In onCreate each preference is taken
 * from pref_countdown_appearance. It is then either removed from the screen when the view it
 * controls is missing from checkIds, or seeded from baseCountdownData.countdownSettings and given
 * a listener that writes the new value back and calls updateUI. updateUI decides whether the
 * single-unit list is usable and puts the summary on either the single-unit or the multi-unit row.
 * It appends a no-seconds note when a widget is being edited, then hands over to the base
 * fragment's updateUI. The activity only creates this fragment and adds it through
 * addCountdownFragment.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.HashSet;
import java.util.Set;

public class CountdownAppearanceActivity extends CountdownBaseActivity
{
    /**
     * Holds the fragment that onCreate creates and adds.
     */
    CountdownFragment prefFragment;
    /**
     * Passed unchanged to Tools.showCountdownPreview by the preview row's click handler.
     */
    static final int SHOW_WAKEUP_SHOW = 1;

    /**
     * Each field is assigned from findPreference before the layout check, so it still refers to an
     * object even when its row is then removed. updateUI relies on this, because it touches
     * countdownSingleUnit, countdownMultiUnit and countdownArrowUp without checking for that.
     */
    public static class CountdownFragment extends CountdownBaseFragment
    {
        SwitchPreference countdownAutoUnit;
        MultiSelectListPreference countdownMultiUnit;
        SwitchPreference countdownShowZeros;
        SwitchPreference countdownShowDate;
        SwitchPreference countdownShowUnits;
        SwitchPreference countdownArrowUp;
        SwitchPreference countdownArrowDown;
        ListPreference countdownSingleUnit;


        /**
         * Dealing with the preferences
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdown_appearance);

            //--------------------------
            // Multi units
            //--------------------------
            countdownMultiUnit = (MultiSelectListPreference) findPreference("countdownMultiUnit");
            // checkIds is probed for a view with the years id; if the layout has none, the
            // multi-unit row is dropped from the screen.
            if (checkIds.findViewById(R.id.years) == null)
            {
                Tools.removePreference(this, countdownMultiUnit);
            }
            else
            {
                // Remove seconds entry, if necessary
                if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                {
                    Tools.removeEntryFromMultiSelectListPreference(countdownMultiUnit, "seconds");
                }
                // Turns the stored bitmask into the string keys the MultiSelectListPreference
                // uses. For example, with the days and hours bits set, the set becomes {days,
                // hours} and exactly those entries show as checked.
                Set<String> multiUnitSet = new HashSet<>();
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_YEARS)) {multiUnitSet.add("years");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_MONTHS)) {multiUnitSet.add("months");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_WEEKS)) {multiUnitSet.add("weeks");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_DAYS)) {multiUnitSet.add("days");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_HOURS)) {multiUnitSet.add("hours");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_MINUTES)) {multiUnitSet.add("minutes");}
                if (baseCountdownData.countdownSettings.hasMultiUnit(CountdownSettings.UNIT_BIT_SECONDS)) {multiUnitSet.add("seconds");}
                countdownMultiUnit.setValues(multiUnitSet);

                Tools.lockPreference(countdownMultiUnit, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        HashSet hashSet = (HashSet) newValue;
                        // The mask is cleared first and rebuilt from the selected keys, so
                        // deselected units drop out, and an empty selection leaves it at 0. Each
                        // unit is tested once with contains, so the order of the set does not
                        // matter.
                        baseCountdownData.countdownSettings.countdownMultiUnit = 0;
                        if (hashSet.contains("years")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_YEARS);
                        if (hashSet.contains("months")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_MONTHS);
                        if (hashSet.contains("weeks")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_WEEKS);
                        if (hashSet.contains("days")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_DAYS);
                        if (hashSet.contains("hours")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_HOURS);
                        if (hashSet.contains("minutes")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_MINUTES);
                        if (hashSet.contains("seconds")) baseCountdownData.countdownSettings.addMultiUnit(CountdownSettings.UNIT_BIT_SECONDS);
                        // Called directly so the multi-unit summary shows the new selection at
                        // once.
                        updateUI();
                        return true;
                    }
                }, null);
            }

            //--------------------------
            // Use largest unit
            //--------------------------
            countdownAutoUnit = (SwitchPreference) findPreference("countdownAutoUnit");
            // The largest-unit switch and the single-unit list both depend on the
            // countdownSingleValue view; without that view, both rows are removed.
            if (checkIds.findViewById(R.id.countdownSingleValue) == null)
            {
                Tools.removePreference(this, countdownAutoUnit);
            }
            else
            {
                countdownAutoUnit.setChecked(baseCountdownData.countdownSettings.countdownAutoUnit);
                Tools.lockPreference(countdownAutoUnit, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownAutoUnit = (boolean) newValue;
                        // Toggling auto unit changes whether the single-unit list is enabled,
                        // which updateUI recomputes.
                        updateUI();
                        return true;
                    }
                }, null);
            }

            //--------------------------
            // Show countdown units even if they are zero
            //--------------------------
            countdownShowZeros = (SwitchPreference) findPreference("countdownShowZeros");
            // Uses the same years-view test as the multi-unit row, so the zeros option is offered
            // only where multi-unit display exists.
            if (checkIds.findViewById(R.id.years) == null)
            {
                Tools.removePreference(this, countdownShowZeros);
            }
            else
            {
                countdownShowZeros.setChecked(baseCountdownData.countdownSettings.countdownShowZeros);
                countdownShowZeros.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownShowZeros = (boolean) newValue;
                        updateUI();
                        return true;
                    }
                });
            }

            //--------------------------
            // Show the date
            //--------------------------
            countdownShowDate = (SwitchPreference) findPreference("countdownShowDate");
            // The date row stays if either the short or the long target view exists; it is removed
            // only when both are missing.
            if (checkIds.findViewById(R.id.countdownTargetShort) == null &&
                checkIds.findViewById(R.id.countdownTargetLong) == null)
            {
                Tools.removePreference(this, countdownShowDate);
            }
            else
            {
                countdownShowDate.setChecked(baseCountdownData.countdownSettings.countdownShowDate);
                countdownShowDate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownShowDate = (boolean) newValue;
                        updateUI();
                        return true;
                    }
                });
            }

            //--------------------------
            // Show up arrow
            //--------------------------
            countdownArrowUp = (SwitchPreference) findPreference("countdownArrowUp");
            // Both arrow rows are gated on the same countdownArrow view, so they are always kept
            // or removed together.
            if (checkIds.findViewById(R.id.countdownArrow) == null)
            {
                Tools.removePreference(this, countdownArrowUp);
            }
            else
            {
                countdownArrowUp.setChecked(baseCountdownData.countdownSettings.countdownArrowUp);
                countdownArrowUp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownArrowUp = (boolean) newValue;
                        updateUI();
                        return true;
                    }
                });
            }

            //--------------------------
            // Show down arrow
            //--------------------------
            countdownArrowDown = (SwitchPreference) findPreference("countdownArrowDown");
            if (checkIds.findViewById(R.id.countdownArrow) == null)
            {
                Tools.removePreference(this, countdownArrowDown);
            }
            else
            {
                countdownArrowDown.setChecked(baseCountdownData.countdownSettings.countdownArrowDown);
                countdownArrowDown.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownArrowDown = (boolean) newValue;
                        updateUI();
                        return true;
                    }
                });
            }

            //--------------------------
            // Show units with values
            //--------------------------
            countdownShowUnits = (SwitchPreference) findPreference("countdownShowUnits");
            // Unit labels stay on offer if any of three views exists: the years unit, or the short
            // or long single-unit label.
            if (checkIds.findViewById(R.id.yearsUnit) == null &&
                checkIds.findViewById(R.id.countdownSingleUnitShort) == null &&
                checkIds.findViewById(R.id.countdownSingleUnitLong) == null)
            {
                Tools.removePreference(this, countdownShowUnits);
            }
            else
            {
                countdownShowUnits.setChecked(baseCountdownData.countdownSettings.countdownShowUnits);
                countdownShowUnits.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownShowUnits = (boolean) newValue;
                        updateUI();
                        return true;
                    }
                });
            }

            //--------------------------
            // Calculate and display from now to future
            //--------------------------
            SwitchPreference countdownForward = (SwitchPreference) findPreference("countdownForward");
            countdownForward.setChecked(baseCountdownData.countdownSettings.countdownForward);
            countdownForward.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // updateUI reads this flag to enable the up-arrow row only when counting
                    // forward.
                    baseCountdownData.countdownSettings.countdownForward = (boolean) newValue;
                    updateUI();
                    return true;
                }
            });

            //--------------------------
            // Single unit
            //--------------------------
            countdownSingleUnit = (ListPreference) findPreference("countdownSingleUnit");
            if (checkIds.findViewById(R.id.countdownSingleValue) == null)
            {
                Tools.removePreference(this, countdownSingleUnit);
            }
            else
            {
                // Remove seconds entry, if necessary
                if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                {
                    // Same widget rule as the multi-unit list: seconds cannot be picked as the
                    // single unit for a widget.
                    Tools.removeEntryFromListPreference(countdownSingleUnit, "seconds");
                }
                // countdownSingleUnit is stored as the entry-value string itself, so it is set
                // here and read back in the listener without conversion.
                countdownSingleUnit.setValue(baseCountdownData.countdownSettings.countdownSingleUnit);

                Tools.lockPreference(countdownSingleUnit, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseCountdownData.countdownSettings.countdownSingleUnit = (String) newValue;
                        updateUI();
                        return true;
                    }
                }, null);
            }

            //--------------------------
            // Preview
            //--------------------------
            findPreference("preview").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The preview is built from baseSettingsData and baseCountdownData as they
                    // stand after the edits made on this screen.
                    Tools.showCountdownPreview(activity, SHOW_WAKEUP_SHOW, baseSettingsData, baseCountdownData);
                    return true;
                }
            });

            // Runs once after every row is set up, so the enabled states and summaries match the
            // loaded settings.
            updateUI();
        }

        /**
         * Update UI in case settings have changed
         */
        @Override
        public void updateUI()
        {
            // The single-unit list is usable only when the layout has a single-value view and
            // automatic largest-unit is off. For example, with auto unit on, it is greyed out even
            // in a layout that supports it.
            countdownSingleUnit.setEnabled(checkIds.findViewById(R.id.countdownSingleValue) != null && !baseCountdownData.countdownSettings.countdownAutoUnit);

            // Stays empty unless a widget is being edited; then two newlines and the no-seconds
            // note follow whichever summary is set below.
            String buttonSummary = "";
            if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                buttonSummary = "\n\n" + context.getString(R.string.no_seconds_note);
            }
            // Each call updates only one summary: the single-unit row when it is enabled,
            // otherwise the multi-unit row. The other row keeps whatever summary it last had.
            if (countdownSingleUnit.isEnabled())
            {
                countdownSingleUnit.setSummary(
                        Tools.entryForValue(
                                baseCountdownData.countdownSettings.countdownSingleUnit,
                                countdownSingleUnit.getEntries(),
                                countdownSingleUnit.getEntryValues()) + buttonSummary);
            }
            else
            {
                // getMultiUnitsString turns the stored bitmask into display text for the selected
                // units.
                countdownMultiUnit.setSummary(baseCountdownData.countdownSettings.getMultiUnitsString(context) + buttonSummary);
            }

            // Up arrow only available when counting forward
            countdownArrowUp.setEnabled(baseCountdownData.countdownSettings.countdownForward);

            // The base fragment's update runs last, after this screen's own rows are adjusted.
            super.updateUI();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logs under an empty tag that this activity was created.
        Log.d("", "CountdownAppearanceActivity");
        // A fresh fragment is created on each onCreate, and addCountdownFragment also receives
        // savedInstanceState.
        prefFragment = new CountdownFragment();
        addCountdownFragment(prefFragment, savedInstanceState);
    }
}
