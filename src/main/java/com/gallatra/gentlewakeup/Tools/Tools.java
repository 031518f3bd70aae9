package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundExternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.BaseCountdownData;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListHandler;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutScores;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutWeekScores;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.gentlewakeup.widgets.NextAlarmWidget;
import com.gallatra.gentlewakeup.widgets.NextAlarmWidgetDark;
import com.gallatra.licence.UnlockCodeService;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's static helpers.
 * No anonymous classes here: WeatherProofPromotionListener, FreeVersionPromotionListener and
 * ArticlesPromotionListener are classes of their own.
 */
public class Tools {

    public static final boolean SCREENSHOT = false;

    /** Whether the settings show the survey ("vote") row. */
    public static boolean SURVEY = true;

    public static DebugLogger debugLogger = new DebugLogger();

    /** The app's one preference store, shared with the preference screens. */
    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** This build is the full app (FLAVOR workoutFree), not a separate reduced app. */
    public static boolean isSeperateApp() {
        return BuildConfig.FLAVOR.startsWith("separate");
    }

    public static boolean seperateAppWithWakeupShowMainActivityAndNoClock() {
        return isSeperateApp() && !BuildConfig.APPLICATION_ID.equals("com.gallatra.workout");
    }

    /** VISIBLE or GONE. */
    public static void setExistence(View view, boolean exists) {
        view.setVisibility(exists ? View.VISIBLE : View.GONE);
    }

    /** VISIBLE or INVISIBLE (keeps its place in the layout). */
    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    static final String INITIAL_VERSION = "initialVersion";
    static final String INITIAL_DATE = "initialDate";
    static final String STORED_EXCEPTION = "storedException";

    // ---------- settings and versions

    /** Brings settings stored by an older version up to this one and notes the version. */
    public static void migration(Context context, Activity activity) {
        SharedPreferences settings = Tools.getSettings(context);
        if (settings.getInt("settingsVersion", 0) < getAppVersionCode(context))
            settings.edit().putInt("settingsVersion", getAppVersionCode(context)).apply();
    }

    /** Notes the version and time of the first start once. */
    public static void setInitialAppVersionAndDate(Context context, SharedPreferences settings) {
        if (!hasInitialVersion(settings))
            settings.edit().putInt(INITIAL_VERSION, getAppVersionCode(context))
                    .putLong(INITIAL_DATE, System.currentTimeMillis()).apply();
    }

    public static boolean hasInitialVersion(SharedPreferences settings) {
        return settings.contains(INITIAL_VERSION);
    }

    /** The version code first installed, 0 if unknown. */
    public static int getInitialVersion(SharedPreferences settings) {
        return settings.getInt(INITIAL_VERSION, 0);
    }

