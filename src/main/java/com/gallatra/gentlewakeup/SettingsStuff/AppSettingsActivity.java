/*
 * Builds the app's main settings screen. The activity only hosts SettingsFragment, which loads the
 * preference XML and keeps or removes entries depending on whether the build is the separate app
 * and on the product held in baseSettingsData.mInAppInfo. It wires click handlers that set
 * mInAppInfo and open sub-screens under a request code. Sub-screens report back through
 * onActivityResult, which dispatches on that code, writes into the shared baseSettingsData and
 * refreshes the screen. At creation a billing client connects; once setup succeeds it fetches
 * listings, handles owned purchases, reports expired subscriptions and checks for unlocks.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.ListenerDecision;
import com.gallatra.gentlewakeup.Tools.OnUnlockedListener;
import com.gallatra.gentlewakeup.Tools.SwitchSettingsPreference;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * Host activity only; the preference content, click handling and sub-screen results all live in
 * SettingsFragment.
 */
public class AppSettingsActivity extends BaseSettingsActivity {
    /**
     * Request codes for sub-screens. They must stay distinct from each other and from the 901 used
     * for the premium screen, because onActivityResult tells results apart only by this number.
     */
    public static final int SHOW_APP_SETTINGS = 0;
    static final int SHOW_ALARM_SETTINGS = 2;
    static final int SHOW_FALL_SETTINGS = 3;
    static final int CHOOSE_NEW_ALARM = 4;
    SettingsFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.debugLogger.addLog("","AppSettingsActivity OnCreate Start");

        // super.onCreate has to run before any fragment is added, as Android requires;
        // savedInstanceState is handed on to addSettingsFragment with the new fragment.
        super.onCreate(savedInstanceState);
        prefFragment = new SettingsFragment();
        addSettingsFragment(prefFragment,savedInstanceState);

