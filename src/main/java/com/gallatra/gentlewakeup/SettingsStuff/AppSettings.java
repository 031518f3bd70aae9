/*
 * Holds the settings shared by the whole app and the in-app product catalog that decides what is
 * unlocked. The constructor first builds the products, bundles and subscriptions from string
 * resources, then sets defaults that depend on the device, such as the clock format, the weather
 * country and the sleep sounds. The unlock checks combine the stored purchase, code and trial
 * values with bundle membership and subscriptions. getSettings and putSettings pair each field
 * with one key, the nested handlers included.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListHandler;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutHandler;
import com.gallatra.gentlewakeup.Tools.BundleInfo;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.SettingsBase;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The settings of the whole app (alarms are kept by AlarmManagement), and the products with
 * their unlock state. Alphas go from 0 to 1, brightnesses from 0 to 255.
 *
 * Unlock state lives in the default SharedPreferences, keyed by the product id without discount
 * suffix: PREF_BOUGHT + id (bought, also for bundles and subscriptions), PREF_CODE + id (unlocked
 * by a code), PREF_END_DATE + id (a trial runs until this time in ms) and PREF_DISCOUNT + id (a
 * discount is offered).
 */
public class AppSettings extends SettingsBase implements Serializable {
    /**
     * Prefixes of the unlock keys; e.g. a bought product is stored under unlockBought_ followed by
     * its plain id, and a key never written reads as false or 0.
     */
    public static final String PREF_BOUGHT = "unlockBought_";
    public static final String PREF_CODE = "unlockCode_";
    public static final String PREF_END_DATE = "unlockEndDate_";
    public static final String PREF_DISCOUNT = "unlockDiscount_";
    /**
     * Marks the discounted variant of an id; removeAnyDiscountID cuts at its first occurrence, so
     * anything after it is dropped as well.
     */
    public static final String DISCOUNT_SUFFIX = ".discount";

    /**
     * Final and set in the constructor because each title comes from a string resource of the
     * given Context.
     */
    public final InAppInfo PRODUCT_NOADS;
    public final InAppInfo PRODUCT_ALARM;
    public final InAppInfo PRODUCT_POWER_NAP;
    public final InAppInfo PRODUCT_SLEEP_TIMER;
    public final InAppInfo PRODUCT_NIGHT_MODE;
    public final InAppInfo PRODUCT_WEATHER;
    public final InAppInfo PRODUCT_SOFT_LIGHT;
    public final InAppInfo PRODUCT_WORKOUTS;
    public final InAppInfo PRODUCT_COUNTDOWNS;
    public final InAppInfo SUBSCIPTION_FREE_UPDATES_MONTHLY;
    public final InAppInfo SUBSCRIPTION_FREE_UPDATES_YEARLY;
    /**
     * The nine single features, in the order getUnlockedFeatureNames lists them.
     */
    public final ArrayList<InAppInfo> ALL_PRODUCTS;
    public final ArrayList<BundleInfo> ALL_BUNDLES;
    /** Each unlocks every product while it runs. */
    public final ArrayList<InAppInfo> allSubscriptions;

    /**
     * Which inputs turn the alarm off and which snooze it, as string keys.
     */
    public HashSet<String> alarmOffBy = new HashSet<>(Arrays.asList("slider_on_screen"));
    public HashSet<String> snoozeBy = new HashSet<>(Arrays.asList("screen_touch", "volume_button"));
    public boolean autoHideButtons = true;
    public int batteryLowPercentage = 15;
    public boolean show24hours;
    public float infoAlpha = 0.5f;
    public float infoAlphaWakeupShow = 1f;
    public float offAlpha = 0.05f;
    /**
     * 13 of 255 is about 0.05, the same share as offAlpha.
     */
    public int offBrightness = 13;
    public float lightAlpha = 1f;
    /**
     * 255 is full brightness, the same share as lightAlpha 1.
     */
    public int lightBrightness = 255;
    public float sliderMinAlpha = 0.3f;
    /** Largest brightness step (of 255) per pass of the main loop. */
    public int lightMaxChangeSpeed = 8;
    /** Largest alpha step (of 255) per pass of the main loop. */
    public int soundMaxChangeSpeed = 8;
    public boolean lightUseBrightness = true;
    public boolean soundUseSystemVolume = false;
    public boolean osNotification = true;
    public boolean osNotificationSticky = false;
    /** "" = no flashlight. */
    public String flashLightCameraId = "";
    /** The next alarm is moved by this many minutes, negative = earlier. */
    public int shiftMinutes = 0;
    /** Alarms before this time (ms) are skipped, 0 = none. */
    public long skipTimeStamp = 0;
    /** "displayOff", "nightMode" or "returnMain". */
    public String sleepTimerWhenFinished = "displayOff";

