package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutScores;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutWeekScores;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.licence.UnlockCodeService;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsExtras {

    static final String WORKOUT_28_DAYS = "workout_28_days";
    static final String WORKOUT_FAVORITES = "workout_favorites";
    static final String WORKOUT_MY_ACTIVITIES = "workout_my_activities";
    static final int WORKOUT_28_DAYS_NUM = 28;
    /** A week reaches its goal with this score in every area (WorkoutHandler.goalReached). */
    static final float WORKOUT_WEEK_GOAL = 700;

    // ---- workouts

    /**
     * The workouts of a category: the favorites, the user's own activities, the 28-day programmes
     * (or, once one is started, the workouts of that programme) or the catalogue lines of the
     * category (the string array named like the category value).
     */
    public static ArrayList<WorkoutItem> getWorkoutItemsForCategory(Context context, String value, String entry, AppSettings appSettings) {
        if (value.equals(WORKOUT_FAVORITES))
            return new ArrayList<>(appSettings.workoutHandler.workoutFavorites);
        String arrayName = value;
        if (isWorkout28DaysAndStarted(value, appSettings))
            arrayName = appSettings.workoutHandler.workout28DaysCategory;
        ArrayList<WorkoutItem> result = new ArrayList<>();
        int id = context.getResources().getIdentifier(arrayName, "array", context.getPackageName());
        if (id == 0)
            return result;
        String[] lines = context.getResources().getStringArray(id);
        String[] names = value.equals(WORKOUT_MY_ACTIVITIES) ? context.getResources().getStringArray(R.array.workout_my_activities_names) : null;
        for (int i = 0; i < lines.length; i++) {
            WorkoutItem item = new WorkoutItem(lines[i], value, entry, i);
            if (names != null)
                item.workoutDisplayName = names[i];
            result.add(item);
        }
        return result;
    }

    public static boolean isWorkout28DaysAndStarted(String category, AppSettings appSettings) {
        return WORKOUT_28_DAYS.equals(category) && appSettings.workoutHandler.workout28DaysStarted();
    }

    public static boolean isWorkout28DaysButNotStarted(String category, AppSettings appSettings) {
        return WORKOUT_28_DAYS.equals(category) && !appSettings.workoutHandler.workout28DaysStarted();
    }

    /** The workouts of the started programme's current day, in the order CategoryWorkouts lists them. */
    public static ArrayList<WorkoutItem> workout28DaysGetNextWorkouts(Context context, AppSettings appSettings) {
        ArrayList<WorkoutItem> result = new ArrayList<>();
        if (!appSettings.workoutHandler.workout28DaysStarted())
            return result;
        for (WorkoutItem item : getWorkoutItemsForCategory(context, WORKOUT_28_DAYS, context.getString(R.string.days_28), appSettings))
            if (item.fitsDay(appSettings.workoutHandler.workout28DaysCurrentDay))
                result.add(item);
        return result;
    }

    /**
     * Today's programme day is done: a programme workout was finished today and the current day
     * (advanced by the last one) has none performed yet.
     */
    public static boolean workout28DaysPerformedToday(Context context, AppSettings appSettings) {
        if (appSettings.workoutHandler.workout28DaysCurrentDayPerformed != 0 || appSettings.workoutHandler.workoutHistoryHandler == null)
            return false;
        for (WorkoutItem item : appSettings.workoutHandler.getWorkoutsAtDate(System.currentTimeMillis(), null))
            if (WORKOUT_28_DAYS.equals(item.workoutCategory))
                return true;
        return false;
    }

    /** Shows the programme's progress (day n of 28) in a workout_progress layout, only for a started programme. */
    public static void updateWorkout28DaysView(String category, View progressLayout, AppSettings appSettings, Context context) {
        boolean show = isWorkout28DaysAndStarted(category, appSettings);
        Tools.setExistence(progressLayout, show);
        if (!show)
            return;
        int day = appSettings.workoutHandler.workout28DaysCurrentDay;
        ((ProgressBar) progressLayout.findViewById(R.id.workoutProgressBar)).setProgress(day);
        ((TextView) progressLayout.findViewById(R.id.workoutProgressText)).setText(
                context.getString(R.string.workout_28_days_progress, day + 1, WORKOUT_28_DAYS_NUM));
    }

    /** The chart's scale: a full bar is the week's goal of an area. */
    public static void prepareWorkoutWeekScoreView(Context context, BarChart chart) {
        chart.setAxisMaximum(WORKOUT_WEEK_GOAL);
    }

    /**
     * Draws the eight area scores of the week; withWorkout (null = none) is the week with one more
     * workout, drawn lighter behind, so the workout's share shows above the week's bars.
     */
    public static void updateWeekScore(BarChart chart, WorkoutWeekScores week, WorkoutWeekScores withWorkout) {
        BarDataSet weekSet = scoreBars(week, "week");
        weekSet.setColor(Color.rgb(255, 138, 0));
        BarData data;
        if (withWorkout != null) {
            BarDataSet workoutSet = scoreBars(withWorkout, "workout");
            workoutSet.setColor(Color.rgb(255, 204, 128));
            data = new BarData(workoutSet, weekSet);
        } else
            data = new BarData(weekSet);
        chart.setData(data);
        chart.invalidate();
    }

    static BarDataSet scoreBars(WorkoutWeekScores scores, String label) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < WorkoutScores.ID_SCORE_SIZE; i++)
            entries.add(new BarEntry(i, scores.score[i]));
        return new BarDataSet(entries, label);
    }

    /** The share button shares a picture of the card (the week's medals and scores) with the medal and a link to the app. */
    public static void prepareWorkoutPromoLayout(ImageView share, View root, Context context, CardView cardView, AppSettings appSettings) {
        share.setOnClickListener(v -> {
            String award = appSettings.workoutHandler.getAwardString();
            int awardText = award.equals("gold") ? R.string.award_gold : award.equals("silver") ? R.string.award_silver
                    : award.equals("bronze") ? R.string.award_bronze : R.string.award_none;
            String text = context.getString(R.string.award_share_text, context.getString(R.string.app_name),
                    context.getString(awardText), BuildConfig.DOWNLOAD_LINK);
            Bitmap card = Bitmap.createBitmap(Math.max(1, cardView.getWidth()), Math.max(1, cardView.getHeight()), Bitmap.Config.ARGB_8888);
            cardView.draw(new Canvas(card));
            Tools.shareImageAndText(context, text, card, context.getString(R.string.share), context.getString(R.string.app_name));
        });
    }

    public static void setBronzeAward(ImageView image, TextView text) {
        image.setImageResource(R.drawable.medal_bronze);
        text.setText(R.string.award_bronze);
    }

    public static void setSilverAward(ImageView image, TextView text) {
        image.setImageResource(R.drawable.medal_silver);
        text.setText(R.string.award_silver);
    }

    public static void setGoldAward(ImageView image, TextView text) {
        image.setImageResource(R.drawable.medal_gold);
        text.setText(R.string.award_gold);
    }

    /** Asks once to accept that the workouts are YouTube videos; the answer is kept when accepted. */
    public static void checkYouTubeDisclaimer(SharedPreferences settings, Context context, ListenerDecision listener) {
        if (settings.getBoolean("youTubeDisclaimerAccepted", false)) {
            listener.onDecided(true);
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.youtube_disclaimer_title)
                .setMessage(R.string.youtube_disclaimer)
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    settings.edit().putBoolean("youTubeDisclaimerAccepted", true).commit();
                    listener.onDecided(true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onDecided(false))
                .setOnCancelListener(dialog -> listener.onDecided(false))
                .show();
    }

    /** Opens the workout's video (its name is the video id), past its intro. */
    public static void showWorkoutVideo(Context context, WorkoutItem workout, AppSettings appSettings) {
        String url = "https://www.youtube.com/watch?v=" + Uri.encode(workout.workoutName);
        if (workout.skipIntro > 0)
            url += "&t=" + TimeUnit.MINUTES.toSeconds(workout.skipIntro) + "s";
        openURL(context, url);
    }

    /** The analytics parameters every event carries: the days since the app was installed. */
    public static Bundle getBundleDaysSinceInstallation(Context context) {
        Bundle bundle = new Bundle();
        long installed = System.currentTimeMillis();
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.debugLogger.addException(e);
        }
        bundle.putLong("days_since_installation", TimeUnit.MILLISECONDS.toDays(Math.max(0, System.currentTimeMillis() - installed)));
        return bundle;
    }

    /** A notification that opens target; id tells the notification channel ("app" + id). */
    public static NotificationCompat.Builder getAppNotifyBuilder(Context context, String text, int id, NotificationManager notificationManager, Class<?> target) {
        String channelId = "app" + id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent);
    }

    /** "45 min", "1 h", "1 h 30 min". */
    public static String getDurationString(int minutes) {
        if (minutes < 60)
            return String.format(Locale.getDefault(), "%d min", minutes);
        if (minutes % 60 == 0)
            return String.format(Locale.getDefault(), "%d h", minutes / 60);
        return String.format(Locale.getDefault(), "%d h %d min", minutes / 60, minutes % 60);
    }

    // ---- purchases and unlocks

    static ArrayList<String> productIds(List<? extends InAppInfo> products) {
        ArrayList<String> ids = new ArrayList<>();
        for (InAppInfo ii : products)
            ids.add(ii.productId);
        return ids;
    }

    /** Store details of the subscriptions. */
    public static void getAllListingDetailsSubs(BillingClient bp, AppSettings appSettings, SkuDetailsResponseListener listener) {
        bp.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(productIds(appSettings.allSubscriptions))
                .setType(BillingClient.SkuType.SUBS).build(), listener);
    }

    /** Store details of the single products and the bundles, with their discount ids. */
    public static void getAllListingDetailsInApp(BillingClient bp, AppSettings appSettings, SkuDetailsResponseListener listener) {
        ArrayList<String> ids = productIds(appSettings.ALL_PRODUCTS);
        for (InAppInfo ii : appSettings.ALL_PRODUCTS)
            ids.add(AppSettings.addDiscountID(ii.productId));
        ids.addAll(productIds(appSettings.ALL_BUNDLES));
        bp.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(BillingClient.SkuType.INAPP).build(), listener);
    }

    /** The owned purchases of a type, null when the store could not be asked. */
    static List<Purchase> listOwned(BillingClient bp, String skuType) {
        Purchase.PurchasesResult result = bp.queryPurchases(skuType);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return null;
        return result.getPurchasesList() == null ? new ArrayList<>() : result.getPurchasesList();
    }

    public static List<Purchase> listOwnedSubscriptions(BillingClient bp) {
        List<Purchase> purchases = listOwned(bp, BillingClient.SkuType.SUBS);
        return purchases == null ? new ArrayList<>() : purchases;
    }

    public static List<Purchase> listOwnedProducts(BillingClient bp) {
        List<Purchase> purchases = listOwned(bp, BillingClient.SkuType.INAPP);
        return purchases == null ? new ArrayList<>() : purchases;
    }

    /** The product ids of the purchases. */
    public static ArrayList<String> skuList(List<Purchase> purchases) {
        ArrayList<String> skus = new ArrayList<>();
        for (Purchase p : purchases)
            skus.addAll(p.getSkus());
        return skus;
    }

    /**
     * Locks again the subscriptions recorded as bought that the store no longer lists as owned
     * (only those the store knows, i.e. that have details). Returns their titles, one a line, or "".
     */
    public static String removeExpiredProducts(BaseSettingsData baseSettingsData, SharedPreferences settings, List<InAppInfo> subscriptions, List<String> ownedSkus, List<SkuDetails> subsDetails) {
        String expired = "";
        SharedPreferences.Editor editor = settings.edit();
        for (InAppInfo subscription : subscriptions) {
            if (settings.getBoolean(AppSettings.PREF_BOUGHT + subscription.productId, false)
                    && !ownedSkus.contains(subscription.productId)
                    && getListingDetails(subscription.productId, subsDetails) != null) {
                editor.remove(AppSettings.PREF_BOUGHT + subscription.productId);
                expired += (expired.isEmpty() ? "" : "\n") + subscription.title;
            }
        }
        editor.commit();
        return expired;
    }

    /**
     * Records a bought purchase as unlocked (its products, a bundle or a subscription). Pending
     * purchases unlock nothing. Returns whether something was unlocked that was not before.
     */
    public static boolean recordPurchase(Context context, Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return false;
        SharedPreferences settings = Tools.getSettings(context);
        boolean newUnlock = false;
        for (String sku : purchase.getSkus()) {
            String key = AppSettings.PREF_BOUGHT + AppSettings.removeAnyDiscountID(sku);
            if (!settings.getBoolean(key, false)) {
                settings.edit().putBoolean(key, true).commit();
                newUnlock = true;
            }
        }
        return newUnlock;
    }

    /**
     * Asks the store for the owned products and subscriptions and records those not yet unlocked.
     * Returns true when the purchases could not be retrieved.
     */
    public static boolean checkForNewUnlocks(BillingClient bp, AppSettings appSettings, Context context) {
        List<Purchase> products = listOwned(bp, BillingClient.SkuType.INAPP);
        List<Purchase> subscriptions = listOwned(bp, BillingClient.SkuType.SUBS);
        if (products == null || subscriptions == null)
            return true;
        ArrayList<Purchase> purchases = new ArrayList<>(products);
        purchases.addAll(subscriptions);
        for (Purchase purchase : purchases)
            if (recordPurchase(context, purchase))
                Tools.debugLogger.addLog("InApp", "new unlock: " + purchase.getSkus());
        return false;
    }

    /** Starts the store's purchase of productId; nothing happens when the store has no details of it. */
    public static void purchase(BillingClient bp, Activity activity, String productId, List<SkuDetails> skuDetailsList) {
        SkuDetails details = getListingDetails(productId, skuDetailsList);
        if (details == null) {
            Tools.debugLogger.addLog("InApp", "no details for " + productId);
            return;
        }
        bp.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    public static SkuDetails getListingDetails(String productId, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null)
            for (SkuDetails details : skuDetailsList)
                if (details.getSku().equals(productId))
                    return details;
        return null;
    }

    public static boolean isSubscription(SkuDetails details) {
        return BillingClient.SkuType.SUBS.equals(details.getType());
    }

    /** The price as a number, e.g. 4.99. */
    public static double priceValue(SkuDetails details) {
        return details.getPriceAmountMicros() / 1000000.0;
    }

    /** The trial: the product is unlocked for the given days from now, then locked again. */
    public static void unlockForDays(String productId, int days, Context context, AppSettings appSettings, boolean showEndDate) {
        long endDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
        Tools.getSettings(context).edit().putLong(AppSettings.PREF_END_DATE + AppSettings.removeAnyDiscountID(productId), endDate).commit();
        if (showEndDate)
            Tools.showMessage(context.getString(R.string.unlocked_until, AppSettings.removeAnyDiscountID(productId),
                    DateFormat.getDateTimeInstance().format(endDate)), context);
    }

    /** Asks for an unlock code; the licence service checks it, and a valid code unlocks the product. */
    public static void enterUnlockCode(String productId, Context context, AppSettings appSettings, OnUnlockedListener listener) {
        final EditText code = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.premium_unlock_code)
                .setView(code)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String id = AppSettings.removeAnyDiscountID(productId);
                    if (UnlockCodeService.isValidCode(id, code.getText().toString().trim())) {
                        Tools.getSettings(context).edit().putBoolean(AppSettings.PREF_CODE + id, true).commit();
                        Tools.showMessage(context.getString(R.string.unlock_code_ok), context);
                        listener.onUnlocked();
                    } else
                        Tools.showMessage(context.getString(R.string.unlock_code_wrong), context);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- links, sharing, feedback

    /** Opens the address in a browser (or the app that handles it). */
    public static void openURL(Context context, String url) {
        startOutside(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static void startOutside(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_for_link, Toast.LENGTH_LONG).show();
        }
    }

    public static void moreApps(Context context) {
        openURL(context, BuildConfig.MORE_APPS_LINK);
    }

    public static void rateApp(Context context) {
        openURL(context, BuildConfig.RATE_LINK);
    }

    public static void recommendApp(Context context) {
        Tools.shareText(context, context.getString(R.string.recommend_text, context.getString(R.string.app_name), BuildConfig.DOWNLOAD_LINK),
                context.getString(R.string.recommend_title), context.getString(R.string.app_name));
    }

    public static void openSurvey(Context context) {
        openURL(context, "http://appmaker.example/gentlewakeup/survey");
    }

    public static void demoVideo(Context context) {
        openURL(context, "http://appmaker.example/gentlewakeup/demo-video");
    }

    public static void readArticles(Context context) {
        logReadArticle(context, "articles");
        openURL(context, "http://appmaker.example/gentlewakeup/articles");
    }

    public static void logReadArticle(Context context, String topic) {
        Bundle params = getBundleDaysSinceInstallation(context);
        params.putString("topic", productIDForFirebaseEvent(topic));
        FirebaseAnalytics.getInstance(context).logEvent("my_read_article", params);
    }

    /** A mail to the maker with the app's diagnostics: versions, device, settings, alarms and the debug log. */
    public static void sendFeedback(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {
        String body = "\n\n----\n" + getAppNameAndVersion(context, true, appSettings)
                + "\nAndroid " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL
                + "\n" + Locale.getDefault()
                + "\nSettings: " + appSettings
                + "\nAlarms: " + alarmManagement
                + "\nLog:\n" + Tools.debugLogger.getLog();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, getAppNameAndVersion(context, true, appSettings)));
        mail.putExtra(Intent.EXTRA_TEXT, body);
        startOutside(context, mail);
    }

    public static void launchFreeVersion(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.gallatra.gentlewakeup");
        if (launch != null)
            startOutside(context, launch);
        else
            openURL(context, "market://details?id=com.gallatra.gentlewakeup");
    }

    public static void shareWeatherProofIOS(Context context) {
        Tools.shareText(context, context.getString(R.string.weatherproof_share_text, "http://appmaker.example/weatherproof-ios"),
                context.getString(R.string.share), context.getString(R.string.share));
    }

    public static void launchProPageFromFreeVersion(Context context) {
        openURL(context, BuildConfig.PRO_LINK);
    }

    /** The translation row shows (and opens the translation page) only when the language needs help. */
    public static void setupTranlationPreference(PreferenceFragment fragment, Context context, String key, PreferenceGroup group) {
        Preference translation = fragment.findPreference(key);
        if (translation == null)
            return;
        if (!translationHelpNeeded())
            group.removePreference(translation);
        else
            translation.setOnPreferenceClickListener(preference -> {
                openURL(context, "http://appmaker.example/gentlewakeup/translate?lang=" + Locale.getDefault().getLanguage());
                return true;
            });
    }

    /** "Gentle Wakeup 5.7.8", with "Premium" when every feature is unlocked. */
    public static String getAppNameAndVersion(Context context, boolean withVersion, AppSettings appSettings) {
        String result = context.getString(R.string.app_name);
        if (withVersion)
            result += " " + BuildConfig.VERSION_NAME;
        SharedPreferences settings = Tools.getSettings(context);
        boolean all = true;
        for (InAppInfo ii : appSettings.ALL_PRODUCTS)
            all &= appSettings.isUnlocked(ii.productId, settings);
        return all ? result + " Premium" : result;
    }

    /** The app's texts are English only: every other language needs translators. */
    public static boolean translationHelpNeeded() {
        return !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    /** The id as an analytics value: letters, digits and '_' only, at most 100 characters. */
    public static String productIDForFirebaseEvent(String productId) {
        if (productId == null || productId.isEmpty())
            return "none";
        String id = productId.replaceAll("[^A-Za-z0-9_]", "_");
        return id.length() > 100 ? id.substring(0, 100) : id;
    }

    public static void logInstallDaysAndProductId(Context context, String event, String productId, FirebaseAnalytics eventLogger) {
        Bundle params = getBundleDaysSinceInstallation(context);
        params.putString("product_id", productId);
        eventLogger.logEvent(event, params);
    }

    public static void firebaseLogLockedPreference(Context context, Preference preference) {
        Bundle params = getBundleDaysSinceInstallation(context);
        params.putString("preference", productIDForFirebaseEvent(preference.getKey()));
        FirebaseAnalytics.getInstance(context).logEvent("my_locked_preference", params);
    }
}
