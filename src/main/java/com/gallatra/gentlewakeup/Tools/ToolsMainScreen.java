package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.util.Arrays;
import java.util.Locale;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsMainScreen extends ToolsModel {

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
        return Math.round(interpolateWithClipping((long) x, start, length, (float) a, (float) b));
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
            showPromotion(activity, R.string.promotion_free_version, new Tools$18(context, onPromotionShown));
        else if (!Tools.isSeperateApp() && count == 20)
            showPromotion(activity, R.string.promotion_articles, new Tools$20(context, onPromotionShown));
        else if (!Tools.isSeperateApp() && count == 40)
            showPromotion(activity, R.string.promotion_weather_proof, new Tools$16(context, onPromotionShown));
        else if (onPromotionShown != null)
            onPromotionShown.onDecided(false);
    }

    /** A promotion with yes (selection -1) and no (-2); the selection is told once. */
    static void showPromotion(Context context, int messageId, final ListenerSelection selection) {
        new AlertDialog.Builder(context).setMessage(messageId).setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> selection.onSelection(which))
                .setNegativeButton(R.string.no_thanks, (dialog, which) -> selection.onSelection(which)).show();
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
        if (appSettings != null) infos += "\nSettings: " + appSettings + "\nAlarms: " + alarmManagement;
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
}
