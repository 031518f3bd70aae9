package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.content.Context;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * One countdown: its event date and time, repeat, anniversaries, visible period and look. The date
 * (repeatStartDate*, wakeUp*) is the event; a repeat makes it come back every year, month or week,
 * and the anniversaries (memorial bits) count on from it (every 100 days, every month, ...). The
 * countdown runs to the next of these targets.
 */
public class CountdownSettings extends SettingsBase implements Serializable, Cloneable {

    public static final int UNIT_BIT_YEARS = 1;
    public static final int UNIT_BIT_MONTHS = 2;
    public static final int UNIT_BIT_WEEKS = 4;
    public static final int UNIT_BIT_DAYS = 8;
    public static final int UNIT_BIT_HOURS = 16;
    public static final int UNIT_BIT_MINUTES = 32;
    public static final int UNIT_BIT_SECONDS = 64;
    /** Unit bits and their value names (as in R.array.countdownUnitValues), largest first. */
    public static final int[] UNIT_BITS = {UNIT_BIT_YEARS, UNIT_BIT_MONTHS, UNIT_BIT_WEEKS, UNIT_BIT_DAYS,
            UNIT_BIT_HOURS, UNIT_BIT_MINUTES, UNIT_BIT_SECONDS};
    public static final String[] UNIT_NAMES = {"years", "months", "weeks", "days", "hours", "minutes", "seconds"};

    public static final int MEMORIAL_yearly = 1;
    public static final int MEMORIAL_monthly = 1 << 1;
    public static final int MEMORIAL_weekly = 1 << 2;
    public static final int MEMORIAL_every25month = 1 << 3;
    public static final int MEMORIAL_every10month = 1 << 4;
    public static final int MEMORIAL_every5month = 1 << 5;
    public static final int MEMORIAL_every25week = 1 << 6;
    public static final int MEMORIAL_every10week = 1 << 7;
    public static final int MEMORIAL_every5week = 1 << 8;
    public static final int MEMORIAL_every100day = 1 << 9;
    public static final int MEMORIAL_every25day = 1 << 10;
    public static final int MEMORIAL_every10day = 1 << 11;
    public static final int MEMORIAL_every5day = 1 << 12;
    public static final int MEMORIAL_funnyDayNumbers = 1 << 13;
    public static final int MEMORIAL_funnyWeekNumbers = 1 << 14;
    public static final int MEMORIAL_funnyMonthNumbers = 1 << 15;
    public static final int MEMORIAL_funnyYearMonthDayNumbers = 1 << 16;
    public static final int MEMORIAL_lastMonth = 1 << 17;
    public static final int MEMORIAL_last4Weeks = 1 << 18;
    public static final int MEMORIAL_last3Weeks = 1 << 19;
    public static final int MEMORIAL_last2Weeks = 1 << 20;
    public static final int MEMORIAL_lastWeek = 1 << 21;
    public static final int MEMORIAL_last10Days = 1 << 22;
    public static final int MEMORIAL_showAnniversaryDay = 1 << 23;