    public ClockInfoHandler clockInfoHandler = new ClockInfoHandler();
    public NightModeHandler nightModeHandler = new NightModeHandler();
    /**
     * Built in the constructor, which passes the Context and the default locale's country.
     */
    public WeatherSettingsHandler weatherSettingsHandler;
    public CountdownListHandler countdownListHandler = new CountdownListHandler();
    public WorkoutHandler workoutHandler = new WorkoutHandler();
    /**
     * Both are built in the constructor from fixed strings and one entry each of the natural sleep
     * sound entries.
     */
    public FallSettingsHandler sleepTimerFallSettingsHandler;
    public FallSettingsHandler powerNapFallSettingsHandler;
    /**
     * The power nap's wake-up, kept here and not in the alarm list; init(context) runs in the
     * constructor.
     */
    public AlarmSettings powerNapWakeupSettings = new AlarmSettings();

    public AppSettings(Context context) {
        PRODUCT_NOADS = new InAppInfo("gentlewakeup.noads", context.getString(R.string.product_noads));
        PRODUCT_ALARM = new InAppInfo("gentlewakeup.alarm", context.getString(R.string.product_alarm));
        PRODUCT_POWER_NAP = new InAppInfo("gentlewakeup.power_nap", context.getString(R.string.product_power_nap));
        PRODUCT_SLEEP_TIMER = new InAppInfo("gentlewakeup.sleep_timer", context.getString(R.string.product_sleep_timer));
        PRODUCT_NIGHT_MODE = new InAppInfo("gentlewakeup.night_mode", context.getString(R.string.product_night_mode));
        PRODUCT_WEATHER = new InAppInfo("gentlewakeup.weather", context.getString(R.string.product_weather));
        PRODUCT_SOFT_LIGHT = new InAppInfo("gentlewakeup.soft_light", context.getString(R.string.product_soft_light));
        PRODUCT_WORKOUTS = new InAppInfo("gentlewakeup.workouts", context.getString(R.string.product_workouts));
        PRODUCT_COUNTDOWNS = new InAppInfo("gentlewakeup.countdowns", context.getString(R.string.product_countdowns));
        SUBSCIPTION_FREE_UPDATES_MONTHLY = new InAppInfo("gentlewakeup.subscription.monthly", context.getString(R.string.product_all_monthly));
        SUBSCRIPTION_FREE_UPDATES_YEARLY = new InAppInfo("gentlewakeup.subscription.auto_discount", context.getString(R.string.product_all_yearly));
        // ALL_PRODUCTS must be filled before ALL_BUNDLES, since the third bundle copies its nine
        // entries into an array when it is built.
        ALL_PRODUCTS = new ArrayList<>(Arrays.asList(PRODUCT_NOADS, PRODUCT_ALARM, PRODUCT_POWER_NAP, PRODUCT_SLEEP_TIMER,
                PRODUCT_NIGHT_MODE, PRODUCT_WEATHER, PRODUCT_SOFT_LIGHT, PRODUCT_WORKOUTS, PRODUCT_COUNTDOWNS));
        // A product is in a bundle when its plain id appears in that bundle's products, so buying
        // the third bundle unlocks all nine.
        ALL_BUNDLES = new ArrayList<>(Arrays.asList(
                new BundleInfo("gentlewakeup.bundle.sleep", context.getString(R.string.product_bundle_sleep),
                        PRODUCT_POWER_NAP, PRODUCT_SLEEP_TIMER, PRODUCT_NIGHT_MODE, PRODUCT_SOFT_LIGHT),
                new BundleInfo("gentlewakeup.bundle.morning", context.getString(R.string.product_bundle_morning),
                        PRODUCT_ALARM, PRODUCT_WEATHER, PRODUCT_WORKOUTS, PRODUCT_COUNTDOWNS),
                new BundleInfo("gentlewakeup.bundle.all", context.getString(R.string.product_bundle_all),
                        ALL_PRODUCTS.toArray(new InAppInfo[0]))));
        // A bought entry here unlocks any product id in isUnlockedWithoutTrial.
        allSubscriptions = new ArrayList<>(Arrays.asList(SUBSCIPTION_FREE_UPDATES_MONTHLY, SUBSCRIPTION_FREE_UPDATES_YEARLY));

        // Default from the device's 24-hour setting; getSettings can replace it with the stored
        // value.
        show24hours = DateFormat.is24HourFormat(context);
        weatherSettingsHandler = new WeatherSettingsHandler(context, Locale.getDefault().getCountry());
        String[] sleepSounds = context.getResources().getStringArray(R.array.soundNaturalSleepEntries);
        // The array needs at least two entries, or indexing throws.
        sleepTimerFallSettingsHandler = new FallSettingsHandler("owl", sleepSounds[0], "sleep_timer_nature");
        powerNapFallSettingsHandler = new FallSettingsHandler("waves", sleepSounds[1], "power_nap_ocean");
        powerNapWakeupSettings.init(context);
    }

