/*
 * Shows the simple countdown editor: an activity hosting CountdownEasyFragment, which binds
 * preferences for text, date, style choice, app settings, preview, remove-ads, sharing and an
 * article link. Every click handler hands its work to showAdIfNeeded, which passes the action and
 * the interstitial flag to AdManager. Interstitials are prepared only when the screen edits a
 * widget and the no-ads product is not unlocked. Edits go into baseCountdownData.countdownSettings
 * and then through updateUI, which refreshes summaries before the base class persists the settings
 * and notifies the widget. Sharing builds a query-string link from the settings, adds a checksum,
 * and wraps it with Tools.createDynamicLink.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.DatePicker;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.CountDownUIHandler;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class CountdownEasyActivity extends CountdownBaseActivity {
    /**
     * Same value as CountdownListFragment.CHOOSE_COUNTDOWN_SETTINGS.
     */
    public final static int CHOOSE_COUNTDOWN_SETTINGS = 9;

    CountdownEasyFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownEasyActivity");
        // The fragment is created before the widget check below, which reads and fills fields on
        // this same fragment instance.
        prefFragment = new CountdownEasyFragment();
        addCountdownFragment(prefFragment, savedInstanceState);
        // When opened from a widget, the app settings have not been loaded yet:
        if (prefFragment.baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // then initialize inAppInfo:
            SharedPreferences settings = Tools.getSettings(this);
            // The settings loaded here are the ones the fragment later uses for its no-ads unlock
            // checks.
            prefFragment.baseSettingsData.mAppSettings = new AppSettings(this);
            prefFragment.baseSettingsData.mAppSettings.getSettings(settings);
            prefFragment.baseSettingsData.mInAppInfo = prefFragment.baseSettingsData.mAppSettings.PRODUCT_COUNTDOWNS;
        }
    }

    public static class CountdownEasyFragment extends CountdownBaseFragment {
        /**
         * Request code for the app settings sub-screen. Value 0 is neither 900 nor 901, so a
         * successful result reloads the countdown in CountdownBaseFragment.onActivityResult.
         */
        public final static int SHOW_APP_SETTINGS = 0;
        /**
         * Mode value passed to Tools.showCountdownPreview.
         */
        final static int SHOW_WAKEUP_SHOW = 1;
        EditTextPreference countdownText;
        Preference countdownDate;
        Preference change;

        /**
         * One AdManager per fragment; onStart and onStop forward the lifecycle to it so
         * interstitial handling follows the fragment's visibility.
         */
        AdManager adManager = new AdManager();

        @Override
        public void onStart() {
            super.onStart();
            adManager.interstitialOnStart();
        }

        @Override
        public void onStop() {
            adManager.interstitialOnStop();
            super.onStop();
        }


        SharedPreferences settings;
        /**
         * Stays false unless onCreate sets up ads, and every showAdIfNeeded call passes it on to
         * AdManager.
         */
        boolean interstialAdsActivated;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_countdown_easy);

            settings = Tools.getSettings(context);
            // Ads are set up only when a widget id is present and the no-ads product is not
            // unlocked. The interstitial ad is requested right away so it can be ready for the
            // first click.
            if ((baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) &&
                    !baseSettingsData.mAppSettings.isUnlocked(
                            baseSettingsData.mAppSettings.PRODUCT_NOADS.productId, settings)) {
                adManager.initializeAds(activity, settings);
                interstialAdsActivated = true;
                adManager.getInterstialAdWithUnit();
            }
            eventLogger = FirebaseAnalytics.getInstance(context);


            countdownText = (EditTextPreference) findPreference("countdownText");
            // Seeds the edit field from the stored countdown, because the preference's own stored
            // value is not used as the source.
            countdownText.setText(baseCountdownData.countdownSettings.countdownText);
            countdownText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // The model is changed only inside the callback, so the text is not
                            // applied until AdManager runs the action.
                            baseCountdownData.countdownSettings.countdownText = (String) newValue;
                            updateUI();
                        }
                    });
                    // Returning true lets the preference keep the new value as well.
                    return true;
                }
            });

            countdownDate = (findPreference("countdownDate"));
            countdownDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // The dialog starts on the stored repeat start date. The month from
                            // DatePicker is zero-based and is stored unchanged, so storing and
                            // reading back use the same form.
                            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    baseCountdownData.countdownSettings.repeatStartDateYear = year;
                                    baseCountdownData.countdownSettings.repeatStartDateMonth = month;
                                    baseCountdownData.countdownSettings.repeatStartDateDay = dayOfMonth;
                                    updateUI();
                                }
                            }, baseCountdownData.countdownSettings.repeatStartDateYear,
                                    baseCountdownData.countdownSettings.repeatStartDateMonth,
                                    baseCountdownData.countdownSettings.repeatStartDateDay);
                            // Not cancelable, so back or an outside touch cannot close the dialog.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    });
                    return true;
                }
            });

            change = (findPreference("change"));
            change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // Started from the activity's mPrefFragment with request code
                            // CHOOSE_COUNTDOWN_SETTINGS (9), so that fragment receives the chosen
                            // style. Code 9 passes the base filter, so the countdown is reloaded
                            // and the style layout rebuilt.
                            openCountdownSubSettings(((BaseSettingsActivity) activity).mPrefFragment,
                                    baseSettingsData, baseCountdownData, CountdownEasyActivity.CHOOSE_COUNTDOWN_SETTINGS,
                                    CountdownChooseActivity.class);
                        }
                    });
                    return true;
                }
            });

            (findPreference("settings")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            openCountdownSubSettings(((BaseSettingsActivity) activity).mPrefFragment,
                                    baseSettingsData, baseCountdownData, SHOW_APP_SETTINGS,
                                    CountdownSettingsActivity.class);
                        }
                    });
                    return true;
                }
            });
            (findPreference("preview")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // SHOW_WAKEUP_SHOW selects the preview mode; the preview gets both
                            // data objects and does not change them.
                            Tools.showCountdownPreview(activity, SHOW_WAKEUP_SHOW, baseSettingsData, baseCountdownData);
                        }
                    });
                    return true;
                }
            });


            Preference separate = findPreference("removeAds");
            // The remove-ads item appears, locked and tied to purchase request 901, only in the
            // same case where ads are active: a widget is being edited and no-ads is not unlocked.
            // Otherwise the item is removed from the screen.
            if (!baseSettingsData.mAppSettings.isUnlocked(baseSettingsData.mAppSettings.PRODUCT_NOADS.productId,
                    Tools.getSettings(context))
                    &&
                    (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID))
            {
                Tools.lockPreference(separate, this, context, activity,
                        baseSettingsData,
                        baseSettingsData.mAppSettings.PRODUCT_NOADS,
                        901, null, null);
            } else {
                Tools.removePreference(this, separate);
            }

            shareCountdownLink = findPreference("shareCountdownLink");
            shareCountdownLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // Shares only the text and link, then logs the share event with the
                            // current style.
                            Tools.shareText(context, getSharedText(), context.getString(R.string.share),
                                    "Shared countdown for you");
                            shareCountdownLog();
                        }
                    });
                    return true;
                }
            });

            shareCountdown = findPreference("shareCountdown");
            shareCountdown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            Calendar now = Calendar.getInstance();
                            // The handler's callbacks are left empty, so only the returned bitmap
                            // is used. The flag argument is true when no widget id is set, i.e.
                            // when the countdown is not being rendered for a widget.
                            Bitmap bitmap = Tools.renderCountdown(context, now,
                                    baseCountdownData.countdownSettings, baseCountdownData.mAppWidgetId,
                                    baseCountdownData.mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID,
                                    Tools.SELECT_COUNTDOWN_NO,
                                    new CountDownUIHandler() {
                                        @Override
                                        public void setBitmap(int appWidgetId, Bitmap bmp) {

                                        }

                                        @Override
                                        public void setNextTriggerTime(long nextTriggerTime) {

                                        }
                                    });
                            // With a null bitmap nothing is shared and no share event is logged.
                            if (bitmap != null) {
                                Tools.shareImageAndText(context,
                                        getSharedText(),
                                        bitmap, context.getString(R.string.share), "Shared countdown for you");
                                shareCountdownLog();
                            }
                        }
                    });
                    return true;
                }
            });

            (findPreference("article")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            // The read is logged before the page is opened.
                            Tools.logReadArticle(context, "countdown");
                            Tools.openURL(context,"http://wakeup-app.example/gentlewakeup/articles/improve-your-morning-with-beautiful-countdowns-for-your-special-days/");
                        }
                    });
                    return true;
                }
            });

            updateUI();
        }

        /**
         * Each preference action goes through here, so AdManager decides whether an interstitial
         * comes first; the listener holds the real work.
         */
        private void showAdIfNeeded(ListenerEvent listenerEvent) {
            adManager.showAdIfNeeded(interstialAdsActivated, listenerEvent);
        }

        FirebaseAnalytics eventLogger;

        /**
         * Logs the style only, so analytics can count shares per style without the countdown text.
         */
        private void shareCountdownLog() {
            Bundle bundle = new Bundle();
            bundle.putString("countdownStyle", baseCountdownData.countdownSettings.countdownStyle);
            eventLogger.logEvent(
                    "my_share_countdown", bundle);
        }

        Preference shareCountdownLink;
        Preference shareCountdown;

        /**
         * Builds the share message: a fixed intro sentence followed by a dynamic link whose query
         * string holds the whole countdown configuration.
         */
        private String getSharedText() {
            String result = "";
            result += "This countdown has been created with the Android App \""+
                    Tools.getEnglishAppName(context)+"\". You can get the countdown on your " +
                    "device for free by using this link:\n";
            // Parameter "v" is the link format number, fixed at 1.
            Uri.Builder builder = new Uri.Builder().scheme("http")
                    .authority("www.wakeup-app.example")
                        .appendPath("gentlewakeup")
                        .appendPath("shared-countdown")
                    .appendQueryParameter("v",
                            String.valueOf(1));

            builder.appendQueryParameter("st",
                    baseCountdownData.countdownSettings.countdownStyle);
            // Only when wake hour and minute are both 0 are the repeat start day, month and year
            // sent together with the zero time; any other wake time sends just "ft", the target
            // time in epoch milliseconds. For example, a 9:30 wake time produces "ft" only, while
            // 0:00 produces rd, rm, ry, wh=0 and wm=0.
            if ((baseCountdownData.countdownSettings.wakeUpHour == 0) &&
                    (baseCountdownData.countdownSettings.wakeUpMinute == 0)) {
                builder.appendQueryParameter("rd",
                        String.valueOf(baseCountdownData.countdownSettings.repeatStartDateDay));
                builder.appendQueryParameter("rm",
                        String.valueOf(baseCountdownData.countdownSettings.repeatStartDateMonth));
                builder.appendQueryParameter("ry",
                        String.valueOf(baseCountdownData.countdownSettings.repeatStartDateYear));
                builder.appendQueryParameter("wh",
                        String.valueOf(baseCountdownData.countdownSettings.wakeUpHour));
                builder.appendQueryParameter("wm",
                        String.valueOf(baseCountdownData.countdownSettings.wakeUpMinute));
            } else {
                builder.appendQueryParameter("ft",
                        String.valueOf(baseCountdownData.countdownSettings.getTargetTimeWithoutRepeat().getTimeInMillis()));
            }
            builder.appendQueryParameter("te",
                    baseCountdownData.countdownSettings.countdownText);
            builder.appendQueryParameter("si",
                    baseCountdownData.countdownSettings.countdownSingleUnit);
            // Booleans are encoded as "1" or "0" through booleanToIntString.
            builder.appendQueryParameter("sz", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownShowZeros));
            builder.appendQueryParameter("sd", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownShowDate));
            builder.appendQueryParameter("up", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownArrowUp));
            builder.appendQueryParameter("do", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownArrowDown));
            builder.appendQueryParameter("fo", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownForward));
            builder.appendQueryParameter("sh", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownShowUnits));
            builder.appendQueryParameter("au", booleanToIntString(
                    baseCountdownData.countdownSettings.countdownAutoUnit));
            builder.appendQueryParameter("re",
                    baseCountdownData.countdownSettings.countdownRepeat);
            builder.appendQueryParameter("mu",
                    String.valueOf(baseCountdownData.countdownSettings.countdownMultiUnit));
            builder.appendQueryParameter("me", String.valueOf(baseCountdownData.countdownSettings.countdownMemorial));

            // The checksum is taken over the URI built so far and excludes parameter "c", so
            // adding "c" afterwards leaves the checksum unchanged when it is recomputed from the
            // finished link.
            int checkSum = Tools.getQueryCheckSumExcludeParamC(builder.build());

            builder.appendQueryParameter("c",String.valueOf(checkSum));

            // The dynamic link wraps the full URI, including "c", and its string form follows the
            // intro text.
            return result + Tools.createDynamicLink(builder.build()).getUri().toString();
        }

        private String booleanToIntString(boolean b) {
            if (b) return "1";
            else return "0";
        }

        @Override
        public void updateUI() {

            // The text preference is enabled only if the current style's layout has a
            // countdownText view, so this depends on checkIds already being inflated.
            countdownText.setEnabled(checkIds.findViewById(R.id.countdownText)!=null);
            countdownText.setSummary(baseCountdownData.countdownSettings.countdownText);

            Calendar now = Calendar.getInstance();
            // The date summary uses the current time, so it is recomputed on each refresh.
            countdownDate.setSummary(baseCountdownData.countdownSettings.getDateString(context, now));

            change.setIcon(Tools.getDrawableResource(context,
                    baseCountdownData.countdownSettings.iconFile));

            // Called last so every refresh also persists the settings and notifies any widget.
            super.updateUI();
        }
    }
}