    /** Anniversary bits in the order of R.array.countdownAnniversaryEntries. */
    static final int[] ANNIVERSARY_BITS = {MEMORIAL_yearly, MEMORIAL_monthly, MEMORIAL_weekly,
            MEMORIAL_every25month, MEMORIAL_every10month, MEMORIAL_every5month,
            MEMORIAL_every25week, MEMORIAL_every10week, MEMORIAL_every5week,
            MEMORIAL_every100day, MEMORIAL_every25day, MEMORIAL_every10day, MEMORIAL_every5day,
            MEMORIAL_funnyDayNumbers, MEMORIAL_funnyWeekNumbers, MEMORIAL_funnyMonthNumbers,
            MEMORIAL_funnyYearMonthDayNumbers};
    /** Periodic anniversaries: bit, Calendar field, step. */
    static final int[][] PERIODIC_MEMORIALS = {
            {MEMORIAL_yearly, Calendar.YEAR, 1}, {MEMORIAL_monthly, Calendar.MONTH, 1}, {MEMORIAL_weekly, Calendar.DAY_OF_MONTH, 7},
            {MEMORIAL_every25month, Calendar.MONTH, 25}, {MEMORIAL_every10month, Calendar.MONTH, 10}, {MEMORIAL_every5month, Calendar.MONTH, 5},
            {MEMORIAL_every25week, Calendar.DAY_OF_MONTH, 175}, {MEMORIAL_every10week, Calendar.DAY_OF_MONTH, 70}, {MEMORIAL_every5week, Calendar.DAY_OF_MONTH, 35},
            {MEMORIAL_every100day, Calendar.DAY_OF_MONTH, 100}, {MEMORIAL_every25day, Calendar.DAY_OF_MONTH, 25},
            {MEMORIAL_every10day, Calendar.DAY_OF_MONTH, 10}, {MEMORIAL_every5day, Calendar.DAY_OF_MONTH, 5}};
    static final int[] FUNNY_NUMBERS = {11, 22, 33, 44, 55, 66, 77, 88, 99, 111, 123, 222, 333, 444, 555, 666, 777, 888, 999,
            1111, 1234, 2222, 3333, 4444, 5555, 6666, 7777, 8888, 9999, 11111, 12345, 22222};
    /** Visible-period bits in the order of R.array.countdownVisibleEntries, with their length in days (a month is 1 calendar month). */
    static final int[] VISIBLE_BITS = {MEMORIAL_lastMonth, MEMORIAL_last4Weeks, MEMORIAL_last3Weeks, MEMORIAL_last2Weeks,
            MEMORIAL_lastWeek, MEMORIAL_last10Days, MEMORIAL_showAnniversaryDay};
    static final int[] VISIBLE_DAYS = {-1, 28, 21, 14, 7, 10};

    public static final String DEFAULT_STYLE = "long_boxes";

    public String countdownStyle = DEFAULT_STYLE;
    public String countdownText;
    public String iconFile = "year_countdown";
    public int wakeUpHour = 0;
    public int wakeUpMinute = 0;
    /** The event date; the month is 0 based like Calendar's. */
    public int repeatStartDateYear;
    public int repeatStartDateMonth = Calendar.JANUARY;
    public int repeatStartDateDay = 1;
    /** "no", "yearly", "monthly" or "weekly". */
    public String countdownRepeat = "no";
    public String countdownSingleUnit = "days";
    public int countdownMultiUnit;
    public int countdownMemorial = 0;
    /** Show the single value in the largest unit that is at least 1. */
    public boolean countdownAutoUnit = false;
    public boolean countdownShowZeros = false;
    public boolean countdownShowDate = true;
    public boolean countdownShowUnits = true;
    public boolean countdownArrowUp = false;
    public boolean countdownArrowDown = false;
    /** Once the event date has passed, count the time since it upwards instead of to the next target. */
    public boolean countdownForward = false;

    /** A countdown to the next new year, with the given text. */
    public CountdownSettings(String countdownText) {
        this.countdownText = countdownText;
        repeatStartDateYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        countdownMultiUnit = getDefaultMultiUnit(countdownStyle);
    }