    public static String removeAnyDiscountID(String productId) {
        // E.g. x.discount and x.discount.y both give x; an id without the suffix comes back
        // unchanged.
        int i = productId.indexOf(DISCOUNT_SUFFIX);
        return i < 0 ? productId : productId.substring(0, i);
    }

    public static String addDiscountID(String productId) {
        // Stripping first keeps the suffix single: x.discount stays x.discount instead of becoming
        // x.discount.discount.
        return removeAnyDiscountID(productId) + DISCOUNT_SUFFIX;
    }

    public static boolean hasDiscountID(String productId) {
        // Looks anywhere in the id, as removeAnyDiscountID does, not only at its end.
        return productId.contains(DISCOUNT_SUFFIX);
    }

    public static boolean containedInBundle(BundleInfo bundle, String productId) {
        // The built-in bundles hold plain ids, so the suffix is dropped and a discounted id
        // matches its product.
        String id = removeAnyDiscountID(productId);
        for (InAppInfo ii : bundle.bundleProducts)
            if (ii.productId.equals(id))
                return true;
        return false;
    }

    static boolean bought(String productId, SharedPreferences settings) {
        // Only the bought flag counts here; codes, bundles and subscriptions are checked in
        // isUnlockedWithoutTrial.
        return settings.getBoolean(PREF_BOUGHT + removeAnyDiscountID(productId), false);
    }

    /**
     * Bought (itself, in a bundle or by a running subscription) or unlocked by a code.
     */
    public boolean isUnlockedWithoutTrial(String productId, SharedPreferences settings) {
        String id = removeAnyDiscountID(productId);
        // Checked in order: own purchase or code, then a bought bundle holding the product, then
        // any bought subscription; the first hit returns true.
        if (bought(id, settings) || settings.getBoolean(PREF_CODE + id, false))
            return true;
        for (BundleInfo bundle : ALL_BUNDLES)
            if (containedInBundle(bundle, id) && bought(bundle.productId, settings))
                return true;
        // A subscription counts for every id, even one not in ALL_PRODUCTS.
        for (InAppInfo subscription : allSubscriptions)
            if (bought(subscription.productId, settings))
                return true;
        return false;
    }

    public boolean isUnlocked(String productId, SharedPreferences settings) {
        // A trial counts only while its end lies in the future; the 0 stored when there was none
        // is always in the past.
        return isUnlockedWithoutTrial(productId, settings) || getEndDate(productId, settings) > System.currentTimeMillis();
    }

    /** End of the trial of the product in ms, 0 = never had one. */
    public long getEndDate(String productId, SharedPreferences settings) {
        return settings.getLong(PREF_END_DATE + removeAnyDiscountID(productId), 0);
    }

    public boolean hasDiscount(String productId, SharedPreferences settings) {
        return settings.getBoolean(PREF_DISCOUNT + removeAnyDiscountID(productId), false);
    }

    /** Titles of the unlocked products, one a line; null when none is unlocked. */
    public String getUnlockedFeatureNames(Context context) {
        SharedPreferences settings = Tools.getSettings(context);
        // Starts as null so no line break comes before the first title; e.g. two unlocked products
        // give the first title, a line break and the second.
        String names = null;
        for (InAppInfo ii : ALL_PRODUCTS)
            if (isUnlocked(ii.productId, settings))
                names = names == null ? ii.title : names + "\n" + ii.title;
        return names;
    }

