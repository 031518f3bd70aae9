/*
 * Edits a single alarm in a preference screen: the wake-up time, a repeat schedule and which alarm
 * type (with its icon and sound) is used. Every edit is written straight into the shared
 * baseAlarmSettingsData.mAlarmSettings object, and then onAlarmSettingChanged from the base
 * fragment is called. updateRepeatOptions rebuilds the repeat category from the chosen repeat
 * profile. updateUI refreshes the summaries and the icon from that same object. The activity
 * creates the fragment and gives it a SoundManager for previews, and it stops the preview when the
 * user navigates back. Power-nap alarms lose the time and repeat categories and the delete button.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Hosts AlarmSettingsFragment and owns the lifetime of its sound preview. The fragment's delete
 * action casts its context to this class, so the fragment must be hosted here.
 */
public class AlarmEasyActivity extends BaseAlarmSettingsActivity {

    /**
     * Acts as the time and date picker callback itself, so onTimeSet and onDateSet receive results
     * from the dialogs it opens.
     */
    public static class AlarmSettingsFragment extends BaseAlarmSettingsFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

        /**
         * Opens the time picker; its summary shows the formatted wake-up time. It is removed from
         * the screen for power-nap alarms.
         */
        Preference wakeupTime;
        /**
         * Recreated on every updateRepeatOptions call, and stays null for power-nap alarms because
         * that method is never called for them.
         */
        ListPreference repeatProfile;
        /**
         * Built only for the customRepeat profile; updateUI checks it for null before setting its
         * summary.
         */
        ListPreference repeatFrequency;
        /**
         * Opens a number dialog for the repeat interval; built only for customRepeat.
         */
        Preference repeatInterval;
        /**
         * Weekday checklist whose values map to bits through setDayOfWeekActive and
         * dayOfWeekActive.
         */
        MultiSelectListPreference repeatWeekdays;
        /**
         * Day-of-month checklist whose entries are the decimal strings "1" to "31".
         */
        MultiSelectListPreference repeatMonthDays;
        /**
         * Opens a date picker for the repeat start date; built only for profiles whose interval
         * can be above 1.
         */
        Preference repeatStartDate;
        /**
         * Opens AlarmChooseActivity to pick another alarm type; its icon mirrors the current
         * iconFile.
         */
        Preference change;
        /**
         * Container that updateRepeatOptions empties and refills.
         */
        PreferenceGroup repeatCategory;
        ListPreference maxWakeUpMinutes;
        /**
         * Assigned by the host activity right after the fragment is created; previewSoundIfActive
         * and onBackPressed both dereference it.
         */
        public SoundManager soundManager;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preferences looked up below by key ("wakeupTime", "timeCategory",
            // "repeatCategory", "article", "change", "settings") must exist in this XML, or
            // findPreference returns null.
            addPreferencesFromResource(R.xml.pref_alarm_easy);

            // The sound plays only on the first creation, not when the fragment is recreated from
            // saved state, such as after a rotation. It also needs the playPreviewSoundOnStart
            // flag to be set.
            if (savedInstanceState==null && baseAlarmSettingsData.playPreviewSoundOnStart) {
                previewSoundIfActive();
            }

            wakeupTime = findPreference("wakeupTime");
            if (baseAlarmSettingsData.powerNapAlarm) {
                getPreferenceScreen().removePreference(findPreference("timeCategory"));
            }
            else {
                // Keeps a reference to the fragment, because inside the anonymous click listener
                // `this` would mean the listener itself.
                final TimePickerDialog.OnTimeSetListener onTimeSetListener = this;
                wakeupTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The picker opens on the stored hour and minute and uses the app's
                        // 24-hour setting. The chosen time comes back through onTimeSet.
                        TimePickerDialog timePickerDialog = new TimePickerDialog(context, onTimeSetListener, baseAlarmSettingsData.mAlarmSettings.wakeUpHour, baseAlarmSettingsData.mAlarmSettings.wakeUpMinute, baseSettingsData.mAppSettings.show24hours);
                        // The dialog cannot be dismissed with back or an outside touch; only its
                        // own buttons close it.
                        timePickerDialog.setCancelable(false);
                        timePickerDialog.show();
                        return true;
                    }
                });
            }

            repeatCategory = (PreferenceGroup) findPreference("repeatCategory");
            if (baseAlarmSettingsData.powerNapAlarm) {
                getPreferenceScreen().removePreference(repeatCategory);
            }
            else {
                // Builds the repeat sub-preferences now, because updateUI (called at the end of
                // onCreate) reads repeatProfile and would fail if it were still null.
                updateRepeatOptions();
            }

            if (!baseAlarmSettingsData.powerNapAlarm) {

                // The delete button exists only for regular alarms; power-nap alarms never get it.
                ButtonPreference deletePref = new ButtonPreference(context, context.getString(R.string.remove), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.app.AlertDialog.Builder builder;
                        builder = new android.app.AlertDialog.Builder(context);
                        builder.setMessage(R.string.sureDelete);
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Clears the alarm settings and passes the null object to
                                        // Tools.updateAlarmSettings. The activity then navigates
                                        // back, and its onBackPressed also stops any running
                                        // preview.
                                        baseAlarmSettingsData.mAlarmSettings = null;
                                        Tools.updateAlarmSettings(context, baseSettingsData, baseAlarmSettingsData);
                                        ((AlarmEasyActivity)context).onBackPressed();
                                    }
                                });
                        builder.setNegativeButton(
                                R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
                // An order of 99 places the button after the XML preferences, as long as their
                // order values are lower.
                deletePref.setOrder(99);
                getPreferenceScreen().addPreference(deletePref);
            }

            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Records that the article was opened before the browser is launched.
                    Tools.logReadArticle(context, "wakeup");
                    Tools.openURL(context, "http://articles.example/gentlewakeup/articles/waking-up-more-refreshed/");
                    return true;
                }
            });


            change = findPreference("change");
            change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the CHOOSE_NEW_ALARM request code so that onActivityResult can pick out
                    // the chooser's result and merge it into the current settings.
                    openAlarmSubSettings(activity.mPrefFragment, baseSettingsData, baseAlarmSettingsData, CHOOSE_NEW_ALARM, AlarmChooseActivity.class);
                    return true;
                }
            });

            (findPreference("settings")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the full settings screen for the same alarm, without a request code
                    // that this fragment handles itself.
                    openAlarmSubSettings(AlarmSettingsActivity.class);
                    return true;
                }
            });

            // Fills every summary and the change icon once the preferences exist.
            updateUI();
        }


        /**
         * Rebuilds the repeat category from scratch, so which children appear depends only on the
         * current repeatProfile and repeatFrequency. It is called again from the profile and
         * frequency listeners whenever either one changes.
         */
        void updateRepeatOptions() {
            // Empties the category first, so repeated calls do not stack duplicate preferences.
            repeatCategory.removeAll();

            repeatProfile = new ListPreference(context);
                repeatProfile.setTitle(R.string.repeat);
                repeatProfile.setEntries(R.array.repeatProfileEntries);
                repeatProfile.setEntryValues(R.array.repeatProfileValues);
                // Sets the current value from the model, so a rebuilt list shows the profile just
                // chosen.
                repeatProfile.setValue(baseAlarmSettingsData.mAlarmSettings.repeatProfile);
                repeatProfile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turns the chosen profile into concrete frequency, interval, start date
                        // and day bits. For example, "workdays" gives frequency "weekly", interval
                        // 1, a start date of now, and weekday bits cleared and then set for Monday
                        // to Friday. The "individual…" profiles clear the bits so the user starts
                        // with no days selected. "no" changes only the frequency and leaves the
                        // other fields as they were.
                        baseAlarmSettingsData.mAlarmSettings.repeatProfile = (String)newValue;

                        if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("no")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "no";
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("daily")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "daily";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("workdays")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "weekly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.MONDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.TUESDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.WEDNESDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.THURSDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.FRIDAY);
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualWeekdays")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "weekly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("weekend")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "weekly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.SATURDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.SUNDAY);
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("moTillSa")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "weekly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.MONDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.TUESDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.WEDNESDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.THURSDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.FRIDAY);
                            baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.SATURDAY);
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualDaysEverySecondWeek")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "weekly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 2;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("everySecondDay")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "daily";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 2;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualDaysOfMonth")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "monthly";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatMonthDaysBits = 0;
                        }
                        else if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat")) {
                            baseAlarmSettingsData.mAlarmSettings.repeatFrequency = "daily";
                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = 1;
                            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(System.currentTimeMillis());
                            baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                            baseAlarmSettingsData.mAlarmSettings.repeatMonthDaysBits = 0;
                        }

                        // Rebuilds the category because the set of visible sub-preferences depends
                        // on the new profile. The model is already updated, so the new
                        // repeatProfile shows the new value.
                        updateRepeatOptions();
                        onAlarmSettingChanged();
                        return true;
                    }
                });
            repeatCategory.addPreference(repeatProfile);

                    // The frequency choice is offered only for customRepeat; the other profiles
                    // fix the frequency in the listener above.
                    if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat")) {
                        repeatFrequency = new ListPreference(context);
                            repeatFrequency.setTitle(R.string.frequency);
                            repeatFrequency.setEntries(R.array.repeatFrequencyEntries);
                            repeatFrequency.setEntryValues(R.array.repeatFrequencyValues);
                            repeatFrequency.setValue(baseAlarmSettingsData.mAlarmSettings.repeatFrequency);
                            repeatFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    baseAlarmSettingsData.mAlarmSettings.repeatFrequency = (String) newValue;
                                    // A new frequency can add or remove the weekday or month-day
                                    // list, so the category is rebuilt.
                                    updateRepeatOptions();
                                    onAlarmSettingChanged();
                                    return true;
                                }});
                        repeatCategory.addPreference(repeatFrequency);
                    }

                    if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat")) {
                        repeatInterval = new Preference(context);
                            repeatInterval.setTitle(R.string.interval);
                            repeatInterval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // The dialog opens with the current interval as text, and the
                                    // result arrives as a float in onNumberResult.
                                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.repeatInterval), false, false, new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            // Clamps to at least 1 and then rounds: 0.3 becomes 1,
                                            // 2.6 becomes 3, and any negative entry becomes 1.
                                            baseAlarmSettingsData.mAlarmSettings.repeatInterval = Math.round(Math.max(number, 1));
                                            onAlarmSettingChanged();
                                        }});
                                    return false;
                                }});
                        repeatCategory.addPreference(repeatInterval);
                    }

                    // The weekday list appears for customRepeat with a weekly frequency and for
                    // the two individual-weekday profiles. For example, customRepeat with
                    // "monthly" shows the month-day list below instead.
                    if ((baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("weekly") && baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat")) ||
                            baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualWeekdays") ||
                            baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualDaysEverySecondWeek")) {
                        repeatWeekdays = new MultiSelectListPreference(context);
                            repeatWeekdays.setTitle(R.string.days_of_week);
                            repeatWeekdays.setEntries(R.array.repeatWeekdaysEntries);
                            repeatWeekdays.setEntryValues(R.array.repeatWeekdaysValues);
                            // The strings added here must match the entry values in
                            // repeatWeekdaysValues and the strings checked in the change listener,
                            // or selections will not round-trip.
                            Set<String> values = new HashSet<String>();
                            // When allRepeatWeek is true, the set stays empty, so the list opens
                            // with no days checked.
                            if (!baseAlarmSettingsData.mAlarmSettings.allRepeatWeek()) {
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.MONDAY)) values.add("repeatMondays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.TUESDAY)) values.add("repeatTuesdays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.WEDNESDAY)) values.add("repeatWednesdays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.THURSDAY)) values.add("repeatThursdays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.FRIDAY)) values.add("repeatFridays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.SATURDAY)) values.add("repeatSaturdays");
                                if (baseAlarmSettingsData.mAlarmSettings.dayOfWeekActive(Calendar.SUNDAY)) values.add("repeatSundays");
                            }
                            repeatWeekdays.setValues(values);
                            repeatWeekdays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // Rebuilds the bits from the whole new selection rather than
                                    // toggling one day, so unchecked days are cleared. An empty
                                    // selection leaves the bits at 0.
                                    HashSet<String> hashSet = (HashSet)newValue;
                                    baseAlarmSettingsData.mAlarmSettings.repeatWeekdaysBits = 0;
                                    if (hashSet.contains("repeatMondays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.MONDAY);
                                    if (hashSet.contains("repeatTuesdays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.TUESDAY);
                                    if (hashSet.contains("repeatWednesdays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.WEDNESDAY);
                                    if (hashSet.contains("repeatThursdays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.THURSDAY);
                                    if (hashSet.contains("repeatFridays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.FRIDAY);
                                    if (hashSet.contains("repeatSaturdays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.SATURDAY);
                                    if (hashSet.contains("repeatSundays")) baseAlarmSettingsData.mAlarmSettings.setDayOfWeekActive(Calendar.SUNDAY);
                                    onAlarmSettingChanged();
                                    return true;
                                }
                            });
                        repeatCategory.addPreference(repeatWeekdays);
                    }

                    // The month-day list appears for customRepeat with a monthly frequency and for
                    // the individualDaysOfMonth profile.
                    if ((baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("monthly") && baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat")) ||
                            baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualDaysOfMonth")) {
                        repeatMonthDays = new MultiSelectListPreference(context);
                            repeatMonthDays.setTitle(R.string.days_of_month);
                            repeatMonthDays.setEntries(R.array.repeatMonthDayEntries);
                            repeatMonthDays.setEntryValues(R.array.repeatMonthDayValues);
                            Set<String> values = new HashSet<String>();
                            // As with weekdays, an all-days state opens with nothing checked.
                            // Otherwise each active day from 1 to 31 is added as its decimal
                            // string, so day 15 becomes "15".
                            if (!baseAlarmSettingsData.mAlarmSettings.allRepeatMonth()) {
                                for (int day=1; day <= 31; day++) {
                                    if (baseAlarmSettingsData.mAlarmSettings.dayOfMonthActive(day)) {
                                        values.add(String.valueOf(day));
                                    }
                                }
                            }
                            repeatMonthDays.setValues(values);
                            repeatMonthDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                    // Resets the bits and sets one for each of the strings "1" to
                                    // "31" that is present; values outside that range are ignored.
                                    HashSet<String> hashSet = (HashSet)newValue;
                                    baseAlarmSettingsData.mAlarmSettings.repeatMonthDaysBits = 0;
                                    for (int day=1; day <= 31; day++) {
                                        if (hashSet.contains( String.valueOf(day) )) baseAlarmSettingsData.mAlarmSettings.setDayOfMonthActive(day);
                                    }
                                    onAlarmSettingChanged();
                                    return true;
                                }
                            });
                        repeatCategory.addPreference(repeatMonthDays);
                    }

                    // The start date is offered for the profiles whose interval can exceed 1:
                    // customRepeat with a user-entered interval, and the two profiles fixed at
                    // interval 2 above.
                    if (baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("customRepeat") ||
                            baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("individualDaysEverySecondWeek") ||
                            baseAlarmSettingsData.mAlarmSettings.repeatProfile.equals("everySecondDay")) {
                        repeatStartDate = new Preference(context);
                            repeatStartDate.setTitle(R.string.start_date);
                            // Keeps a reference to the fragment, because inside the anonymous
                            // listener `this` would mean the listener.
                            final DatePickerDialog.OnDateSetListener onDateSetListener = this;
                            repeatStartDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // The picker is seeded straight from the stored year, month
                                    // and day fields, and the chosen date returns through
                                    // onDateSet.
                                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, baseAlarmSettingsData.mAlarmSettings.repeatStartDateYear, baseAlarmSettingsData.mAlarmSettings.repeatStartDateMonth, baseAlarmSettingsData.mAlarmSettings.repeatStartDateDay);
                                    datePickerDialog.setCancelable(false);
                                    datePickerDialog.show();
                                    return true;
                                }
                            });
                        repeatCategory.addPreference(repeatStartDate);
                    }
        }



        @Override
        public void updateUI() {
            // Power-nap alarms have no wake-up preference on screen and never build repeatProfile,
            // so both are skipped here.
            if (!baseAlarmSettingsData.powerNapAlarm) {
                wakeupTime.setSummary(Tools.getTimeString(baseAlarmSettingsData.mAlarmSettings, baseSettingsData.mAppSettings));

                repeatProfile.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.repeatProfile, repeatProfile));
            }

            if (repeatFrequency!=null) repeatFrequency.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.repeatFrequency, repeatFrequency));

            if (repeatInterval!=null) {
                String summary = "";
                // An interval of 1 uses a fixed phrase. Any other value uses a format string
                // filled with the number; for example, interval 3 with "daily" formats
                // every_x_days with 3. An unknown frequency leaves the summary as an empty string.
                if (baseAlarmSettingsData.mAlarmSettings.repeatInterval==1) {
                    if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("daily")) summary = context.getString(R.string.every_day);
                    else if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("monthly")) summary = context.getString(R.string.every_month);
                    else if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("weekly")) summary = context.getString(R.string.every_week);

                    repeatInterval.setSummary(summary);
                }
                else {
                    if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("daily")) summary = context.getString(R.string.every_x_days);
                    else if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("monthly")) summary = context.getString(R.string.every_x_months);
                    else if (baseAlarmSettingsData.mAlarmSettings.repeatFrequency.equals("weekly")) summary = context.getString(R.string.every_x_weeks);

                    repeatInterval.setSummary(String.format(summary, baseAlarmSettingsData.mAlarmSettings.repeatInterval));
                }
            }

            if (repeatWeekdays!=null) repeatWeekdays.setSummary(Tools.getWeekRepeatString(context, baseAlarmSettingsData.mAlarmSettings));

            if (repeatMonthDays!=null) repeatMonthDays.setSummary(Tools.getMonthRepeatString(context, baseAlarmSettingsData.mAlarmSettings));

            if (repeatStartDate!=null) {
                // Flags of 0 let DateUtils use its default date-only format for the stored
                // start-date timestamp.
                repeatStartDate.setSummary(DateUtils.formatDateTime(context, baseAlarmSettingsData.mAlarmSettings.getRepeatStartDate(), 0));
            }

            // Always runs, for power-nap alarms too, so the "change" preference must exist in
            // every layout.
            change.setIcon( Tools.getDrawableResource(context, baseAlarmSettingsData.mAlarmSettings.iconFile) );
        }


        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            baseAlarmSettingsData.mAlarmSettings.wakeUpHour = hourOfDay;
            baseAlarmSettingsData.mAlarmSettings.wakeUpMinute = minute;
            onAlarmSettingChanged();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar selectedCal = Calendar.getInstance();
            // Sets the time of day to 00:00:00 in the default time zone. The milliseconds still
            // hold whatever getInstance captured, because this set call does not touch them.
            selectedCal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

            baseAlarmSettingsData.mAlarmSettings.setRepeatStartDate(selectedCal.getTimeInMillis());
            onAlarmSettingChanged();
        }


        /**
         * Request code for the alarm chooser; onActivityResult matches on it to handle the
         * chooser's result.
         */
        final static int CHOOSE_NEW_ALARM =4;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == CHOOSE_NEW_ALARM && resultCode == Activity.RESULT_OK) {
                // Keeps the old settings so that the wake-up time and repeat setup carry over into
                // the newly chosen alarm, instead of being replaced by the chooser's values.
                AlarmSettings oldAlarmSettings = baseAlarmSettingsData.mAlarmSettings;
                BaseAlarmSettingsData tmpData = new BaseAlarmSettingsData();
                // The chosen alarm's settings are parsed from the result intent into a temporary
                // holder, and only its mAlarmSettings is kept.
                tmpData.fromIntent(data);
                baseAlarmSettingsData.mAlarmSettings = tmpData.mAlarmSettings;
                // Called on the old object with the new one as target, after the new object has
                // been installed, so the new alarm type keeps the user's time and repeat choices.
                oldAlarmSettings.copyWakeupAndRepeatTo(baseAlarmSettingsData.mAlarmSettings);

                // Plays the new alarm's sound as feedback, or stops the previous preview if the
                // new alarm has sound turned off.
                previewSoundIfActive();

                onAlarmSettingChanged();
            }
            else
                super.onActivityResult(requestCode, resultCode, data);

            updateUI();
        }


        /**
         * Starts a preview at half volume on the music stream using the first sound-provider
         * handler. If sound is turned off for this alarm, it stops whatever preview is running
         * instead.
         */
        private void previewSoundIfActive() {

            if (baseAlarmSettingsData.mAlarmSettings.soundActive) {

                soundManager.startSound(context, 0.5f, false, false, false,
                        baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[0].getSoundProvider(context),
                        AudioManager.STREAM_MUSIC, true);

            } else soundManager.stop();
        }



    }


    /**
     * Kept so that onBackPressed can reach the fragment's SoundManager.
     */
    AlarmSettingsFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // The fragment is created here, and its soundManager is assigned right after it is added.
        // previewSoundIfActive, which onCreate may call, needs soundManager to be set by the time
        // it runs.
        prefFragment = new AlarmSettingsFragment();
        addAlarmSettingsFragment(prefFragment, savedInstanceState);

        prefFragment.soundManager= new SoundManager(this);
    }

    @Override
    public void onBackPressed() {

        Tools.debugLogger.addLog("", "AlarmEasyActivity onBackPressed");
        // Stops the preview so it does not keep playing after the screen closes. The delete
        // confirmation also comes through here.
        prefFragment.soundManager.stop();

        super.onBackPressed();
    }


}