        Tools.debugLogger.addLog("","AppSettingsActivity OnCreate End");
    }



    /**
     * Preference fragment that is also the billing client's purchase listener and connection
     * listener. Purchase updates arrive in onPurchasesUpdated, and the end of connection setup
     * arrives in onBillingSetupFinished.
     */
    public static class SettingsFragment extends BaseSettingsFragment implements PurchasesUpdatedListener,BillingClientStateListener {
        /**
         * The category groups are cached as fields so that entries can be removed from them, and
         * so that the alarm group can be rebuilt by updateAlarmList.
         */
        PreferenceCategory about;
        PreferenceCategory alarms;
        PreferenceCategory likeus;
        PreferenceCategory settings;
        Preference weatherAlexa;
        Preference weatherIOS;
        Preference getGentleWakeup;
        Preference unlock;
        Preference survey;
        /**
         * Billing client built at the end of onCreate; every later billing call in this fragment
         * goes through it.
         */
        BillingClient bp;
        /**
         * Analytics instance passed along to purchase handling.
         */
        FirebaseAnalytics eventLogger;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            Tools.debugLogger.addLog("","SettingsFragment OnCreate Start");
            super.onCreate(savedInstanceState);
            eventLogger = FirebaseAnalytics.getInstance(context);

            // The XML must be loaded before any findPreference call below, since each lookup
            // searches this hierarchy.
            addPreferencesFromResource(R.xml.pref_settings);

            // The casts assume that these keys name category groups in the XML; the removals and
            // rebuilding below act on them.
            about = (PreferenceCategory) findPreference("about");
            likeus = (PreferenceCategory) findPreference("askLike");
            settings = (PreferenceCategory) findPreference("settings");
            alarms = (PreferenceCategory) findPreference("alarms");

            // generalSettings opens the general settings screen.
            findPreference("generalSettings").setOnPreferenceClickListener(new GeneralSettingsClickListener(this));

            // Power Nap
            Preference powerNap =  findPreference("powerNapSettings");

            // Kept only in the combined app with no product selected. For example, if mInAppInfo
            // is PRODUCT_WORKOUTS, this entry and the next three are removed, and only the
            // matching workouts entry further down remains.
            if (Tools.isSeperateApp() || baseSettingsData.mInAppInfo!=null)
                settings.removePreference(powerNap);
            else
                powerNap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The product is set in baseSettingsData before the sub-screen opens. The
                        // SHOW_APP_SETTINGS code sends its result to the branch that replaces
                        // mAppSettings.
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_POWER_NAP;
                        openSubSettings(SHOW_APP_SETTINGS, PowerNapEasyActivity.class);
                        return true;
                    }
                });

            // Sleep Timer
            Preference sleepTimer =  findPreference("sleepTimerSettings");

            // Same rule as power nap: removed in the separate app or when any product is selected.
            if (Tools.isSeperateApp() || baseSettingsData.mInAppInfo!=null)
                settings.removePreference(sleepTimer);
            else
                sleepTimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_SLEEP_TIMER;
                        openSubSettings(SHOW_APP_SETTINGS, SleepTimerEasyActivity.class);
                        return true;
                    }
                });

            // Lamp
            Preference lamp =  findPreference("lampSettings");

            // Same rule again for the lamp entry.
            if (Tools.isSeperateApp() || baseSettingsData.mInAppInfo!=null)
                settings.removePreference(lamp);
            else
                lamp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_SOFT_LIGHT;
                        openSubSettings(SHOW_APP_SETTINGS, LampSettingsActivity.class);
                        return true;
                    }
                });

            // night mode
            Preference nightMode =  findPreference("nightModeSettings");

            // Same rule again for the night mode entry.
            if (Tools.isSeperateApp() || baseSettingsData.mInAppInfo!=null)
                settings.removePreference(nightMode);
            else
                nightMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_NIGHT_MODE;
                        openSubSettings(SHOW_APP_SETTINGS, NightModeEasyActivity.class);
                        return true;
                    }
                });

            // Weather Based Wake Up
            Preference weatherBasedWakeUp =  findPreference("weatherSettings");

            // This is the opposite rule to the entries above. The entry is kept only when a
            // product is selected and its productId equals the weather product's, compared
            // ignoring case, so a null mInAppInfo removes it.
            if (baseSettingsData.mInAppInfo==null || !baseSettingsData.mInAppInfo.productId.equalsIgnoreCase(baseSettingsData.mAppSettings.PRODUCT_WEATHER.productId))
                settings.removePreference(weatherBasedWakeUp);
            else
                weatherBasedWakeUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_WEATHER;
                        openSubSettings(SHOW_APP_SETTINGS, WeatherEasyActivity.class);
                        return true;
                    }
                });

            // Workouts
            Preference workouts =  findPreference("workoutSettings");

            // Kept only when the selected product's id matches the workouts product, ignoring
            // case.
            if (baseSettingsData.mInAppInfo==null || !baseSettingsData.mInAppInfo.productId.equalsIgnoreCase(baseSettingsData.mAppSettings.PRODUCT_WORKOUTS.productId))
                settings.removePreference(workouts);
            else
                workouts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_WORKOUTS;
                        openSubSettings(SHOW_APP_SETTINGS, WorkoutsSettingsActivity.class);
                        return true;
                    }
                });

            // Countdowns
            Preference countdowns =  findPreference("countdownSettings");

            // Kept only when the selected product's id matches the countdowns product, ignoring
            // case.
            if (baseSettingsData.mInAppInfo==null || !baseSettingsData.mInAppInfo.productId.equalsIgnoreCase(baseSettingsData.mAppSettings.PRODUCT_COUNTDOWNS.productId))
                settings.removePreference(countdowns);
            else
                countdowns.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_COUNTDOWNS;
                        openSubSettings(SHOW_APP_SETTINGS, CountdownListActivity.class);
                        return true;
                    }
                });



            getGentleWakeup = findPreference("getGentleWakeup");
            getGentleWakeup.setSummary(Tools.getNeedMoreFeaturesDownloadFullAppSummary(context));
            // Removed in every case, whatever the build or product; the field still holds the
            // reference.
            Tools.removePreference(this,getGentleWakeup);


            weatherAlexa = findPreference("weatherAlexa");
            // Follows the same weather-product rule as the weather entry above.
            if (baseSettingsData.mInAppInfo==null || !baseSettingsData.mInAppInfo.productId.equalsIgnoreCase(baseSettingsData.mAppSettings.PRODUCT_WEATHER.productId))
                Tools.removePreference(this,weatherAlexa);
            else weatherAlexa.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.launchWeatherAlexa(context);
                    return true;
                }
            });


            weatherIOS = findPreference("weatherIOS");
            // Removed in every case; the same applies to the article and troubleshooting entries
            // further down.
            Tools.removePreference(this,weatherIOS);

            Preference facebook = findPreference("facebook");
            facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.openURL(context,"http://facebook.com/sampleapps.page");
                    return true;
                }
            });

            Preference videoDemo = findPreference("videoDemo");
            // The video demo and the premium purchase entries exist only outside the separate app.
            if (Tools.isSeperateApp())
                about.removePreference(videoDemo);
            else videoDemo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.demoVideo(context);
                    return true;
                }
            });

            Preference buyPremium = (Preference) findPreference("buyPremium");
            if (Tools.isSeperateApp())
                likeus.removePreference(buyPremium);
            else buyPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.firebaseLogLockedPreference(context,preference);
                    // mInAppInfo is cleared so the premium screen is not tied to a single product.
                    // Its request code 901 matches no branch in onActivityResult, so its result
                    // changes nothing here.
                    baseSettingsData.mInAppInfo = null;
                    ((BaseSettingsActivity)activity).mPrefFragment.openSubSettings(901, PremiumPreferenceActivity.class);
                    return true;
                }
            });

            // Read once at creation and used only by the unlock check below.
            boolean noShowTextExtension = Tools.getSettings(context).getBoolean("noShowTextExtension",false);


            Preference moreApps = findPreference("moreApps");
            moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.moreApps(context);
                    return true;
                }
            });
            Preference share = findPreference("share");
            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.recommendApp(context);
                    return true;
                }
            });
            Preference fiveStarRating = findPreference("fiveStarRating");
            fiveStarRating.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.rateApp(context);
                    return true;
                }
            });


            Tools.removePreference(this,findPreference("article"));

            Preference feedback = findPreference("feedback");
            feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.feedback);
                    builder.setMessage(context.getString(R.string.askSendFeedback) + "\n\n" + context.getString(R.string.send_gmail));
                    // The dialog cannot be cancelled, so it closes only through its buttons.
                    // Cancel has no listener and simply dismisses it; Send passes the alarm list
                    // and the app settings to Tools.sendFeedback.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.sendFeedback, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tools.sendFeedback(context,baseSettingsData.mAlarmManagement,baseSettingsData.mAppSettings);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel,null);
                    builder.create().show();
                    return true;
                }
            });

            survey =  findPreference("vote");
            // The survey entry stays only while Tools.SURVEY is true.
            if (Tools.SURVEY) survey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.openSurvey(context);
                    return true;
                }
            });
            else  likeus.removePreference(survey);

            // The translation entry is set up inside the askLike group, which is looked up again
            // by key here.
            Tools.setupTranlationPreference (this,context,"translation",(PreferenceGroup)findPreference("askLike"));
            Tools.removePreference(this,findPreference("troubleshooting"));

            unlock = (Preference) findPreference("unlock");

            // The unlock entry shows only in the separate app, and only while noShowTextExtension
            // has not been stored as true.
            if (!Tools.isSeperateApp() || noShowTextExtension)
                Tools.removePreference(this,unlock);
            else unlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The code entered is checked for the no-ads product. On success the flag is
                    // committed synchronously and the screen is refreshed through
                    // onAppSettingChanged.
                    Tools.enterUnlockCode(baseSettingsData.mAppSettings.PRODUCT_NOADS.productId,context,baseSettingsData.mAppSettings,new OnUnlockedListener() {
                        @Override
                        public void onUnlocked() {
                            Tools.debugLogger.addLog("","onUnlocked: "+ baseSettingsData.mAppSettings.toString());
                            SharedPreferences sharedPref = Tools.getSettings(context);
                            SharedPreferences.Editor editor=sharedPref.edit();
                            editor.putBoolean("noShowTextExtension",true);
                            editor.commit();

                            onAppSettingChanged();
                        }
                    });
                    return true;
                }
            });

            // First refresh after every entry has been wired; the same call follows each unlock
            // and each sub-screen result.
            onAppSettingChanged();

            // The alarm category follows the same rule as the power nap entries: it is dropped in
            // the separate app or when a product is selected, and otherwise updateAlarmList fills
            // it now.
            if (Tools.isSeperateApp() || baseSettingsData.mInAppInfo!=null)
                getPreferenceScreen().removePreference(alarms);
            else updateAlarmList();

            // Built last, with this fragment as the purchase listener. startConnection reports
            // back to onBillingSetupFinished, where listings are fetched.
            bp = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            bp.startConnection(this);

            Tools.debugLogger.addLog("","SettingsFragment OnCreate End");
        }


        /**
         * Packs the alarm, its index in alarmSettingsList and the preview flag into a fresh
         * BaseAlarmSettingsData, and marks PRODUCT_ALARM as the current product. The alarm screen
         * opens under SHOW_ALARM_SETTINGS, so its result reloads baseSettingsData and rebuilds the
         * alarm list.
         */
        public void showSettingsForAlarm(AlarmSettings alarmSettings,int index,boolean playPreviewSoundOnStart) {
            BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();
            alarm.mAlarmSettings = alarmSettings;
            alarm.mAlarmSettingsIndex = index;
            alarm.playPreviewSoundOnStart=playPreviewSoundOnStart;

            baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_ALARM;
            BaseAlarmSettingsFragment.openAlarmSubSettings(this,baseSettingsData,alarm,SHOW_ALARM_SETTINGS,AlarmEasyActivity.class);
        }


        /**
         * Retitles the About category as the About string, a space, then the app name and version
         * text from Tools.
         */
        @Override
        public void updateUI() {
            about.setTitle(context.getString(R.string.About) + " " + Tools.getAppNameAndVersion(context,true,baseSettingsData.mAppSettings));
        }


        /**
         * Rebuilds the alarm category as one switch row per alarm, in getSortedList order,
         * followed by the add button. Each row holds the AlarmSettings object itself, and indexes
         * are looked up in alarmSettingsList, whose order can differ from the sorted display.
         */
        public void updateAlarmList() {
            Tools.debugLogger.addLog("","updateAlarmList Begin, alarms!=null "+String.valueOf(alarms!=null));
            // Clearing first keeps repeated calls, such as after each alarm result, from
            // duplicating rows.
            alarms.removeAll();

            for (AlarmSettings a:baseSettingsData.mAlarmManagement.getSortedList()) {
                SwitchSettingsPreference alarmPreference = new SwitchSettingsPreference(context);
                alarmPreference.setTitle(Tools.getAlarmTitleString(context,a,baseSettingsData.mAppSettings));
                alarmPreference.setSummary(Tools.getRepeatString(context,a));
                alarmPreference.alarmSettings = a;
                alarmPreference.setChecked (a.alarmActive);

                alarmPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // Returning true lets the switch flip at once; the permission check then
                        // decides in its callback whether the new state is kept.
                        Tools.alarmSettingsPermissionsCheck(context,baseSettingsData.mAlarmManagement,baseSettingsData.mAppSettings,activity, new ListenerDecision() {
                            @Override
                            public void onDecided(boolean specialLogin) {
                                // When specialLogin is true, the switch is set back to the stored
                                // alarmActive, undoing the flip.
                                if (specialLogin)
                                    ((SwitchSettingsPreference)preference).setChecked (((SwitchSettingsPreference)preference).alarmSettings.alarmActive);
                                else {
                                    ((SwitchSettingsPreference)preference).alarmSettings.alarmActive = (boolean)newValue;

                                    SharedPreferences sharedPref = Tools.getSettings(context);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    baseSettingsData.mAlarmManagement.putSettings(editor);
                                    editor.commit();

                                    baseSettingsData.mAppSettings.skipTimeStamp = 0;

                                    BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();
                                    alarm.mAlarmSettings = ((SwitchSettingsPreference) preference).alarmSettings;
                                    // indexOf gives the alarm's position in alarmSettingsList, not
                                    // its row in the sorted display, so an alarm shown first may
                                    // sit at index 2.
                                    alarm.mAlarmSettingsIndex = baseSettingsData.mAlarmManagement.alarmSettingsList.indexOf(((SwitchSettingsPreference) preference).alarmSettings);

                                    Tools.updateAlarmSettings(context, baseSettingsData, alarm);
                                }
                            }
                        });

                        return true;
                    }
                });

                // Tapping a row's settings part opens that alarm's screen without a preview sound.
                alarmPreference.onSettingsListener = new SwitchSettingsPreference.OnSettingsListener() {
                    @Override
                    public void onSettingsClick(SwitchSettingsPreference preference) {
                        showSettingsForAlarm (preference.alarmSettings,baseSettingsData.mAlarmManagement.alarmSettingsList.indexOf(preference.alarmSettings),false);
                    }
                };

                alarms.addPreference(alarmPreference);
            }

            // The "+" button opens the alarm chooser under CHOOSE_NEW_ALARM with an empty
            // BaseAlarmSettingsData. Nothing is added to the list until that result comes back OK.
            ButtonPreference add = new ButtonPreference(context,"+",true,new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();

                    baseSettingsData.mInAppInfo = baseSettingsData.mAppSettings.PRODUCT_ALARM;
                    BaseAlarmSettingsFragment.openAlarmSubSettings(activity.mPrefFragment,baseSettingsData,alarm,CHOOSE_NEW_ALARM, AlarmChooseActivity.class);
                }
            });
            alarms.addPreference(add);
            Tools.debugLogger.addLog("","updateAlarmList End");
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            Tools.debugLogger.addLog("","SettingsFragment onActivityResult requestCode: "+ String.valueOf(requestCode) + " resultCode: " + String.valueOf(resultCode)+ " data != null "+String.valueOf(intent!=null));

            // Any result other than RESULT_OK, such as backing out, is ignored. Request codes with
            // no branch below, such as 901, also fall through with no change.
            if (resultCode!=Activity.RESULT_OK)
                return;

            if (requestCode==CHOOSE_NEW_ALARM) {
                BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();
                alarm.fromIntent(intent);
                // The new alarm is appended, so its index is the last position: with three alarms
                // already stored, the list size becomes 4 and the index is 3. After
                // updateAlarmSettings, its settings screen opens at once with a preview sound.
                baseSettingsData.mAlarmManagement.alarmSettingsList.add(alarm.mAlarmSettings);

                alarm.mAlarmSettingsIndex = baseSettingsData.mAlarmManagement.alarmSettingsList.size() -1;
                Tools.updateAlarmSettings(context,baseSettingsData,alarm);

                showSettingsForAlarm (alarm.mAlarmSettings,baseSettingsData.mAlarmManagement.alarmSettingsList.size() -1,true);
            } else if (requestCode==SHOW_ALARM_SETTINGS) {
                // The whole baseSettingsData is reloaded from the returned intent, and the rows
                // are rebuilt so that edits show in the list.
                baseSettingsData.fromIntent(intent,context);

                updateAlarmList();

                onAppSettingChanged();
            }
            else if (requestCode==SHOW_APP_SETTINGS) {
                // The app settings are replaced by the serialized copy that the sub-screen returns
                // under the key appSettings.
                baseSettingsData.mAppSettings = (AppSettings)intent.getSerializableExtra("appSettings");
                onAppSettingChanged();
            } else if (requestCode==SHOW_FALL_SETTINGS) {
                // Only the fall handler is taken from the result, and it is stored as the sleep
                // timer's fall settings.
                BaseFallSettingsData fall = new BaseFallSettingsData();
                fall.fromIntent(intent);
                baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler = fall.fallSettingsHandler;

                onAppSettingChanged();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
        }






        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Purchase updates are handled only while the fragment is resumed; an update arriving
            // at any other time is dropped by this method.
            if (isResumed())
                handleOnPurchasesUpdated(billingResult,purchases,bp, eventLogger);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Tools.debugLogger.addLog("InApp", "onBillingSetupFinished");
            // Runs a chain once connected: subscription listings, then in-app listings, then owned
            // purchases. Each step goes on only after an OK response, so any failure ends the
            // chain with no message and no unlock check.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                Tools.getAllListingDetailsSubs(bp, baseSettingsData.mAppSettings, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult skuDetailsSubsResult, List<SkuDetails> skuDetailsSubs) {
                        if (skuDetailsSubsResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            Tools.getAllListingDetailsInApp(bp, baseSettingsData.mAppSettings, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult skuDetailsBuOnceResult, List<SkuDetails> skuDetailsBuOnce) {
                                    if (skuDetailsBuOnceResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                        List<Purchase> purchasesSubscriptions = Tools.listOwnedSubscriptions(bp);
                                        List<Purchase> purchasesInApp = Tools.listOwnedProducts(bp);


                                        // Owned in-app and subscription purchases both go through
                                        // handleUnacknowledgedPurchases before the expiry check.
                                        SettingsFragment.this.handleUnacknowledgedPurchases(purchasesInApp,bp,eventLogger);
                                        handleUnacknowledgedPurchases(purchasesSubscriptions,bp,eventLogger);




                                        Tools.debugLogger.addLog("InApp","ownedSubscriptions: " + Tools.skuList(purchasesSubscriptions));
                                        Tools.debugLogger.addLog("InApp","ownedProducts: " + Tools.skuList(purchasesInApp));

                                        SharedPreferences sharedPref = Tools.getSettings(context);
                                        // Returns the product text shown in the dialog below; an
                                        // empty string means there is nothing to report and no
                                        // dialog appears.
                                        String products = Tools.removeExpiredProducts(baseSettingsData,sharedPref, baseSettingsData.mAppSettings.allSubscriptions, Tools.skuList(purchasesSubscriptions),skuDetailsSubs);

                                        if (!products.isEmpty()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                            // The message is the expired notice, the product text
                                            // and the renew prompt, each on its own line.
                                            products = context.getString(R.string.expired_purchase) + "\n" + products + "\n" + context.getString(R.string.renew_purchase);

                                            Tools.debugLogger.addLog("InApp",products);
                                            builder.setMessage(products);
                                            // OK only closes the dialog.
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                            builder.create().show();
                                        }


                                        // Runs after the expiry check, whether or not the dialog
                                        // was shown.
                                        Tools.checkForNewUnlocks(bp,baseSettingsData.mAppSettings,context);
                                    }
                                }
                            });
                        }
                    }
                });
        }

        @Override
        public void onBillingServiceDisconnected() {

        }

    }
}