    /** Stores the time of the first start under key, once. */
    public static void initFirstStart(SharedPreferences settings, String key) {
        if (!settings.contains(key)) settings.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public static String getAppVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    // ---------- ramps

    /** Linear from a at x=start to b at x=start+length, held at a before and at b after. */
    public static float interpolateWithClipping(long x, long start, long length, float a, float b) {
        if (x >= start + length) return b;
        if (x <= start) return a;
        return a + (b - a) * (x - start) / length;
    }

    public static int interpolateWithClipping(int x, int start, int length, int a, int b) {
        return Math.round(interpolateWithClipping((long) x, start, length, a, b));
    }

    /** Moves current towards target by at most maxStep. */
    public static float controlFloat(float current, float target, float maxStep) {
        if (Math.abs(target - current) <= maxStep) return target;
        return current + Math.signum(target - current) * maxStep;
    }

    public static int controlInt(int current, int target, int maxStep) {
        if (Math.abs(target - current) <= maxStep) return target;
        return current + (target > current ? maxStep : -maxStep);
    }

    // ---------- views

    /** Shows the night variant (name + "_n") if night and there is one, else the day image. */
    public static void setImageViewDayOrNight(Context context, ImageView imageView, String name, boolean night) {
        int id = night ? getDrawableResource(context, name + "_n") : 0;
        if (id == 0) id = getDrawableResource(context, name);
        imageView.setImageResource(id);
    }

    /** The drawable of that name, 0 if there is none. */
    public static int getDrawableResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Size of this screen against the 360 dp wide screen the layouts are made for. */
    public static float scaleFraction(DisplayMetrics metrics) {
        return Math.min(metrics.widthPixels, metrics.heightPixels) / (360f * metrics.density);
    }

    /** Pixels of units given for a screen 1080 pixels wide (short side), on this screen. */
    public static int screenFraction(int units, DisplayMetrics metrics) {
        return Math.round(units * Math.min(metrics.widthPixels, metrics.heightPixels) / 1080f);
    }

    /** Scales fixed sizes, margins, paddings and text sizes of view and all its children. */
    public static void scaleViewAndChildren(View view, float scale) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) lp.width = Math.round(lp.width * scale);
            if (lp.height > 0) lp.height = Math.round(lp.height * scale);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(Math.round(mlp.leftMargin * scale), Math.round(mlp.topMargin * scale),
                        Math.round(mlp.rightMargin * scale), Math.round(mlp.bottomMargin * scale));
            }
            view.setLayoutParams(lp);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
                Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scaleViewAndChildren(group.getChildAt(i), scale);
        }
    }

    /** Puts the image left of the button's text, width x height in screenFraction units. */
    public static void setImageForButtonWithScaleFraction(Context context, Button button, int drawableId, int width, int height, DisplayMetrics metrics) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setBounds(0, 0, screenFraction(width, metrics), screenFraction(height, metrics));
        button.setCompoundDrawables(drawable, null, null, null);
    }

    public static void clearImageForButton(Button button) {
        button.setCompoundDrawables(null, null, null, null);
    }

    public static boolean displayIsOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /** Shows a tip the first time only; listener runs once, after the tip or at once. */
    public static void showFirstUserInfo(Context context, String prefKey, String title, String message, ListenerEvent listener) {
        SharedPreferences settings = Tools.getSettings(context);
        if (settings.getBoolean(prefKey, false)) {
            if (listener != null) listener.onEvent();
            return;
        }
        settings.edit().putBoolean(prefKey, true).apply();
        showThen(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null), listener);
    }

    /** Shows the dialog; onClosed runs once when it is closed in any way. */
    static void showThen(AlertDialog.Builder builder, final ListenerEvent onClosed) {
        builder.setOnDismissListener(dialog -> {
            if (onClosed != null) onClosed.onEvent();
        });
        builder.show();
    }

    // ---------- build

    /** The application id, prefix of the app's broadcasts. */
    public static String getGooglePackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String getNeedMoreFeaturesDownloadFullAppSummary(Context context) {
        return context.getString(R.string.need_more_features_download_full_app);
    }

    // ---------- permissions and devices

    /** From Android 10 an app may start its alarm screen from the background only with this. */
    public static boolean needsOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context);
    }

    static final String[] ALARM_KILLER_MAKERS = {"huawei", "honor", "xiaomi", "oneplus", "oppo", "vivo", "realme", "meizu", "asus", "wiko", "lenovo", "samsung"};

    /** Whether the phone's maker is known to stop alarm apps in the background. */
    public static boolean alarmKillerFound(Context context) {
        return Arrays.asList(ALARM_KILLER_MAKERS).contains(Build.MANUFACTURER.toLowerCase(Locale.US));
    }

    /**
     * On phones that stop alarm apps, asks once to exclude the app from battery optimisation.
     * decision gets true after that dialog, false at once if none is shown.
     */
    public static void checkForNotificationKillers(final Context context, final ListenerDecision decision) {
        final SharedPreferences settings = Tools.getSettings(context);
        if (!alarmKillerFound(context) || settings.getBoolean("checkedAlarmKiller", false)
                || settings.getBoolean("alarmKillerInfoShown", false)) {
            if (decision != null) decision.onDecided(false);
            return;
        }
        settings.edit().putBoolean("alarmKillerInfoShown", true).apply();
        showThen(new AlertDialog.Builder(context).setMessage(R.string.notification_killer_message)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                    settings.edit().putBoolean("checkedAlarmKiller", true).apply();
                    context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                })
                .setNegativeButton(R.string.later, null), () -> {
            if (decision != null) decision.onDecided(true);
        });
    }

    /** Asks for the overlay permission if needed; decision gets true after that dialog, else false at once. */
    public static void grantIntentIfNeedsOverlayPermission(final Activity activity, AlarmManagement alarmManagement, AppSettings appSettings, final ListenerDecision decision) {
        if (!needsOverlayPermission(activity)) {
            if (decision != null) decision.onDecided(false);
            return;
        }
        showThen(new AlertDialog.Builder(activity).setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> startOutside(activity,
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()))))
                .setNegativeButton(R.string.later, null), () -> {
            if (decision != null) decision.onDecided(true);
        });
    }

    /** Hands the intent that allows changing the device brightness, if the app uses it and may not. */
    public static void grantIntentIfUsesAnyDeviceBrightnessNotAllowed(Activity activity, AlarmManagement alarmManagement, AppSettings appSettings, GrantIntentListener listener) {
        boolean needed = appSettings.lightUseBrightness && !Settings.System.canWrite(activity);
        listener.intentIfNeeded(needed, needed ? new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())) : null);
    }

    // ---------- ads and promotions

    /** Asks once whether ads may be personalized (AdManager reads it); listener runs once after. */
    public static void checkPersonalizedAdsMessage(Activity activity, final SharedPreferences settings, AppSettings appSettings, ListenerEvent listener) {
        if (settings.contains(AdManager.PERSONALIZED_ADS)
                || appSettings.isUnlocked(appSettings.PRODUCT_NOADS.productId, settings)) {
            if (listener != null) listener.onEvent();
            return;
        }
        settings.edit().putBoolean(AdManager.PERSONALIZED_ADS, false).apply();
        showThen(new AlertDialog.Builder(activity).setTitle(R.string.personalized_ads_title)
                .setMessage(R.string.personalized_ads_message)
                .setPositiveButton(R.string.personalized_ads_yes, (dialog, which) -> settings.edit().putBoolean(AdManager.PERSONALIZED_ADS, true).apply())
                .setNegativeButton(R.string.personalized_ads_no, null), listener);
    }

    /** Offers the demo video once, from the second day of use; listener runs once after. */
    public static void checkVideo(final Context context, SharedPreferences settings, ListenerEvent listener) {
        long now = System.currentTimeMillis();
        if (settings.getBoolean("videoOffered", false) || now - settings.getLong("firstStart", now) < 24 * 3600 * 1000L) {
            if (listener != null) listener.onEvent();
            return;
        }
        settings.edit().putBoolean("videoOffered", true).apply();
        showThen(new AlertDialog.Builder(context).setMessage(R.string.demo_video_message)
                .setPositiveButton(R.string.watch_video, (dialog, which) -> Tools.demoVideo(context))
                .setNegativeButton(R.string.no_thanks, null), listener);
    }

    /** Tells once that the pro version is on this phone (e.g. got on a day it was free) and opens it. */
    public static void checkProVersionGoneFreeToday(final Context context, SharedPreferences settings) {
        if (BuildConfig.PRO_VERSION || settings.getBoolean("proVersionFound", false)) return;
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(Uri.parse(BuildConfig.PRO_LINK).getQueryParameter("id"));
        if (launch == null) return;
        settings.edit().putBoolean("proVersionFound", true).apply();
        new AlertDialog.Builder(context).setMessage(R.string.pro_version_installed)
                .setPositiveButton(R.string.open_pro_version, (dialog, which) -> startOutside(context, launch))
                .setNegativeButton(R.string.later, null).show();
    }

    /**
     * Now and then one promotion: the full app in the separate app (every 10th time), else once the
     * articles (20th time) and once the weather app (40th time). onPromotionShown gets true after it,
     * false at once if none is due.
     */
    public static void appPromotion(Context context, Activity activity, SharedPreferences settings, AppSettings appSettings, ListenerDecision onPromotionShown) {
        int count = settings.getInt("promotionCount", 0) + 1;
        settings.edit().putInt("promotionCount", count).apply();
        if (Tools.isSeperateApp() && count % 10 == 0)
            showPromotion(activity, R.string.promotion_free_version, new FreeVersionPromotionListener(context, onPromotionShown));
        else if (!Tools.isSeperateApp() && count == 20)
            showPromotion(activity, R.string.promotion_articles, new ArticlesPromotionListener(context, onPromotionShown));
        else if (!Tools.isSeperateApp() && count == 40)
            showPromotion(activity, R.string.promotion_weather_proof, new WeatherProofPromotionListener(context, onPromotionShown));
        else if (onPromotionShown != null)
            onPromotionShown.onDecided(false);
    }

    /** A promotion with yes (selection -1) and no (-2); the selection is told once. */
    static void showPromotion(Context context, int messageId, final ListenerSelection listener) {
        new AlertDialog.Builder(context).setMessage(messageId).setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onSelection(which))
                .setNegativeButton(R.string.no_thanks, (dialog, which) -> listener.onSelection(which)).show();
    }

    public static void showDownloadFullAppDialog(final Context context, String summary) {
        new AlertDialog.Builder(context).setMessage(summary)
                .setPositiveButton(R.string.download_full_app, (dialog, which) -> Tools.launchFreeVersion(context))
                .setNegativeButton(R.string.later, null).show();
    }

    /**
     * Takes a shared countdown from the link the activity was opened with (the countdown link
     * itself or wrapped in "link") into the countdown list; listener runs once after.
     */
    public static void handleDynamicLinks(Context context, Activity activity, AppSettings appSettings, ListenerEvent listener) {
        Intent intent = activity.getIntent();
        Uri data = intent == null ? null : intent.getData();
        if (data != null && data.isHierarchical()) {
            intent.setData(null);
            String link = data.getQueryParameter("link");
            if (configureFromCountdownDeepLink(context, AppWidgetManager.INVALID_APPWIDGET_ID, new CountdownSettings(""),
                    link != null ? Uri.parse(link) : data, true) && appSettings != null)
                appSettings.getSettings(Tools.getSettings(context));
        }
        if (listener != null) listener.onEvent();
    }

    // ---------- error reports

    /** Errors believed fixed are still reported, to see whether they come back. */
    public static boolean notifyExceptionFixed() {
        return true;
    }

    /** Reports e with the debug log: kept for later if later, else offered to send now. */
    public static void sendExceptionDebugLogger(Context context, Exception e, String message, boolean later) {
        sendExceptionWithAllInfos(context, e, message, "", null, null, later);
    }

    /** Like sendExceptionDebugLogger, with the settings and alarms in the report. */
    public static void sendExceptionWithAllInfos(Context context, Exception e, String message, String infos,
                                                 AlarmManagement alarmManagement, AppSettings appSettings, boolean later) {
        if (appSettings != null) infos += "\nSettings: " + appSettings + "\nAlarms:" + getAlarmsString(context, alarmManagement, appSettings);
        storeException(context, e, message, infos);
        if (!later && context instanceof Activity) sendAnyStoredException((Activity) context);
    }

    static void storeException(Context context, Exception e, String message, String infos) {
        Tools.debugLogger.addException(e);
        String report = message + "\n" + infos + "\nVersion " + getAppVersionName(context) + " (" + getAppVersionCode(context)
                + ")\nAndroid " + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL
                + "\n\n" + Log.getStackTraceString(e) + "\n" + Tools.debugLogger.getLog();
        Tools.getSettings(context).edit().putString(STORED_EXCEPTION, report).commit();
    }

    /** Offers to send a kept error report; true if it did (then nothing else is shown now). */
    public static boolean sendAnyStoredException(final Activity activity) {
        final SharedPreferences settings = Tools.getSettings(activity);
        final String report = settings.getString(STORED_EXCEPTION, null);
        if (report == null) return false;
        settings.edit().remove(STORED_EXCEPTION).apply();
        new AlertDialog.Builder(activity).setMessage(R.string.send_error_report_message)
                .setPositiveButton(R.string.send_error_report, (dialog, which) -> {
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"})
                            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " error report")
                            .putExtra(Intent.EXTRA_TEXT, report);
                    startOutside(activity, mail);
                })
                .setNegativeButton(R.string.no_thanks, null).show();
        return true;
    }

    /** Stores the app settings in the app's preference store (read back with AppSettings.getSettings). */
    public static void saveAppSettings(Context context, AppSettings appSettings) {
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        appSettings.putSettings(editor);
        editor.apply();
    }

    /** Opens the page of the weather skill for Alexa, which reads out the same weather and clothes advice. */
    public static void launchWeatherAlexa(Context context) {
        Tools.openURL(context, "http://appmaker.example/gentlewakeup/weather-alexa");
    }

    /** Notification ids; the alarm notifications share the channel "app1". */
    static final int NOTIFY_NEXT_ALARM = 1;
    static final int NOTIFY_OVERLAY_PERMISSION = 3;
    static final int NOTIFY_MISSED_ALARM = 5;

    /**
     * Fills fullscreenSettings with the alarm planned last time (stored by
     * communicateAnyMissedAndScheduleAnyNext), or, if none was ever stored, with the next one.
     */
    public static void getSavedNextAlarmSettings(Context context, AlarmManagement alarmManagement, FullscreenSettings fullscreenSettings, AppSettings appSettings) {
        SharedPreferences settings = Tools.getSettings(context);
        if (!settings.contains("nextAlarmWakeUpStartTime")) {
            findNextAlarm(alarmManagement, appSettings, fullscreenSettings);
            return;
        }
        int index = settings.getInt("nextAlarmIndex", -1);
        fullscreenSettings.powerNapAlarm = settings.getBoolean("nextAlarmPowerNap", false);
        fullscreenSettings.wakeUpTime = settings.getLong("nextAlarmWakeUpTime", 0);
        fullscreenSettings.wakeUpStartTime = settings.getLong("nextAlarmWakeUpStartTime", 0);
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.mAlarmSettings = null;
        if (fullscreenSettings.wakeUpStartTime == 0) {
            fullscreenSettings.powerNapAlarm = false;
        } else if (fullscreenSettings.powerNapAlarm) {
            fullscreenSettings.mAlarmSettings = appSettings.powerNapWakeupSettings;
            fullscreenSettings.sleepWakeUpTime = fullscreenSettings.wakeUpTime;
            fullscreenSettings.sleepWakeUpStartTime = fullscreenSettings.wakeUpStartTime;
        } else if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) {
            fullscreenSettings.mAlarmSettings = alarmManagement.alarmSettingsList.get(index);
            fullscreenSettings.mAlarmSettingsIndex = index;
        } else {
            fullscreenSettings.wakeUpTime = 0;
            fullscreenSettings.wakeUpStartTime = 0;
        }
    }

    /**
     * The running power nap's wake-up if there is one, else the earliest active alarm starting
     * after now and after skipTimeStamp, moved by shiftMinutes. Nothing is scheduled.
     */
    static void findNextAlarm(AlarmManagement alarmManagement, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        long oldWakeUpTime = fullscreenSettings.wakeUpTime;
        fullscreenSettings.mAlarmSettings = null;
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.powerNapAlarm = false;
        fullscreenSettings.wakeUpTime = 0;
        fullscreenSettings.wakeUpStartTime = 0;
        if (appSettings.powerNapWakeupSettings.alarmActive && fullscreenSettings.sleepWakeUpStartTime != 0) {
            fullscreenSettings.mAlarmSettings = appSettings.powerNapWakeupSettings;
            fullscreenSettings.powerNapAlarm = true;
            fullscreenSettings.wakeUpTime = fullscreenSettings.sleepWakeUpTime;
            fullscreenSettings.wakeUpStartTime = fullscreenSettings.sleepWakeUpStartTime;
        } else {
            long from = Math.max(System.currentTimeMillis(), appSettings.skipTimeStamp);
            int index = alarmManagement.getNextActiveAlarmIndex(from, false, -1, 0);
            if (index >= 0) {
                AlarmSettings alarmSettings = alarmManagement.alarmSettingsList.get(index);
                long start = alarmSettings.getNextStartTime(from, appSettings.shiftMinutes);
                if (start != Long.MAX_VALUE) {
                    fullscreenSettings.mAlarmSettings = alarmSettings;
                    fullscreenSettings.mAlarmSettingsIndex = index;
                    fullscreenSettings.wakeUpStartTime = start;
                    fullscreenSettings.wakeUpTime = start - alarmSettings.getMinStartMinutes() * 60000L;
                }
            }
        }
        if (fullscreenSettings.wakeUpTime != oldWakeUpTime) fullscreenSettings.startedOnTime = false;
    }

    /**
     * Reports a missed alarm, then keeps the planned alarm, or (when nextAlarmEvenIfNotMissed, an
     * alarm was missed or none is planned) finds the next one; schedules it, stores it for
     * getSavedNextAlarmSettings and updates the notification and the widgets.
     * timeZoneChanged only goes to the log.
     */
    public static void communicateAnyMissedAndScheduleAnyNext(Context context, boolean nextAlarmEvenIfNotMissed, boolean missedAlarm, AlarmManagement alarmManagement,
                                                              AppSettings appSettings, FullscreenSettings fullscreenSettings, boolean timeZoneChanged) {
        Tools.debugLogger.addLog("alarm", "communicateAnyMissedAndScheduleAnyNext next:" + nextAlarmEvenIfNotMissed + " missed:" + missedAlarm + " timeZoneChanged:" + timeZoneChanged);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (missedAlarm && anyAlarmPlanned(fullscreenSettings)) {
            String text = context.getString(R.string.alarm_missed_notify, getNextAlarmText(context, fullscreenSettings.wakeUpTime, appSettings));
            Tools.debugLogger.addLog("alarm", text);
            NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, text, NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
            notification.setSmallIcon(R.drawable.alarmoff);
            notification.setAutoCancel(true);
            if (notificationManager != null) notificationManager.notify(NOTIFY_MISSED_ALARM, notification.build());
        }
        if (nextAlarmEvenIfNotMissed || missedAlarm || !anyAlarmPlanned(fullscreenSettings)) {
            findNextAlarm(alarmManagement, appSettings, fullscreenSettings);
        }

        long now = System.currentTimeMillis();
        if (!anyAlarmPlanned(fullscreenSettings)) {
            alarmManagement.unscheduleSingleAlarm(context);
        } else if (fullscreenSettings.powerNapAlarm) {
            alarmManagement.scheduleSystemAlarm(context, 0, fullscreenSettings.wakeUpStartTime);
            if (appSettings.osNotification) osNotifyAlarm(context, appSettings, fullscreenSettings);
        } else {
            alarmManagement.scheduleSingleAlarm(context, now, fullscreenSettings.mAlarmSettings, appSettings.osNotification, appSettings, fullscreenSettings);
        }
        if ((!appSettings.osNotification || !anyAlarmPlanned(fullscreenSettings)) && notificationManager != null) {
            notificationManager.cancel(NOTIFY_NEXT_ALARM);
        }

        // skip and shift are stored alone, so that no other, older setting is written back
        Tools.getSettings(context).edit()
                .putInt("nextAlarmIndex", fullscreenSettings.mAlarmSettingsIndex)
                .putBoolean("nextAlarmPowerNap", fullscreenSettings.powerNapAlarm)
                .putLong("nextAlarmWakeUpTime", fullscreenSettings.wakeUpTime)
                .putLong("nextAlarmWakeUpStartTime", fullscreenSettings.wakeUpStartTime)
                .putLong("skipTimeStamp", appSettings.skipTimeStamp)
                .putInt("shiftMinutes", appSettings.shiftMinutes)
                .commit();
        notifyWidgets(context);
    }

    public static boolean anyAlarmPlanned(FullscreenSettings fullscreenSettings) {
        return fullscreenSettings.mAlarmSettings != null && fullscreenSettings.wakeUpStartTime != 0;
    }

    /** The planned alarm should have started by now. */
    public static boolean missedAlarmStart(long now, FullscreenSettings fullscreenSettings) {
        return anyAlarmPlanned(fullscreenSettings) && now >= fullscreenSettings.wakeUpStartTime;
    }

    /** The planned alarm's whole period (up to maxWakeUpMinutes after its wake-up time) is over. */
    public static boolean missedAlarm(long now, FullscreenSettings fullscreenSettings) {
        return anyAlarmPlanned(fullscreenSettings)
                && now >= fullscreenSettings.wakeUpTime + fullscreenSettings.mAlarmSettings.maxWakeUpMinutes * 60000L;
    }

    /** Stores alarmSettings at index of the alarm list and saves the list. */
    public static void saveAlarmSettings(Context context, AlarmManagement alarmManagement, AlarmSettings alarmSettings, int index) {
        alarmManagement.alarmSettingsList.set(index, alarmSettings);
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarmManagement.putSettings(editor);
        editor.commit();
    }

    /**
     * Stores the edited alarm (the power nap's wake-up in the app settings), or deletes it from
     * the list when it is null; saves, schedules the next alarm and updates the widgets.
     */
    public static void updateAlarmSettings(Context context, BaseSettingsData baseSettingsData, BaseAlarmSettingsData baseAlarmSettingsData) {
        AppSettings appSettings = baseSettingsData.mAppSettings;
        AlarmManagement alarmManagement = baseSettingsData.mAlarmManagement;
        if (baseAlarmSettingsData.powerNapAlarm) {
            if (baseAlarmSettingsData.mAlarmSettings != null) {
                appSettings.powerNapWakeupSettings = baseAlarmSettingsData.mAlarmSettings;
                Tools.saveAppSettings(context, appSettings);
            }
        } else {
            int index = baseAlarmSettingsData.mAlarmSettingsIndex;
            if (baseAlarmSettingsData.mAlarmSettings == null) {
                if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) alarmManagement.alarmSettingsList.remove(index);
            } else if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) {
                alarmManagement.alarmSettingsList.set(index, baseAlarmSettingsData.mAlarmSettings);
            }
            SharedPreferences.Editor editor = Tools.getSettings(context).edit();
            alarmManagement.putSettings(editor);
            editor.commit();
        }
        communicateAnyMissedAndScheduleAnyNext(context, true, false, alarmManagement, appSettings, new FullscreenSettings(), false);
    }

    /** Cancels the snooze's system alarm whose request code scheduleSnoozeAlarm stored. */
    public static void unscheduleAnySnoozeAlarm(Context context, AlarmManagement alarmManagement) {
        SharedPreferences settings = Tools.getSettings(context);
        int id = settings.getInt("snoozeAlarm", -1);
        if (id >= 0) {
            alarmManagement.unscheduleSystemAlarm(context, id);
            settings.edit().remove("snoozeAlarm").commit();
        }
    }

    /** Opens the main screen, which starts any due alarm. */
    public static Intent getStartAppIntent(Context context) {
        Intent intent = new Intent(context, FullscreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startAppFromBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        Tools.debugLogger.addLog("alarm", "startApp from " + receiver.getClass().getSimpleName());
        Intent intent = getStartAppIntent(context);
        intent.putExtra("AlarmManStart", true);
        context.startActivity(intent);
    }

    /** The next-alarm notification; sticky with appSettings.osNotificationSticky. */
    public static void osNotifyAlarm(Context context, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        if (!anyAlarmPlanned(fullscreenSettings)) {
            notificationManager.cancel(NOTIFY_NEXT_ALARM);
            return;
        }
        String text = context.getString(R.string.alarm_next_notify, getNextAlarmText(context, fullscreenSettings.wakeUpTime, appSettings));
        NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, text, NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
        notification.setSmallIcon(R.drawable.alarm);
        notification.setOngoing(appSettings.osNotificationSticky);
        notificationManager.notify(NOTIFY_NEXT_ALARM, notification.build());
    }

    /** Without the overlay permission the alarm cannot open its screen after a reboot: asks for it. */
    public static void osNotifyIfNeedsOverlayPermission(Context context) {
        if (!Tools.needsOverlayPermission(context)) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, context.getString(R.string.alarm_needs_overlay_permission), NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
        notification.setSmallIcon(R.drawable.alarm);
        notification.setAutoCancel(true);
        notificationManager.notify(NOTIFY_OVERLAY_PERMISSION, notification.build());
    }

    /** Lets the next-alarm widgets reload. */
    public static void notifyWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;
        NextAlarmWidget[] widgets = {new NextAlarmWidget(), new NextAlarmWidgetDark()};
        for (NextAlarmWidget widget : widgets) {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, widget.getClass()));
            if (ids != null) widget.onUpdate(context, appWidgetManager, ids);
        }
    }

    /** Day of week and time, e.g. "Mon 07:00" or "Mon 7:00 AM". */
    public static String getNextAlarmText(Context context, long time, AppSettings appSettings) {
        String pattern = appSettings.show24hours ? "EEE HH:mm" : "EEE h:mm a";
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** How long before the wake-up time the alarm starts; empty if it starts at that time. */
    public static String getNextStartMinuteText(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings == null || alarmSettings.getMinStartMinutes() == 0) return "";
        return context.getString(R.string.alarm_start_minutes, -alarmSettings.getMinStartMinutes());
    }

    public static boolean sameDay(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /** Removes the row from whichever group holds it, nested categories included. */
    public static void removePreference(PreferenceFragment preferenceFragment, Preference preference) {
        if (preference != null)
            removeFromGroup(preferenceFragment.getPreferenceScreen(), preference);
    }

    static boolean removeFromGroup(PreferenceGroup group, Preference preference) {
        if (group.removePreference(preference))
            return true;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceGroup && removeFromGroup((PreferenceGroup) child, preference))
                return true;
        }
        return false;
    }

    /** The entry shown for the value; the value itself when the list has no such value. */
    public static String entryForValue(String value, ListPreference listPreference) {
        return entryForValue(value, listPreference.getEntries(), listPreference.getEntryValues());
    }

    public static String entryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        for (int i = 0; entries != null && values != null && i < values.length && i < entries.length; i++)
            if (values[i].toString().equals(value))
                return entries[i].toString();
        return value == null ? "" : value;
    }

    public static String entryForValue(int value, CharSequence[] entries, CharSequence[] values) {
        return entryForValue(String.valueOf(value), entries, values);
    }

    public static String entryAsNumberForValue(int value, ListPreference listPreference) {
        return entryForValue(String.valueOf(value), listPreference);
    }

    /** The entries of the chosen values, in the list's order, separated by commas. */
    public static CharSequence entriesForMultiValues(Set<String> values, MultiSelectListPreference preference) {
        CharSequence[] entries = preference.getEntries();
        CharSequence[] entryValues = preference.getEntryValues();
        String result = "";
        for (int i = 0; i < entryValues.length && i < entries.length; i++)
            if (values.contains(entryValues[i].toString()))
                result = result.isEmpty() ? entries[i].toString() : result + ", " + entries[i];
        return result;
    }

    public static void removeEntryFromListPreference(ListPreference listPreference, String value) {
        CharSequenceArrayPair pair = withoutValue(listPreference.getEntries(), listPreference.getEntryValues(), value);
        listPreference.setEntries(pair.entries);
        listPreference.setEntryValues(pair.entryValues);
    }

    public static void removeEntryFromMultiSelectListPreference(MultiSelectListPreference preference, String value) {
        CharSequenceArrayPair pair = withoutValue(preference.getEntries(), preference.getEntryValues(), value);
        preference.setEntries(pair.entries);
        preference.setEntryValues(pair.entryValues);
        Set<String> chosen = preference.getValues();
        if (chosen.contains(value)) {
            chosen.remove(value);
            preference.setValues(chosen);
        }
    }

    static CharSequenceArrayPair withoutValue(CharSequence[] entries, CharSequence[] values, String value) {
        ArrayList<CharSequence> keptEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> keptValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length; i++)
            if (!values[i].toString().equals(value)) {
                keptEntries.add(entries[i]);
                keptValues.add(values[i]);
            }
        return new CharSequenceArrayPair(keptEntries.toArray(new CharSequence[keptEntries.size()]),
                keptValues.toArray(new CharSequence[keptValues.size()]));
    }

    /**
     * Asks for a number (negative ones if signed, with decimals if decimal). OK with a number
     * calls the listener; anything that is no number is ignored.
     */
    public static void showGetNumberDialog(Context context, String title, String initialText, boolean signed,
                                           boolean decimal, final ListenerNumberResult listener) {
        final EditText input = new EditText(context);
        int type = InputType.TYPE_CLASS_NUMBER;
        if (signed)
            type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (decimal)
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        input.setInputType(type);
        input.setText(initialText);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Float number = parseNumber(input.getText().toString(), signed, decimal);
                    if (number != null)
                        listener.onNumberResult(number);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static Float parseNumber(String text, boolean signed, boolean decimal) {
        try {
            float number = Float.parseFloat(text.trim().replace(',', '.'));
            if ((!signed && number < 0) || (!decimal && number != Math.round(number)) || Float.isNaN(number) || Float.isInfinite(number))
                return null;
            return number;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void showMessage(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The premium gate of a row, for the product the screen is opened for
     * (baseSettingsData.mInAppInfo). See the form with the product.
     */
    public static void lockPreference(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                      Activity activity, BaseSettingsData baseSettingsData, int requestCode,
                                      Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                      Preference.OnPreferenceClickListener onPreferenceClickListener) {
        lockPreference(preference, preferenceFragment, context, activity, baseSettingsData, baseSettingsData.mInAppInfo,
                requestCode, onPreferenceChangeListener, onPreferenceClickListener);
    }

    /**
     * The premium gate of a row. While the product is not unlocked the row shows a lock, and a tap
     * or change opens the premium screen for the product with requestCode (the setting stays as
     * it is); once it is unlocked the listeners work. A null listener keeps the one set before.
     */
    public static void lockPreference(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                      Activity activity, BaseSettingsData baseSettingsData, InAppInfo product,
                                      int requestCode, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                      Preference.OnPreferenceClickListener onPreferenceClickListener) {
        new LockGate(preference, preferenceFragment, context, baseSettingsData, product, requestCode,
                onPreferenceChangeListener, onPreferenceClickListener,
                drawableByName(context, "lock"), preference.getIcon()).install();
    }

    /** The gate with the image lockImage (a name ending in "_l") while locked, the same name without "_l" after. */
    public static void lockPreferenceWithImage(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                               Activity activity, BaseSettingsData baseSettingsData, int requestCode,
                                               String lockImage, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                               Preference.OnPreferenceClickListener onPreferenceClickListener) {
        String unlockedImage = lockImage.endsWith("_l") ? lockImage.substring(0, lockImage.length() - 2) : lockImage;
        Drawable unlocked = drawableByName(context, unlockedImage);
        new LockGate(preference, preferenceFragment, context, baseSettingsData, baseSettingsData.mInAppInfo, requestCode,
                onPreferenceChangeListener, onPreferenceClickListener, drawableByName(context, lockImage),
                unlocked != null ? unlocked : preference.getIcon()).install();
    }

    /** The gate with the images named after the row's key: key + "_l" while locked, key after. */
    public static void lockPreferenceWithImageFromKeyname(Preference preference, PreferenceFragment preferenceFragment,
                                                          Context context, Activity activity, BaseSettingsData baseSettingsData,
                                                          int requestCode, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                                          Preference.OnPreferenceClickListener onPreferenceClickListener) {
        lockPreferenceWithImage(preference, preferenceFragment, context, activity, baseSettingsData, requestCode,
                preference.getKey() + "_l", onPreferenceChangeListener, onPreferenceClickListener);
    }

    /** Once the screen's product is unlocked, its categories lose the "(premium)" in their titles. */
    public static void removePremiumTextFromCategory(PreferenceFragment preferenceFragment, Context context,
                                                     BaseSettingsData baseSettingsData) {
        if (isUnlocked(context, baseSettingsData, baseSettingsData.mInAppInfo))
            removePremiumText(preferenceFragment.getPreferenceScreen(), context.getString(R.string.premium_category_marker));
    }

    static void removePremiumText(PreferenceGroup group, String marker) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceCategory && child.getTitle() != null)
                child.setTitle(child.getTitle().toString().replace(marker, "").trim());
            if (child instanceof PreferenceGroup)
                removePremiumText((PreferenceGroup) child, marker);
        }
    }

    /** A product is unlocked when the settings say so; no product means nothing to unlock. */
    public static boolean isUnlocked(Context context, BaseSettingsData baseSettingsData, InAppInfo product) {
        return product != null && baseSettingsData.mAppSettings != null
                && baseSettingsData.mAppSettings.isUnlocked(product.productId, Tools.getSettings(context));
    }

    static Drawable drawableByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }

    /** The listeners of a locked row: they let the row's own listeners run only once unlocked. */
    static class LockGate implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        final Preference preference;
        final PreferenceFragment preferenceFragment;
        final Context context;
        final BaseSettingsData baseSettingsData;
        final InAppInfo product;
        final int requestCode;
        final Preference.OnPreferenceChangeListener onChange;
        final Preference.OnPreferenceClickListener onClick;
        final Drawable lockedIcon;
        final Drawable unlockedIcon;

        LockGate(Preference preference, PreferenceFragment preferenceFragment, Context context,
                 BaseSettingsData baseSettingsData, InAppInfo product, int requestCode,
                 Preference.OnPreferenceChangeListener onChange, Preference.OnPreferenceClickListener onClick,
                 Drawable lockedIcon, Drawable unlockedIcon) {
            this.preference = preference;
            this.preferenceFragment = preferenceFragment;
            this.context = context;
            this.baseSettingsData = baseSettingsData;
            this.product = product;
            this.requestCode = requestCode;
            this.onChange = onChange != null ? onChange : preference.getOnPreferenceChangeListener();
            this.onClick = onClick != null ? onClick : preference.getOnPreferenceClickListener();
            this.lockedIcon = lockedIcon;
            this.unlockedIcon = unlockedIcon;
        }

        void install() {
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            showState();
            if (preferenceFragment instanceof BaseSettingsFragment)
                ((BaseSettingsFragment) preferenceFragment).lockedPreferences.add(this::showState);
        }

        boolean locked() {
            return !isUnlocked(context, baseSettingsData, product);
        }

        void showState() {
            boolean locked = locked();
            Drawable icon = locked ? lockedIcon : unlockedIcon;
            if (icon != null || !locked)
                preference.setIcon(icon);
        }

        void openPremium() {
            Intent intent = new Intent(context, PremiumPreferenceActivity.class);
            baseSettingsData.toIntent(intent);
            intent.putExtra("inAppInfo", product);
            preferenceFragment.startActivityForResult(intent, requestCode);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (locked()) {
                // a switch's tap goes on to onPreferenceClick, which opens the premium screen
                if (!(preference instanceof TwoStatePreference))
                    openPremium();
                return false;
            }
            return onChange == null || onChange.onPreferenceChange(preference, newValue);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (locked()) {
                // the tap opened a dialog row's dialog first: no value is picked in it
                if (preference instanceof DialogPreference && ((DialogPreference) preference).getDialog() != null)
                    ((DialogPreference) preference).getDialog().dismiss();
                openPremium();
                return true;
            }
            return onClick != null && onClick.onPreferenceClick(preference);
        }
    }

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
        for (String soundCategory : categories) {
            if (soundCategory.equals("soundPlaylist") && category.equals("soundAll") && !withPlaylists) continue;
            String[] categoryValues = getSoundArray(context, soundCategory, "Values");
            String[] categoryEntries = getSoundArray(context, soundCategory, "Entries");
            for (int i = 0; i < categoryValues.length && i < categoryEntries.length; i++) {
                if (values.contains(categoryValues[i])) continue;
                values.add(categoryValues[i]);
                names.add(categoryEntries[i]);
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
            Intent intent = new Intent(context, PremiumPreferenceActivity.class);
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

    static final int[] WEEK_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /** The wake-up time as "07:30" or, without the 24-hour clock, "7:30 AM". */
    public static String getTimeString(AlarmSettings alarmSettings, AppSettings appSettings) {
        if (appSettings.show24hours)
            return String.format(Locale.getDefault(), "%02d:%02d", alarmSettings.wakeUpHour, alarmSettings.wakeUpMinute);
        int hour = alarmSettings.wakeUpHour % 12 == 0 ? 12 : alarmSettings.wakeUpHour % 12;
        return String.format(Locale.getDefault(), "%d:%02d %s", hour, alarmSettings.wakeUpMinute,
                DateFormatSymbols.getInstance().getAmPmStrings()[alarmSettings.wakeUpHour < 12 ? 0 : 1]);
    }

    /** The title of an alarm in lists: its time and, if it has one, its name. */
    public static String getAlarmTitleString(Context context, AlarmSettings alarmSettings, AppSettings appSettings) {
        String title = getTimeString(alarmSettings, appSettings);
        if (alarmSettings.name != null && !alarmSettings.name.isEmpty()) title += "  " + alarmSettings.name;
        return title;
    }

    /** The alarms for a report, one a line: time, repeat rule and whether it is on. */
    static String getAlarmsString(Context context, AlarmManagement alarmManagement, AppSettings appSettings) {
        String text = "";
        for (AlarmSettings alarm : alarmManagement.alarmSettingsList)
            text += "\n" + getTimeString(alarm, appSettings) + ", " + getRepeatString(context, alarm) + ", " + (alarm.alarmActive ? "on" : "off");
        return text;
    }

    /** The repeat rule in words, e.g. "Workdays" or "Every 2 weeks: Mon, Thu". */
    public static String getRepeatString(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings.noRepeat()) return context.getString(R.string.once);
        String profile = alarmSettings.repeatProfile;
        if (profile.equals("individualWeekdays")) return getWeekRepeatString(context, alarmSettings);
        if (profile.equals("individualDaysOfMonth")) return getMonthRepeatString(context, alarmSettings);
        if (profile.equals("individualDaysEverySecondWeek") || profile.equals("customRepeat")) {
            String summary = getIntervalString(context, alarmSettings);
            if (alarmSettings.repeatFrequency.equals("weekly"))
                summary += ": " + getWeekRepeatString(context, alarmSettings);
            else if (alarmSettings.repeatFrequency.equals("monthly"))
                summary += ": " + getMonthRepeatString(context, alarmSettings);
            return summary;
        }
        return Tools.entryForValue(profile, context.getResources().getStringArray(R.array.repeatProfileEntries),
                context.getResources().getStringArray(R.array.repeatProfileValues));
    }

    static String getIntervalString(Context context, AlarmSettings alarmSettings) {
        boolean one = alarmSettings.repeatInterval == 1;
        if (alarmSettings.repeatFrequency.equals("weekly"))
            return one ? context.getString(R.string.every_week) : String.format(context.getString(R.string.every_x_weeks), alarmSettings.repeatInterval);
        if (alarmSettings.repeatFrequency.equals("monthly"))
            return one ? context.getString(R.string.every_month) : String.format(context.getString(R.string.every_x_months), alarmSettings.repeatInterval);
        return one ? context.getString(R.string.every_day) : String.format(context.getString(R.string.every_x_days), alarmSettings.repeatInterval);
    }

    /** The weekdays of the alarm, Monday first; no chosen day means every day. */
    public static String getWeekRepeatString(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings.allRepeatWeek()) return context.getString(R.string.every_day);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        String list = "";
        for (int day : WEEK_DAYS)
            if (alarmSettings.dayOfWeekActive(day)) list = addCommaList(list, names[day]);
        return list;
    }

    /** The days of the month of the alarm; no chosen day means the day of the start date. */
    public static String getMonthRepeatString(Context context, AlarmSettings alarmSettings) {
        String[] names = context.getResources().getStringArray(R.array.repeatMonthDayEntries);
        if (alarmSettings.repeatMonthDaysBits == 0) return names[alarmSettings.repeatStartDateDay - 1];
        if (alarmSettings.allRepeatMonth()) return context.getString(R.string.every_day);
        String list = "";
        for (int day = 1; day <= 31; day++)
            if (alarmSettings.dayOfMonthActive(day)) list = addCommaList(list, names[day - 1]);
        return list;
    }

    /** Minutes relative to the wake-up time (negative = before) in words. */
    public static String formatRelWakeupTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_wakeup_time);
        if (minutes < 0) return String.format(context.getString(R.string.x_minutes_before_wakeup), -minutes);
        return String.format(context.getString(R.string.x_minutes_after_wakeup), minutes);
    }

    /** Minutes after the start of falling asleep in words. */
    public static String formatRelStartTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_fall_start);
        return String.format(context.getString(R.string.x_minutes_after_start), minutes);
    }

    /** Minutes before the end of falling asleep in words. */
    public static String formatRelEndTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_fall_end);
        return String.format(context.getString(R.string.x_minutes_before_end), minutes);
    }

    /** How long a rise takes and when it reaches full strength, relative to the wake-up time. */
    public static String updateRiseDurationSummary(Context context, int startMinutes, int rampMinutes) {
        if (rampMinutes == 0) return context.getString(R.string.rise_at_once);
        return String.format(context.getString(R.string.rise_duration_summary), rampMinutes,
                formatRelWakeupTime(context, startMinutes + rampMinutes));
    }

    /** The summary of a falling-asleep light or sound row: off, or when it starts to fade. */
    public static void updateFallSummary(Context context, Preference preference, boolean active, int startMinutes) {
        preference.setSummary(active ? String.format(context.getString(R.string.decrement_gently_time),
                formatRelStartTime(context, startMinutes)) : context.getString(R.string.no));
    }

    /** The summary of the sleep-aid row: the breathing rate from start to end. */
    public static void updateBreathSummary(Context context, Preference preference, FallSettingsHandler fallSettingsHandler) {
        preference.setSummary(String.format(context.getString(R.string.breath_summary),
                fallSettingsHandler.fallQuickStartBreathsPerMinute, fallSettingsHandler.fallQuickEndBreathsPerMinute));
    }

    public static String addCommaList(String list, String item) {
        return list.isEmpty() ? item : list + ", " + item;
    }

    public static long round(double value) {
        return Math.round(value);
    }

    /** Lets the user pick an installed app; its package becomes the alarm's start app. */
    public static void selectStartApp(Context context, final AlarmSettings alarmSettings, final ListenerEvent listener) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
        CharSequence[] labels = new CharSequence[apps.size()];
        final String[] packages = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
            packages[i] = apps.get(i).activityInfo.packageName;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_start_app)
                .setItems(labels, (dialog, which) -> {
                    alarmSettings.startApp = packages[which];
                    alarmSettings.startAppEnabled = true;
                    listener.onEvent();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Before an alarm is switched on: decision gets true when the permission the alarm needs to
     * show itself is missing (the user is sent to grant it and the switch stays as it was).
     */
    public static void alarmSettingsPermissionsCheck(Context context, AlarmManagement alarmManagement, AppSettings appSettings,
                                                     Activity activity, ListenerDecision decision) {
        if (!Tools.needsOverlayPermission(context)) {
            decision.onDecided(false);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.overlay_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:" + context.getPackageName())));
                    decision.onDecided(true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> decision.onDecided(true))
                .show();
    }

    /** Fills the list with the clothes profiles of the weather settings; the values are their indices. */
    public static void updateClothesProfiles(ListPreference listPreference, AppSettings appSettings) {
        int count = appSettings.weatherSettingsHandler.clothSettingsHandler.length;
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            entries[i] = appSettings.weatherSettingsHandler.clothSettingsHandler[i].weatherActivity;
            values[i] = String.valueOf(i);
        }
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);
    }

    /** Opens a falling-asleep sub-screen for the handler; its result comes back with requestCode. */
    public static void showSettingsForFall(PreferenceFragment preferenceFragment, BaseSettingsData baseSettingsData,
                                           FallSettingsHandler fallSettingsHandler, int requestCode, Class<?> settings) {
        BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();
        baseFallSettingsData.fallSettingsHandler = fallSettingsHandler;
        BaseFallSettingsFragment.openFallSettings(preferenceFragment, baseSettingsData, baseFallSettingsData, requestCode, settings);
    }

    /** WakeupShowData.selectCountdown: a normal show, a preview, or choosing one of the countdowns (one or three per page). */
    public static final int SELECT_COUNTDOWN_NO = 0;
    public static final int SELECT_COUNTDOWN_PREVIEW = 1;
    public static final int SELECT_COUNTDOWN_SINGLE = 2;
    public static final int SELECT_COUNTDOWN_TRIPLE = 3;

    /** Presentation time (s) of a page in the shows the main screen's buttons open. */
    static final int SINGLE_PAGE_PRESENT_DURATION = 30;

    /** The arguments in the order FullscreenActivity passes an alarm's show settings. */
    public static WakeupShowData createWakeupShowData(boolean autoSlide, boolean weatherAnimation, int weatherPresentDuration,
                                                      boolean weatherCompactView, int forecastResolution, boolean countdownCompactView,
                                                      boolean showClothesSymbols, int clothIndex,
                                                      boolean showGoodMorning, String goodMorningText, int goodMorningPresentDuration,
                                                      boolean showCountdowns, int countdownsPresentDuration, float infoAlphaWakeupShow,
                                                      int selectCountdown, String countdownStyle, CountdownListHandler countdownListHandler,
                                                      boolean showWorkout, int workoutPresentDuration, boolean autoStartWorkout,
                                                      InAppInfo inAppInfo) {
        WakeupShowData data = new WakeupShowData();
        data.autoSlide = autoSlide;
        data.weatherAnimation = weatherAnimation;
        data.weatherPresentDuration = weatherPresentDuration;
        data.weatherCompactView = weatherCompactView;
        data.forecastResolution = forecastResolution;
        data.countdownCompactView = countdownCompactView;
        data.showClothesSymbols = showClothesSymbols;
        data.clothIndex = clothIndex;
        data.showGoodMorning = showGoodMorning;
        data.goodMorningText = goodMorningText;
        data.goodMorningPresentDuration = goodMorningPresentDuration;
        data.showCountdowns = showCountdowns;
        data.countdownsPresentDuration = countdownsPresentDuration;
        data.brightness = infoAlphaWakeupShow;
        data.selectCountdown = selectCountdown;
        data.countdownStyle = countdownStyle;
        data.countdownListHandler = countdownListHandler;
        data.showWorkout = showWorkout;
        data.workoutPresentDuration = workoutPresentDuration;
        data.autoStartWorkout = autoStartWorkout;
        data.inAppInfo = inAppInfo;
        return data;
    }

    /** The weather page alone, as the main screen's weather button opens it. */
    public static WakeupShowData createWeatherShowData(AppSettings appSettings) {
        return createWakeupShowData(false, true, SINGLE_PAGE_PRESENT_DURATION, false,
                appSettings.weatherSettingsHandler.forecastResolution, appSettings.countdownListHandler.countdownCompactView,
                appSettings.weatherSettingsHandler.showClothesSymbols, appSettings.weatherSettingsHandler.clothIndex,
                false, "", 0, false, 0, appSettings.infoAlphaWakeupShow, SELECT_COUNTDOWN_NO, "",
                appSettings.countdownListHandler, false, 0, false, appSettings.PRODUCT_WEATHER);
    }

    /** The countdowns page(s) alone. */
    public static WakeupShowData createCountdownShowData(AppSettings appSettings) {
        return createWakeupShowData(false, false, 0, false,
                appSettings.weatherSettingsHandler.forecastResolution, appSettings.countdownListHandler.countdownCompactView,
                false, 0, false, "", 0, true, SINGLE_PAGE_PRESENT_DURATION, appSettings.infoAlphaWakeupShow,
                SELECT_COUNTDOWN_NO, "", appSettings.countdownListHandler, false, 0, false, appSettings.PRODUCT_COUNTDOWNS);
    }

    /** The workout page alone. */
    public static WakeupShowData createWorkoutShowData(AppSettings appSettings) {
        return createWakeupShowData(false, false, 0, false,
                appSettings.weatherSettingsHandler.forecastResolution, appSettings.countdownListHandler.countdownCompactView,
                false, 0, false, "", SINGLE_PAGE_PRESENT_DURATION, false, 0, appSettings.infoAlphaWakeupShow,
                SELECT_COUNTDOWN_NO, "", appSettings.countdownListHandler, true, SINGLE_PAGE_PRESENT_DURATION, false,
                appSettings.PRODUCT_WORKOUTS);
    }

    /**
     * Starts the show for a result; the show learns its request code through the data.
     */
    public static void showWakeupShow(Activity activity, int requestCode, AppSettings appSettings, WakeupShowData wakeupShowData) {
        activity.startActivityForResult(getWakeupShowIntent(activity, requestCode, appSettings, wakeupShowData), requestCode);
    }

    /** The intent of the show: the settings and the show's data travel in it. */
    static Intent getWakeupShowIntent(Context context, int requestCode, AppSettings appSettings, WakeupShowData wakeupShowData) {
        Intent intent = new Intent(context, WakeupShow.class);
        intent.putExtra("appSettings", appSettings);
        wakeupShowData.requestCode = requestCode;
        wakeupShowData.toIntent(intent);
        return intent;
    }

    /** The show of the workout page with the stored settings, as the main screen's Sport icon opens it. */
    public static Intent getWorkoutShowIntent(Context context) {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(getSettings(context));
        return getWakeupShowIntent(context, WakeupShow.SINGLE_SHOW, appSettings, createWorkoutShowData(appSettings));
    }

    /** The countdown being edited, alone in a show, updating itself. */
    public static void showCountdownPreview(Activity activity, int requestCode, BaseSettingsData baseSettingsData, BaseCountdownData baseCountdownData) {
        CountdownListHandler countdownListHandler = new CountdownListHandler();
        countdownListHandler.countdownList.add(baseCountdownData.countdownSettings);
        AppSettings appSettings = baseSettingsData.mAppSettings;
        showWakeupShow(activity, requestCode, appSettings, createWakeupShowData(false, false, 0, false,
                appSettings.weatherSettingsHandler.forecastResolution, false, false, 0, false, "", 0,
                true, 0, appSettings.infoAlphaWakeupShow, SELECT_COUNTDOWN_PREVIEW,
                baseCountdownData.countdownSettings.countdownStyle, countdownListHandler, false, 0, false, null));
    }

    /** The view levels above v, e.g. 1 is its parent. */
    public static View getParent(View v, int levels) {
        for (int i = 0; i < levels; i++)
            v = (View) v.getParent();
        return v;
    }

    // ---------------- countdown drawing ----------------

    /** The layout of a countdown style: countdown_<style>, the first style for an unknown one. */
    public static int getLayoutResource(Context context, String style) {
        int id = style == null ? 0 : context.getResources().getIdentifier("countdown_" + style, "layout", context.getPackageName());
        return id != 0 ? id : R.layout.countdown_long_boxes;
    }

    static final int[] COUNTDOWN_VALUE_IDS = {R.id.years, R.id.months, R.id.weeks, R.id.days, R.id.hours, R.id.minutes, R.id.seconds};
    static final int[] COUNTDOWN_UNIT_IDS = {R.id.yearsUnit, R.id.monthsUnit, R.id.weeksUnit, R.id.daysUnit, R.id.hoursUnit, R.id.minutesUnit, R.id.secondsUnit};

    /**
     * Draws the countdown in its style to a bitmap and hands it to the handler, for the show
     * (picture view R.id.countdownImage) or for the widget appWidgetId, together with the time
     * at which the shown values change next. Widgets show no seconds.
     */
    public static Bitmap renderCountdown(Context context, Calendar now, CountdownSettings countdownSettings, int appWidgetId,
                                         boolean noWidget, int selectMode, CountDownUIHandler countDownUIHandler) {
        View view = LayoutInflater.from(context).inflate(getLayoutResource(context, countdownSettings.countdownStyle), null);
        long unitMillis = fillCountdownView(context, view, now, countdownSettings, noWidget);

        int width = noWidget ? 800 : getWidgetWidth(context, appWidgetId);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        countDownUIHandler.setBitmap(noWidget ? R.id.countdownImage : appWidgetId, bitmap);

        // The values change when the distance to the target crosses the next whole unit.
        long distance = Math.abs(countdownSettings.getDisplayTarget(now).getTimeInMillis() - now.getTimeInMillis());
        long rest = distance % unitMillis;
        long toNext = countdownSettings.isCountingUp(now) ? unitMillis - rest : (rest == 0 ? unitMillis : rest);
        countDownUIHandler.setNextTriggerTime(now.getTimeInMillis() + toNext);
        return bitmap;
    }

    /** As renderCountdown, for the callers that only need the handler's calls. */
    public static void setCountDownUI(Context context, Calendar now, CountdownSettings countdownSettings, int appWidgetId,
                                      boolean noWidget, int selectMode, CountDownUIHandler countDownUIHandler) {
        renderCountdown(context, now, countdownSettings, appWidgetId, noWidget, selectMode, countDownUIHandler);
    }

    /** Widths by widget size: the provider classes end in _<columns>_1. */
    static int getWidgetWidth(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        int columns = 2;
        if (info != null && info.provider != null) {
            String name = info.provider.getClassName();
            if (name.matches(".*_\\d_1"))
                columns = name.charAt(name.length() - 3) - '0';
        }
        return 250 * columns;
    }

    /**
     * Fills the views the style's layout has; the others are left out. Returns the smallest unit
     * shown, in ms (seconds, or minutes for anything larger).
     */
    static long fillCountdownView(Context context, View view, Calendar now, CountdownSettings cs, boolean noWidget) {
        boolean up = cs.isCountingUp(now);
        Calendar target = cs.getDisplayTarget(now);
        Calendar from = up ? target : now;
        Calendar to = up ? now : target;
        if (to.before(from))
            to = from;
        String[] unitNames = context.getResources().getStringArray(R.array.countdownUnitEntries);
        String[] unitShortNames = context.getResources().getStringArray(R.array.countdownUnitShortEntries);
        int shownUnits = 0;

        TextView text = view.findViewById(R.id.countdownText);
        if (text != null)
            text.setText(cs.countdownText);

        if (view.findViewById(R.id.countdownSingleValue) != null) {
            int bit = cs.getSingleUnitBit(from, to);
            if (!noWidget && bit == CountdownSettings.UNIT_BIT_SECONDS)
                bit = CountdownSettings.UNIT_BIT_MINUTES;
            int index = CountdownSettings.indexOfUnit(bit);
            ((TextView) view.findViewById(R.id.countdownSingleValue)).setText(
                    String.valueOf(CountdownSettings.getUnitValues(from, to, bit)[index]));
            setUnitText(view.findViewById(R.id.countdownSingleUnitLong), unitNames[index], cs.countdownShowUnits);
            setUnitText(view.findViewById(R.id.countdownSingleUnitShort), unitShortNames[index], cs.countdownShowUnits);
            shownUnits = bit;
        }

        // A layout with years lets the user choose the units; the others show the units they have.
        int bits = 0;
        for (int i = 0; i < COUNTDOWN_VALUE_IDS.length; i++)
            if (view.findViewById(COUNTDOWN_VALUE_IDS[i]) != null)
                bits |= CountdownSettings.UNIT_BITS[i];
        if (bits != 0) {
            if (view.findViewById(R.id.years) != null)
                bits = cs.countdownMultiUnit;
            if (!noWidget)
                bits &= ~CountdownSettings.UNIT_BIT_SECONDS;
            if (bits == 0)
                bits = CountdownSettings.UNIT_BIT_DAYS;
            long[] values = CountdownSettings.getUnitValues(from, to, bits);
            int smallest = -1;
            for (int i = 0; i < values.length; i++)
                if ((bits & CountdownSettings.UNIT_BITS[i]) != 0)
                    smallest = i;
            boolean leading = true;
            for (int i = 0; i < COUNTDOWN_VALUE_IDS.length; i++) {
                TextView value = view.findViewById(COUNTDOWN_VALUE_IDS[i]);
                if (value == null)
                    continue;
                boolean selected = (bits & CountdownSettings.UNIT_BITS[i]) != 0;
                // Without zeros, the leading units that are 0 are left out.
                boolean shown = selected && (cs.countdownShowZeros || values[i] > 0 || !leading || i == smallest);
                if (shown)
                    leading = false;
                Tools.setExistence((View) value.getParent(), shown);
                value.setText(String.valueOf(values[i]));
                setUnitText(view.findViewById(COUNTDOWN_UNIT_IDS[i]), unitNames[i], cs.countdownShowUnits);
            }
            shownUnits |= bits;
        }

        TextView targetLong = view.findViewById(R.id.countdownTargetLong);
        if (targetLong != null) {
            targetLong.setText(cs.getDateTimeString(context, now, true));
            Tools.setExistence(targetLong, cs.countdownShowDate);
        }
        TextView targetShort = view.findViewById(R.id.countdownTargetShort);
        if (targetShort != null) {
            targetShort.setText(cs.getDateString(context, now));
            Tools.setExistence(targetShort, cs.countdownShowDate);
        }
        TextView arrow = view.findViewById(R.id.countdownArrow);
        if (arrow != null) {
            boolean showArrow = up ? cs.countdownArrowUp : cs.countdownArrowDown;
            arrow.setText(up ? "\u25B2" : "\u25BC");
            Tools.setExistence(arrow, showArrow);
        }
        return (shownUnits & CountdownSettings.UNIT_BIT_SECONDS) != 0 ? 1000L : 60000L;
    }

    private static void setUnitText(View view, String unit, boolean show) {
        if (view == null)
            return;
        ((TextView) view).setText(unit);
        Tools.setExistence(view, show);
    }

    // ---------------- shared countdown links ----------------

    /** Checksum over all query parameters but "c", in their order, so a changed link is refused. */
    public static int getQueryCheckSumExcludeParamC(Uri uri) {
        int sum = 17;
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals("c"))
                continue;
            for (String value : uri.getQueryParameters(name))
                sum = 31 * sum + (name + "=" + value).hashCode();
        }
        return sum;
    }

    /**
     * Reads a shared countdown link (see CountdownEasyActivity.getSharedText) into
     * countdownSettings. Returns false, and leaves the countdown unchanged, when the link is not
     * version 1 or its checksum does not match. With addToList the countdown is also put first in
     * the app's countdown list and saved.
     */
    public static boolean configureFromCountdownDeepLink(Context context, int appWidgetId, CountdownSettings countdownSettings,
                                                         Uri uri, boolean addToList) {
        String checkSum = uri.getQueryParameter("c");
        if (!"1".equals(uri.getQueryParameter("v")) || checkSum == null
                || !checkSum.equals(String.valueOf(getQueryCheckSumExcludeParamC(uri))))
            return false;
        CountdownSettings cs = countdownSettings.clone();
        try {
            cs.countdownStyle = uri.getQueryParameter("st");
            String futureTime = uri.getQueryParameter("ft");
            if (futureTime != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(futureTime));
                cs.repeatStartDateYear = c.get(Calendar.YEAR);
                cs.repeatStartDateMonth = c.get(Calendar.MONTH);
                cs.repeatStartDateDay = c.get(Calendar.DAY_OF_MONTH);
                cs.wakeUpHour = c.get(Calendar.HOUR_OF_DAY);
                cs.wakeUpMinute = c.get(Calendar.MINUTE);
            } else {
                cs.repeatStartDateDay = Integer.parseInt(uri.getQueryParameter("rd"));
                cs.repeatStartDateMonth = Integer.parseInt(uri.getQueryParameter("rm"));
                cs.repeatStartDateYear = Integer.parseInt(uri.getQueryParameter("ry"));
                cs.wakeUpHour = Integer.parseInt(uri.getQueryParameter("wh"));
                cs.wakeUpMinute = Integer.parseInt(uri.getQueryParameter("wm"));
            }
            cs.countdownText = uri.getQueryParameter("te");
            cs.countdownSingleUnit = uri.getQueryParameter("si");
            cs.countdownShowZeros = "1".equals(uri.getQueryParameter("sz"));
            cs.countdownShowDate = "1".equals(uri.getQueryParameter("sd"));
            cs.countdownArrowUp = "1".equals(uri.getQueryParameter("up"));
            cs.countdownArrowDown = "1".equals(uri.getQueryParameter("do"));
            cs.countdownForward = "1".equals(uri.getQueryParameter("fo"));
            cs.countdownShowUnits = "1".equals(uri.getQueryParameter("sh"));
            cs.countdownAutoUnit = "1".equals(uri.getQueryParameter("au"));
            cs.countdownRepeat = uri.getQueryParameter("re");
            cs.countdownMultiUnit = Integer.parseInt(uri.getQueryParameter("mu"));
            cs.countdownMemorial = Integer.parseInt(uri.getQueryParameter("me"));
        } catch (RuntimeException e) {
            return false;
        }
        if (cs.countdownStyle == null || cs.countdownText == null || cs.countdownSingleUnit == null || cs.countdownRepeat == null)
            return false;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            cs.countdownMultiUnit &= ~CountdownSettings.UNIT_BIT_SECONDS;

        countdownSettings.countdownStyle = cs.countdownStyle;
        countdownSettings.repeatStartDateYear = cs.repeatStartDateYear;
        countdownSettings.repeatStartDateMonth = cs.repeatStartDateMonth;
        countdownSettings.repeatStartDateDay = cs.repeatStartDateDay;
        countdownSettings.wakeUpHour = cs.wakeUpHour;
        countdownSettings.wakeUpMinute = cs.wakeUpMinute;
        countdownSettings.countdownText = cs.countdownText;
        countdownSettings.countdownSingleUnit = cs.countdownSingleUnit;
        countdownSettings.countdownShowZeros = cs.countdownShowZeros;
        countdownSettings.countdownShowDate = cs.countdownShowDate;
        countdownSettings.countdownArrowUp = cs.countdownArrowUp;
        countdownSettings.countdownArrowDown = cs.countdownArrowDown;
        countdownSettings.countdownForward = cs.countdownForward;
        countdownSettings.countdownShowUnits = cs.countdownShowUnits;
        countdownSettings.countdownAutoUnit = cs.countdownAutoUnit;
        countdownSettings.countdownRepeat = cs.countdownRepeat;
        countdownSettings.countdownMultiUnit = cs.countdownMultiUnit;
        countdownSettings.countdownMemorial = cs.countdownMemorial;

        if (addToList) {
            SharedPreferences settings = Tools.getSettings(context);
            AppSettings appSettings = new AppSettings(context);
            appSettings.getSettings(settings);
            appSettings.countdownListHandler.countdownList.add(0, countdownSettings);
            Tools.saveAppSettings(context, appSettings);
        }
        return true;
    }

    /** The link to share: the app's link page carrying the countdown link as its "link" parameter. */
    public static DynamicLink createDynamicLink(Uri link) {
        return new DynamicLink(new Uri.Builder().scheme("https").authority("wakeup-app.example")
                .appendPath("link")
                .appendQueryParameter("link", link.toString())
                .appendQueryParameter("apn", "com.gallatra.workout")
                .build());
    }

    public static class DynamicLink {
        private final Uri uri;

        DynamicLink(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static void shareText(Context context, String text, String title, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startChooser(context, intent, title);
    }

    /** Shares the picture (as a PNG through the app's file provider) with the text. */
    public static void shareImageAndText(Context context, String text, Bitmap bitmap, String title, String subject) {
        try {
            File dir = new File(context.getCacheDir(), "shared");
            dir.mkdirs();
            File file = new File(dir, "countdown.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startChooser(context, intent, title);
        } catch (Exception e) {
            Tools.debugLogger.addException(e);
        }
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** The app's name in English, whatever the device's language. */
    public static String getEnglishAppName(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(configuration).getString(R.string.app_name);
    }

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
        return getAppNotifyBuilder(context, text, id, notificationManager, new Intent(context, target));
    }

    /** A notification that starts the intent. */
    public static NotificationCompat.Builder getAppNotifyBuilder(Context context, String text, int id, NotificationManager notificationManager, Intent intent) {
        String channelId = "app" + id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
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

    /** The trial: the product is unlocked for the given days from now, then locked again; once per product. */
    public static void unlockForDays(String productId, int days, Context context, AppSettings appSettings, boolean showEndDate) {
        if (appSettings.getEndDate(productId, Tools.getSettings(context)) > 0)
            return;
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
                + "\nAlarms:" + getAlarmsString(context, alarmManagement, appSettings)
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
