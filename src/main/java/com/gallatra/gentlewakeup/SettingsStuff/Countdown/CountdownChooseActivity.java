/*
 * Lets the user pick a countdown layout from groups of preset styles, or import one from a shared
 * link, and applies the pick to the countdown settings being edited. Each group's click handler
 * rebuilds the shared countdownListHandler list. The list holds one demo CountdownSettings per
 * style, tagged with the group's key and carrying over the current text, wake-up time and repeat
 * start date. The handler then opens a preview screen under request code SHOW_WAKEUP_SHOW. When
 * that screen returns RESULT_OK, the activity takes the entry at the returned index and passes it
 * through the fragment's chosen, which writes it into the activity's intent. When a widget id is
 * set, several groups are removed from the screen.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * The activity only hosts the fragment and receives the preview result; the list it reads from is
 * filled by the fragment's click handlers.
 */
public class CountdownChooseActivity extends CountdownBaseActivity {
    /**
     * Request code for the preview screen; selectCountdown launches with it and onActivityResult
     * reacts only to results carrying it.
     */
    static final int SHOW_WAKEUP_SHOW = 1;

    /**
     * Static so the activity and its nested static fragment share one list. Each fragment creation
     * replaces it with a new handler, and every group click clears and refills its countdownList.
     * An index returned by the preview screen is therefore only meaningful against the list as it
     * was when that screen was launched.
     */
    static CountdownListHandler countdownListHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownSettingsActivity");

        // savedInstanceState is handed to the base class along with the fragment; onActivityResult
        // later reaches this fragment through mPrefFragment.
        addCountdownFragment(new CountdownChooseFragment(), savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes skip this block and go straight to the base class.
        // Cancelled previews also skip it and leave the current settings as they were.
        if (requestCode == SHOW_WAKEUP_SHOW) {
            if (resultCode == RESULT_OK) {
                // Index of the chosen preview, 0 when the extra is missing. Example: after a
                // year_countdown click with three long styles, the list holds entries 0 to 2, and
                // an answer of 2 picks the third style.
                int answer = data.getIntExtra("selectAnswer", 0);
                // The list entry itself replaces the settings object being edited. Its demo
                // values, plus the copied text, wake-up time and repeat start date, become the new
                // settings.
                mPrefFragment.baseCountdownData.countdownSettings = countdownListHandler.countdownList.get(answer);
                // iconFile of a list entry holds the key of the preference group it was built
                // from. chosen therefore receives a name such as "month_countdown" and writes the
                // new settings into the activity's intent.
                mPrefFragment.chosen(mPrefFragment.baseCountdownData.countdownSettings.iconFile);
            }
        }
        // The base class still gets every result, including this one, after it has been handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Calls the base class's superOnBackPressed rather than the inherited onBackPressed
        // override.
        super.superOnBackPressed();
    }

    /**
     * Wires each preference in pref_choose_countdown to a handler that either fills the shared
     * countdown list and opens the preview, or imports a link, and applies whatever comes back
     * through chosen.
     */
    public static class CountdownChooseFragment extends CountdownBaseFragment {

        /**
         * Holds the style values fetched by the latest group click. Every handler overwrites it
         * before its loop, so nothing carries over between clicks.
         */
        CharSequence contdownListEntryValues[];

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The calls made on pref right after each findPreference below assume the key exists
            // in this resource.
            addPreferencesFromResource(R.xml.pref_choose_countdown);