    /**
     * Reads each field under the key putSettings writes it with; the eight nested handlers are
     * passed without keeping a return value, so only what happens to those same objects counts,
     * all of which the field initialisers or the constructor create.
     */
    public void getSettings() {
        alarmOffBy = get("alarmOffBy", alarmOffBy);
        snoozeBy = get("snoozeBy", snoozeBy);
        autoHideButtons = get("autoHideButtons", autoHideButtons);
        batteryLowPercentage = get("batteryLowPercentage", batteryLowPercentage);
        show24hours = get("show24hours", show24hours);
        infoAlpha = get("infoAlpha", infoAlpha);
        infoAlphaWakeupShow = get("infoAlphaWakeupShow", infoAlphaWakeupShow);
        offAlpha = get("offAlpha", offAlpha);
        offBrightness = get("offBrightness", offBrightness);
        lightAlpha = get("lightAlpha", lightAlpha);
        lightBrightness = get("lightBrightness", lightBrightness);
        sliderMinAlpha = get("sliderMinAlpha", sliderMinAlpha);
        lightMaxChangeSpeed = get("lightMaxChangeSpeed", lightMaxChangeSpeed);
        soundMaxChangeSpeed = get("soundMaxChangeSpeed", soundMaxChangeSpeed);
        lightUseBrightness = get("lightUseBrightness", lightUseBrightness);
        soundUseSystemVolume = get("soundUseSystemVolume", soundUseSystemVolume);
        osNotification = get("osNotification", osNotification);
        osNotificationSticky = get("osNotificationSticky", osNotificationSticky);
        flashLightCameraId = get("flashLightCameraId", flashLightCameraId);
        shiftMinutes = get("shiftMinutes", shiftMinutes);
        skipTimeStamp = get("skipTimeStamp", skipTimeStamp);
        sleepTimerWhenFinished = get("sleepTimerWhenFinished", sleepTimerWhenFinished);
        get("clockInfoHandler", clockInfoHandler);
        get("nightModeHandler", nightModeHandler);
        get("weatherSettingsHandler", weatherSettingsHandler);
        get("countdownListHandler", countdownListHandler);
        get("workoutHandler", workoutHandler);
        get("sleepTimerFallSettingsHandler", sleepTimerFallSettingsHandler);
        get("powerNapFallSettingsHandler", powerNapFallSettingsHandler);
        get("powerNapWakeupSettings", powerNapWakeupSettings);
    }

    /**
     * Mirrors getSettings key for key; a key renamed in only one of the two keeps the stored value
     * from being read back.
     */
    public void putSettings() {
        put("alarmOffBy", alarmOffBy);
        put("snoozeBy", snoozeBy);
        put("autoHideButtons", autoHideButtons);
        put("batteryLowPercentage", batteryLowPercentage);
        put("show24hours", show24hours);
        put("infoAlpha", infoAlpha);
        put("infoAlphaWakeupShow", infoAlphaWakeupShow);
        put("offAlpha", offAlpha);
        put("offBrightness", offBrightness);
        put("lightAlpha", lightAlpha);
        put("lightBrightness", lightBrightness);
        put("sliderMinAlpha", sliderMinAlpha);
        put("lightMaxChangeSpeed", lightMaxChangeSpeed);
        put("soundMaxChangeSpeed", soundMaxChangeSpeed);
        put("lightUseBrightness", lightUseBrightness);
        put("soundUseSystemVolume", soundUseSystemVolume);
        put("osNotification", osNotification);
        put("osNotificationSticky", osNotificationSticky);
        put("flashLightCameraId", flashLightCameraId);
        put("shiftMinutes", shiftMinutes);
        put("skipTimeStamp", skipTimeStamp);
        put("sleepTimerWhenFinished", sleepTimerWhenFinished);
        put("clockInfoHandler", clockInfoHandler);
        put("nightModeHandler", nightModeHandler);
        put("weatherSettingsHandler", weatherSettingsHandler);
        put("countdownListHandler", countdownListHandler);
        put("workoutHandler", workoutHandler);
        put("sleepTimerFallSettingsHandler", sleepTimerFallSettingsHandler);
        put("powerNapFallSettingsHandler", powerNapFallSettingsHandler);
        put("powerNapWakeupSettings", powerNapWakeupSettings);
    }

    @Override
    public String toString() {
        // Covers a selection of fields; e.g. the brightnesses, change speeds and every nested
        // handler but workoutHandler are left out.
        return "alarmOffBy:" + alarmOffBy + ", snoozeBy:" + snoozeBy + ", show24hours:" + show24hours
                + ", infoAlpha:" + infoAlpha + ", offAlpha:" + offAlpha + ", lightAlpha:" + lightAlpha
                + ", lightUseBrightness:" + lightUseBrightness + ", soundUseSystemVolume:" + soundUseSystemVolume
                + ", osNotification:" + osNotification + ", shiftMinutes:" + shiftMinutes
                + ", skipTimeStamp:" + skipTimeStamp + ", sleepTimerWhenFinished:" + sleepTimerWhenFinished
                + ", batteryLowPercentage:" + batteryLowPercentage + ", workouts" + workoutHandler;
    }
}
