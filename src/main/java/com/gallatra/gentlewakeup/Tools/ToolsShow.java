package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.BaseCountdownData;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListHandler;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsShow extends ToolsExtras {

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
     * Starts the show (WakeupShow, named here so that Tools does not need the show's screens to
     * compile) for a result; the show learns its request code through the data.
     */
    public static void showWakeupShow(Activity activity, int requestCode, AppSettings appSettings, WakeupShowData wakeupShowData) {
        Intent intent = new Intent().setClassName(activity, "com.gallatra.gentlewakeup.WakeupShow.WakeupShow");
        intent.putExtra("appSettings", appSettings);
        wakeupShowData.requestCode = requestCode;
        wakeupShowData.toIntent(intent);
        activity.startActivityForResult(intent, requestCode);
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
}