            // A fresh handler per fragment creation; the activity reads this same static field
            // when the preview result arrives.
            countdownListHandler = new CountdownListHandler();
            Preference pref = findPreference("year_countdown");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The year group offers the long styles from countdownStylesValues, the month
                    // group the medium ones and the day group the short ones; each style becomes
                    // one list entry.
                    contdownListEntryValues = baseCountdownData.getCountdownStylesLong(context, R.array.countdownStylesValues, false);
                    // Clearing first keeps entries from an earlier group out of the preview;
                    // without it the returned index could land on a stale entry from another
                    // group.
                    countdownListHandler.countdownList.clear();
                    for (int i = 0; i < contdownListEntryValues.length; i++) {
                        // The preference key, not an image file name, is stored as the entry's
                        // iconFile.
                        addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                    }
                    // selectCountdown always returns false, so this listener reports the click as
                    // not handled.
                    return selectCountdown();
                }
            });

            pref = findPreference("month_countdown");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same flow as the year group, with the medium-length styles.
                    contdownListEntryValues = baseCountdownData.getCountdownStylesMedium(context, R.array.countdownStylesValues, false);
                    countdownListHandler.countdownList.clear();
                    for (int i = 0; i < contdownListEntryValues.length; i++) {
                        addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                    }
                    return selectCountdown();
                }
            });

            pref = findPreference("day_countdown");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same flow again, with the short styles.
                    contdownListEntryValues = baseCountdownData.getCountdownStylesShort(context, R.array.countdownStylesValues, false);
                    countdownListHandler.countdownList.clear();
                    for (int i = 0; i < contdownListEntryValues.length; i++) {
                        addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                    }
                    return selectCountdown();
                }
            });

            // Imports a countdown from text the user types or pastes. Nothing is added to the
            // shared list and no preview opens; the link is applied straight to the current
            // settings.
            pref = findPreference("get_shared_countdown");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // One EditText read by the OK handler and written by the Paste handler, hence
                    // final.
                    final EditText txt = new EditText(context);
                    // Up to six lines so a long link can wrap visibly; line breaks are stripped
                    // again before parsing.
                    txt.setMaxLines(6);
                    final AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage(R.string.enter_countdown_link)
                            .setView(txt)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean ok = false;
                                    if (null != txt.getText().toString()) {
                                        try {
                                            // Trimming and removing CR and LF lets a link broken
                                            // over lines still parse as one URI, for example a
                                            // link pasted with a trailing newline.
                                            Uri uri = Uri.parse(txt.getText().toString().trim()
                                                    .replace("\n", "")
                                                    .replace("\r", "")
                                            );

                                            // the shared countdown is carried in the "link" query parameter
                                            String link = uri.getQueryParameter("link");
                                            if (link != null) {
                                                // Receives the widget id, the current settings
                                                // object and the parsed inner link. Its boolean
                                                // result alone decides ok, and the chosen call below
                                                // then reads iconFile from that same settings
                                                // object.
                                                ok = Tools.configureFromCountdownDeepLink(context,
                                                        baseCountdownData.mAppWidgetId,
                                                        baseCountdownData.countdownSettings,
                                                        Uri.parse(link), false);
                                                // Only an applied link is chosen. A failure in chosen
                                                // is swallowed so it cannot turn an already applied
                                                // link into an "invalid" message.
                                                if (ok) {
                                                    try {
                                                        chosen(baseCountdownData.countdownSettings.iconFile);
                                                    } catch (Exception e) { }
                                                }
                                            }
                                        } catch (Exception e) { }
                                    }
                                    // ok stays false in three cases: the text has no link
                                    // parameter, the configure call reports failure, or parsing
                                    // throws, since every exception in the block is caught. All
                                    // three end in the same invalid-link message.
                                    if (!ok) {
                                        Tools.showMessage(context.getString(R.string.countdown_link_invalid), context);
                                    }
                                }
                            })
                            .setNeutralButton(R.string.paste, null)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    // show must come before getButton, because an AlertDialog creates its buttons
                    // only when it is shown; before that, getButton returns null.
                    dlg.show();
                    // The neutral button was given a null listener in the builder. Replacing its
                    // View listener here keeps the dialog open after Paste, so the user can check
                    // the text before pressing OK.
                    Button b = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard =
                                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // With no clip on the clipboard, the field is left unchanged.
                            if (clipboard.hasPrimaryClip()) {
                                // Only the first item of the clip is used, coerced to text, and it
                                // replaces whatever was typed.
                                txt.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString());
                            }
                        }
                    });
                    // Unlike the style groups, this returns true because the dialog fully handles
                    // the click.
                    return true;
                }
            });

            pref = findPreference("widgets_countdown");
            // A valid widget id means the screen was opened for a specific widget. In that case
            // the entry explaining how to add a widget is removed; otherwise a click only shows
            // that explanation.
            if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Tools.removePreference(this, pref);
            } else {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Tools.showMessage(activity.getString(R.string.add_widget_desc), context);
                        return true;
                    }
                });
            }

            // Seconds-only is removed for a widget like the entry above, while the minutes, hours,
            // weeks and months-only groups below stay visible for widgets.
            pref = findPreference("countdown_seconds_only");
            if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Tools.removePreference(this, pref);
            } else {
                // The lock helper receives the click listener together with dialog request code
                // 901 and a null change listener. Every locked group in this method uses the same
                // 901 code.
                Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                        901, null, new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Single-unit groups use the full list from getEntryValues rather
                                // than the long, medium or short subsets.
                                contdownListEntryValues = baseCountdownData.getEntryValues(context);
                                countdownListHandler.countdownList.clear();
                                for (int i = 0; i < contdownListEntryValues.length; i++) {
                                    CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                    // countdownMultiUnit is reset to 0 before setSingleMultiUnit
                                    // is called with the seconds bit, and countdownSingleUnit
                                    // names the same unit as text. Each single-unit group makes
                                    // these three writes together, with matching unit bit and
                                    // name.
                                    countdownSettings.countdownMultiUnit = 0;
                                    countdownSettings.setSingleMultiUnit(CountdownSettings.UNIT_BIT_SECONDS);
                                    countdownSettings.countdownSingleUnit = "seconds";
                                }
                                return selectCountdown();
                            }
                        });
            }

            // Minutes, hours, weeks and months-only follow the seconds pattern with their own unit
            // bit and name. They call Tools.lockPreferenceWithImageFromKeyname directly, so they
            // are not removed for a widget.
            pref = findPreference("countdown_minutes_only");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownMultiUnit = 0;
                                countdownSettings.setSingleMultiUnit(CountdownSettings.UNIT_BIT_MINUTES);
                                countdownSettings.countdownSingleUnit = "minutes";
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("countdown_hours_only");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownMultiUnit = 0;
                                countdownSettings.setSingleMultiUnit(CountdownSettings.UNIT_BIT_HOURS);
                                countdownSettings.countdownSingleUnit = "hours";
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("countdown_weeks_only");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownMultiUnit = 0;
                                countdownSettings.setSingleMultiUnit(CountdownSettings.UNIT_BIT_WEEKS);
                                countdownSettings.countdownSingleUnit = "weeks";
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("countdown_months_only");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownMultiUnit = 0;
                                countdownSettings.setSingleMultiUnit(CountdownSettings.UNIT_BIT_MONTHS);
                                countdownSettings.countdownSingleUnit = "months";
                            }
                            return selectCountdown();
                        }
                    });

            // The auto-repeat groups keep the demo units and set only countdownRepeat; like the
            // unit groups, they stay for widgets.
            pref = findPreference("auto_repeat_yearly");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                // Set after the entry was added. The list holds the same object,
                                // so the preview sees the change.
                                countdownSettings.countdownRepeat = "yearly";
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("auto_repeat_monthly");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownRepeat = "monthly";
                            }
                            return selectCountdown();
                        }
                    });

            // Weekly repeat differs from the yearly and monthly groups in also flagging the
            // anniversary day.
            pref = findPreference("auto_repeat_weekly");
            Tools.lockPreferenceWithImageFromKeyname(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.countdownRepeat = "weekly";
                                // Of the three repeat groups, only this one adds the
                                // showAnniversaryDay memorial.
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            // The anniversary groups go through the local helper, which removes them for a widget.
            // Each entry gets its interval memorial plus showAnniversaryDay.
            pref = findPreference("monthly_anniversary");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                // Two addMemorial calls on the same entry, one for the monthly
                                // interval and one for showing the anniversary day; both flags are
                                // kept.
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_monthly);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("weekly_anniversary");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_weekly);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("anniversary_10_days");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                // Same pairing as the monthly and weekly anniversaries, with the
                                // 10-day interval.
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_every10day);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("anniversary_25_days");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_every25day);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("anniversary_10_weeks");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_every10week);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("anniversary_5_months");
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_every5month);
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
                            }
                            return selectCountdown();
                        }
                    });

            // The three last-period groups add a single memorial each and no showAnniversaryDay.
            pref = findPreference("count_last_2_weeks");
            // The note is appended to the summary loaded from XML. addPreferencesFromResource
            // builds fresh preferences on each fragment creation, so the note appears once per
            // screen.
            pref.setSummary(pref.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(pref, this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_last2Weeks);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("count_last_week");
            pref.setSummary(pref.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(findPreference("count_last_week"), this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_lastWeek);
                            }
                            return selectCountdown();
                        }
                    });

            pref = findPreference("count_last_10_days");
            pref.setSummary(pref.getSummary() + " " + context.getString(R.string.counter_not_whole_year));
            lockPreferenceWithImageFromKeynameOrRemoveForWidget(findPreference("count_last_10_days"), this, context, activity, baseSettingsData,
                    901, null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            contdownListEntryValues = baseCountdownData.getEntryValues(context);
                            countdownListHandler.countdownList.clear();
                            for (int i = 0; i < contdownListEntryValues.length; i++) {
                                CountdownSettings countdownSettings = addCountdownSettingsToList(preference.getKey(), contdownListEntryValues[i].toString());
                                countdownSettings.addMemorial(CountdownSettings.MEMORIAL_last10Days);
                            }
                            return selectCountdown();
                        }
                    });

            // Called once every group is set up and the widget-only removals above are done.
            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);
            // updateUI has an empty body in this class.
            updateUI();
        }

        /**
         * Builds one demo entry for a style and appends it to the shared list. The iconFile
         * parameter receives a preference key in every caller here. The returned object is the one
         * in the list, so callers can adjust it after the call.
         */
        CountdownSettings addCountdownSettingsToList(String iconFile, String style) {
            CountdownSettings countdownSettings = new CountdownSettings("");
            // Demo values come first, so the user fields copied below win over whatever the demo
            // fills in for them.
            countdownSettings.setValuesForDemoCountdown(style);
            // This key is what onActivityResult later hands to chosen as the file name.
            countdownSettings.iconFile = iconFile;
            // Text, wake-up time and repeat start date come from the settings being edited, so
            // each preview shows the user's own countdown in a different style.
            countdownSettings.countdownText = baseCountdownData.countdownSettings.countdownText;
            countdownSettings.wakeUpHour = baseCountdownData.countdownSettings.wakeUpHour;
            countdownSettings.wakeUpMinute = baseCountdownData.countdownSettings.wakeUpMinute;
            countdownSettings.repeatStartDateDay = baseCountdownData.countdownSettings.repeatStartDateDay;
            countdownSettings.repeatStartDateMonth = baseCountdownData.countdownSettings.repeatStartDateMonth;
            countdownSettings.repeatStartDateYear = baseCountdownData.countdownSettings.repeatStartDateYear;
            // Entries are appended in style-array order, so list index equals style index; the
            // preview's result index relies on this.
            countdownListHandler.countdownList.add(countdownSettings);
            return  countdownSettings;
        }

        /**
         * Opens the preview screen in countdown selection mode. Its result reaches the activity's
         * onActivityResult under SHOW_WAKEUP_SHOW.
         */
        public boolean selectCountdown() {
            // Passes the handler so the preview can show the list just built, together with the
            // current countdownStyle. Most other arguments are fixed values; forecastResolution
            // and infoAlphaWakeupShow come from the app settings.
            Tools.showWakeupShow(activity, SHOW_WAKEUP_SHOW, baseSettingsData.mAppSettings,
                    Tools.createWakeupShowData(
                            false, false, 0, false, baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution,
                            false, false, 0, false, "", 0, true, 0,
                            baseSettingsData.mAppSettings.infoAlphaWakeupShow,
                            Tools.SELECT_COUNTDOWN_TRIPLE,
                            baseCountdownData.countdownSettings.countdownStyle,
                            countdownListHandler, false, 0, false, null));
            // Fixed false; every group's click listener returns it unchanged.
            return false;
        }

        /**
         * Empty; called once, at the end of onCreate.
         */
        @Override
        public void updateUI() {

        }

        /**
         * Applies a pick. It is reached from onActivityResult with a list entry's key, and from
         * the shared-link dialog after a successful import.
         */
        @Override
        public boolean chosen(String fileName) {
            // Set before toIntent so the stored intent carries this name.
            baseCountdownData.countdownSettings.iconFile = fileName;
            // Writes the whole countdown data into the intent returned by getIntent, so the
            // updated settings stay with this activity's intent and are rewritten on each pick.
            baseCountdownData.toIntent(activity.getIntent());
            // The base class's result is returned unchanged.
            return super.chosen(fileName);
        }

        /**
         * Same as Tools.lockPreferenceWithImageFromKeyname, but drops the preference when editing
         * a widget; all other arguments are passed through as given.
         */
        void lockPreferenceWithImageFromKeynameOrRemoveForWidget(Preference pref, PreferenceFragment preferenceFragment,
                                                                 Context context, BaseSettingsActivity activity,
                                                                 BaseSettingsData baseSettingsData, int dialogRequestCode,
                                                                 Preference.OnPreferenceChangeListener onLockedPreferenceChangeListener,
                                                                 Preference.OnPreferenceClickListener onPreferenceClickListener) {
            if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Removal uses this fragment, not the preferenceFragment argument; every call here
                // passes this fragment for both.
                Tools.removePreference(this, pref);
            } else {
                // Without a widget id, the preference is locked exactly as the groups that call
                // the Tools helper directly.
                Tools.lockPreferenceWithImageFromKeyname(pref, preferenceFragment, context, activity, baseSettingsData,
                        dialogRequestCode, onLockedPreferenceChangeListener, onPreferenceClickListener);
            }
        }

    }
}