    @Override
    public CountdownSettings clone() {
        try {
            return (CountdownSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void getSettings() {
        countdownStyle = get("countdownStyle", countdownStyle);
        countdownText = get("countdownText", countdownText);
        iconFile = get("iconFile", iconFile);
        wakeUpHour = get("wakeUpHour", wakeUpHour);
        wakeUpMinute = get("wakeUpMinute", wakeUpMinute);
        repeatStartDateYear = get("repeatStartDateYear", repeatStartDateYear);
        repeatStartDateMonth = get("repeatStartDateMonth", repeatStartDateMonth);
        repeatStartDateDay = get("repeatStartDateDay", repeatStartDateDay);
        countdownRepeat = get("countdownRepeat", countdownRepeat);
        countdownSingleUnit = get("countdownSingleUnit", countdownSingleUnit);
        countdownMultiUnit = get("countdownMultiUnit", countdownMultiUnit);
        countdownMemorial = get("countdownMemorial", countdownMemorial);
        countdownAutoUnit = get("countdownAutoUnit", countdownAutoUnit);
        countdownShowZeros = get("countdownShowZeros", countdownShowZeros);
        countdownShowDate = get("countdownShowDate", countdownShowDate);
        countdownShowUnits = get("countdownShowUnits", countdownShowUnits);
        countdownArrowUp = get("countdownArrowUp", countdownArrowUp);
        countdownArrowDown = get("countdownArrowDown", countdownArrowDown);
        countdownForward = get("countdownForward", countdownForward);
    }

    @Override
    public void putSettings() {
        put("countdownStyle", countdownStyle);
        put("countdownText", countdownText);
        put("iconFile", iconFile);
        put("wakeUpHour", wakeUpHour);
        put("wakeUpMinute", wakeUpMinute);
        put("repeatStartDateYear", repeatStartDateYear);
        put("repeatStartDateMonth", repeatStartDateMonth);
        put("repeatStartDateDay", repeatStartDateDay);
        put("countdownRepeat", countdownRepeat);
        put("countdownSingleUnit", countdownSingleUnit);
        put("countdownMultiUnit", countdownMultiUnit);
        put("countdownMemorial", countdownMemorial);
        put("countdownAutoUnit", countdownAutoUnit);
        put("countdownShowZeros", countdownShowZeros);
        put("countdownShowDate", countdownShowDate);
        put("countdownShowUnits", countdownShowUnits);
        put("countdownArrowUp", countdownArrowUp);
        put("countdownArrowDown", countdownArrowDown);
        put("countdownForward", countdownForward);
    }

    // ---------------- units and memorial bits ----------------

    public boolean hasMultiUnit(int bit) {
        return (countdownMultiUnit & bit) != 0;
    }

    public void addMultiUnit(int bit) {
        countdownMultiUnit |= bit;
    }

    public void setSingleMultiUnit(int bit) {
        countdownMultiUnit = bit;
    }

    public boolean hasMemorial(int bit) {
        return (countdownMemorial & bit) != 0;
    }

    public void addMemorial(int bit) {
        countdownMemorial |= bit;
    }

    public void removeMemorial(int bit) {
        countdownMemorial &= ~bit;
    }

    public static int unitBitForName(String unit) {
        for (int i = 0; i < UNIT_NAMES.length; i++)
            if (UNIT_NAMES[i].equals(unit))
                return UNIT_BITS[i];
        return UNIT_BIT_DAYS;
    }

    /** Long styles count in years and months, medium ones in weeks and days, short ones down to seconds. */
    static int getDefaultMultiUnit(String style) {
        if (style.startsWith("long"))
            return UNIT_BIT_YEARS | UNIT_BIT_MONTHS | UNIT_BIT_DAYS | UNIT_BIT_HOURS | UNIT_BIT_MINUTES;
        if (style.startsWith("medium"))
            return UNIT_BIT_WEEKS | UNIT_BIT_DAYS | UNIT_BIT_HOURS | UNIT_BIT_MINUTES;
        return UNIT_BIT_DAYS | UNIT_BIT_HOURS | UNIT_BIT_MINUTES | UNIT_BIT_SECONDS;
    }

    /**
     * Sets the style and the look that suits it (units, switches), with no repeat and no
     * anniversaries. Used for the template and style previews.
     */
    public void setValuesForDemoCountdown(String style) {
        countdownStyle = style;
        countdownMultiUnit = getDefaultMultiUnit(style);
        countdownSingleUnit = "days";
        countdownAutoUnit = false;
        countdownShowZeros = false;
        countdownShowDate = true;
        countdownShowUnits = true;
        countdownArrowUp = false;
        countdownArrowDown = false;
        countdownForward = false;
        countdownRepeat = "no";
        countdownMemorial = 0;
    }

    // ---------------- target times ----------------

    /** The event date and time itself. */
    public Calendar getTargetTimeWithoutRepeat() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(repeatStartDateYear, repeatStartDateMonth, repeatStartDateDay, wakeUpHour, wakeUpMinute, 0);
        return c;
    }

    /**
     * The next target from now on: the event, its next repeat or its next anniversary, whichever
     * comes first. With the anniversary day shown, a target of today stays the target all day.
     * When nothing lies ahead, the event itself (in the past).
     */
    public Calendar getTargetTimeWithRepeat(Calendar now) {
        Calendar threshold = (Calendar) now.clone();
        if (hasMemorial(MEMORIAL_showAnniversaryDay))
            setStartOfDay(threshold);
        Calendar base = getTargetTimeWithoutRepeat();
        Calendar best = null;
        if (!base.before(threshold))
            best = base;

        if ("yearly".equals(countdownRepeat))
            best = earlier(best, nextInSequence(base, Calendar.YEAR, 1, 0, threshold));
        else if ("monthly".equals(countdownRepeat))
            best = earlier(best, nextInSequence(base, Calendar.MONTH, 1, 0, threshold));
        else if ("weekly".equals(countdownRepeat))
            best = earlier(best, nextInSequence(base, Calendar.DAY_OF_MONTH, 7, 0, threshold));

        for (int[] memorial : PERIODIC_MEMORIALS)
            if (hasMemorial(memorial[0]))
                best = earlier(best, nextInSequence(base, memorial[1], memorial[2], 1, threshold));

        for (int n : FUNNY_NUMBERS) {
            if (hasMemorial(MEMORIAL_funnyDayNumbers))
                best = earlier(best, atOrAfter(add(base, Calendar.DAY_OF_MONTH, n), threshold));
            if (hasMemorial(MEMORIAL_funnyWeekNumbers))
                best = earlier(best, atOrAfter(add(base, Calendar.DAY_OF_MONTH, 7 * n), threshold));
            if (hasMemorial(MEMORIAL_funnyMonthNumbers))
                best = earlier(best, atOrAfter(add(base, Calendar.MONTH, n), threshold));
        }
        if (hasMemorial(MEMORIAL_funnyYearMonthDayNumbers)) {
            // 1 year 1 month 1 day, 2 years 2 months 2 days, ...
            for (int n = 1; n <= 30; n++) {
                Calendar c = add(add(base, Calendar.YEAR, n), Calendar.MONTH, n);
                best = earlier(best, atOrAfter(add(c, Calendar.DAY_OF_MONTH, n), threshold));
            }
        }
        return best != null ? best : base;
    }

    /** True while the countdown counts the time since its passed event upwards. */
    public boolean isCountingUp(Calendar now) {
        return countdownForward && !getTargetTimeWithoutRepeat().after(now);
    }

    /** The time the shown values are measured to (or, counting up, from). */
    public Calendar getDisplayTarget(Calendar now) {
        return isCountingUp(now) ? getTargetTimeWithoutRepeat() : getTargetTimeWithRepeat(now);
    }

    /**
     * Shown (filter "visible") unless a visible period is set and the next target is further
     * away than the longest chosen period; the event day itself is shown too.
     */
    public boolean isVisible(Calendar now) {
        Calendar target = getTargetTimeWithRepeat(now);
        if (!target.after(now))
            return true;
        boolean anyPeriod = false;
        for (int i = 0; i < VISIBLE_DAYS.length; i++) {
            if (!hasMemorial(VISIBLE_BITS[i]))
                continue;
            anyPeriod = true;
            Calendar from = (Calendar) target.clone();
            setStartOfDay(from);
            if (VISIBLE_DAYS[i] < 0)
                from.add(Calendar.MONTH, -1);
            else
                from.add(Calendar.DAY_OF_MONTH, -VISIBLE_DAYS[i]);
            if (!now.before(from))
                return true;
        }
        if (!anyPeriod)
            return true;
        Calendar today = (Calendar) now.clone();
        setStartOfDay(today);
        return target.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Splits the time between from and to (from before to) into the units of unitBits, largest
     * first, each unit taking whole steps only. Returns one value per UNIT_BITS entry (0 for the
     * units not asked for).
     */
    public static long[] getUnitValues(Calendar from, Calendar to, int unitBits) {
        long[] values = new long[UNIT_BITS.length];
        Calendar c = (Calendar) from.clone();
        final int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH};
        final int[] steps = {1, 1, 7, 1};
        for (int i = 0; i < 4; i++) {
            if ((unitBits & UNIT_BITS[i]) == 0)
                continue;
            long n = 0;
            while (!add(c, fields[i], (int) (n + 1) * steps[i]).after(to))
                n++;
            values[i] = n;
            c = add(c, fields[i], (int) n * steps[i]);
        }
        long rest = Math.max(0, to.getTimeInMillis() - c.getTimeInMillis());
        final long[] millis = {3600000L, 60000L, 1000L};
        for (int i = 4; i < UNIT_BITS.length; i++) {
            if ((unitBits & UNIT_BITS[i]) == 0)
                continue;
            values[i] = rest / millis[i - 4];
            rest -= values[i] * millis[i - 4];
        }
        return values;
    }

    /** The unit bit of the single value: the chosen unit, or with auto unit the largest one that is at least 1. */
    public int getSingleUnitBit(Calendar from, Calendar to) {
        if (!countdownAutoUnit)
            return unitBitForName(countdownSingleUnit);
        for (int bit : UNIT_BITS)
            if (getUnitValues(from, to, bit)[indexOfUnit(bit)] >= 1)
                return bit;
        return UNIT_BIT_SECONDS;
    }

    public static int indexOfUnit(int bit) {
        for (int i = 0; i < UNIT_BITS.length; i++)
            if (UNIT_BITS[i] == bit)
                return i;
        return 3;
    }

    private static Calendar add(Calendar c, int field, int amount) {
        Calendar r = (Calendar) c.clone();
        r.add(field, amount);
        return r;
    }

    private static Calendar atOrAfter(Calendar c, Calendar threshold) {
        return c.before(threshold) ? null : c;
    }

    private static Calendar earlier(Calendar a, Calendar b) {
        if (a == null) return b;
        if (b == null) return a;
        return b.before(a) ? b : a;
    }

    static void setStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** The first of base + k*step (k >= kMin, counted from base, so month ends clamp) that is not before threshold. */
    private static Calendar nextInSequence(Calendar base, int field, int step, int kMin, Calendar threshold) {
        double unitDays = field == Calendar.YEAR ? 365.25 : field == Calendar.MONTH ? 30.44 : 1;
        double days = (threshold.getTimeInMillis() - base.getTimeInMillis()) / 86400000.0;
        int k = Math.max(kMin, (int) Math.floor(days / unitDays / step) - 1);
        while (k > kMin && !add(base, field, (k - 1) * step).before(threshold))
            k--;
        while (add(base, field, k * step).before(threshold))
            k++;
        return add(base, field, k * step);
    }

    // ---------------- texts ----------------

    /** The date of the next target, e.g. "January 1, 2027". */
    public String getDateString(Context context, Calendar now) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(getTargetTimeWithRepeat(now).getTime());
    }

    /** Date and time of the next target; long with the weekday. */
    public String getDateTimeString(Context context, Calendar now, boolean longFormat) {
        Calendar target = getTargetTimeWithRepeat(now);
        String date = longFormat ? DateFormat.getDateInstance(DateFormat.FULL).format(target.getTime())
                : DateFormat.getDateInstance(DateFormat.MEDIUM).format(target.getTime());
        return date + " " + getTimeString(now);
    }

    /** The time of day of the event, e.g. "7:30 AM". */
    public String getTimeString(Calendar now) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, wakeUpHour);
        c.set(Calendar.MINUTE, wakeUpMinute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
    }

    public String getMultiUnitsString(Context context) {
        return bitsString(context, countdownMultiUnit, UNIT_BITS, R.array.countdownUnitEntries, R.string.no);
    }

    public String getAnniversaryString(Context context) {
        return bitsString(context, countdownMemorial, ANNIVERSARY_BITS, R.array.countdownAnniversaryEntries, R.string.no);
    }

    public String getVisibleString(Context context) {
        return bitsString(context, countdownMemorial, VISIBLE_BITS, R.array.countdownVisibleEntries, R.string.countdown_always_visible);
    }

    private static String bitsString(Context context, int value, int[] bits, int entriesRes, int noneRes) {
        String[] entries = context.getResources().getStringArray(entriesRes);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            if ((value & bits[i]) == 0)
                continue;
            if (result.length() > 0)
                result.append(", ");
            result.append(entries[i]);
        }
        return result.length() > 0 ? result.toString() : context.getString(noneRes);
    }
}
