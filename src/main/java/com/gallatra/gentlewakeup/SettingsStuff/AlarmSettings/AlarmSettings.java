/*
 * Holds every setting of one alarm as public fields, writes and reads them under fixed keys
 * through SettingsBase's put and get, and derives the alarm's timing from them. getMinStartMinutes
 * and getMaxIntensityMinutes combine the light, sound and vibration ramps that are switched on.
 * getNextStartTime steps through calendar days and asks activeOnDay whether the repeat rule allows
 * each one. The snooze methods split every snooze into a silent part and a closing rise. Java
 * serialization makes deep copies for new alarms.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Context;
import android.media.AudioManager;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * One alarm. Units: every *Minutes value is minutes, the start minutes relative to the wake-up
 * time (negative = before it); *Alpha and *Volume are 0..1; *Brightness is 0..255. The alarm
 * starts at its wake-up time plus getMinStartMinutes(), and getNextStartTime returns that start.
 */
public class AlarmSettings extends SettingsBase implements Serializable {

    public String name = "";
    public String iconFile = "wakeup_nature";
    public boolean alarmActive = true;

    /**
     * Hour of day, 0..23, as getNextStartTime puts it into Calendar.HOUR_OF_DAY together with
     * wakeUpMinute.
     */
    public int wakeUpHour = 7;
    public int wakeUpMinute = 0;
    /** "no", "daily", "workdays", "individualWeekdays", "weekend", "moTillSa", ... */
    public String repeatProfile = "daily";
    /** "no", "daily", "weekly" or "monthly", every repeatInterval units from the start date */
    public String repeatFrequency = "daily";
    /**
     * Values below 1 are read as 1 by activeOnDay and getNextStartTime, so 0 or a negative
     * interval repeats every unit.
     */
    public int repeatInterval = 1;
    /** Bit (1 << Calendar.DAY_OF_WEEK); none set means every day. */
    public int repeatWeekdaysBits = 0;
    /** Bit (1 << day of month); none set means the start date's day. */
    public int repeatMonthDaysBits = 0;
    /**
     * The constructor sets these three fields to the local date on which the object is made;
     * activeOnDay counts days, weeks and months from this date.
     */
    public int repeatStartDateYear;
    /** 0-based, as in Calendar */
    public int repeatStartDateMonth;
    public int repeatStartDateDay;
    /** The alarm stops this many minutes after the wake-up time. */
    public int maxWakeUpMinutes = 60;

    public String alarmText = "";
    public String overTimeText = "";
    public boolean showInfo = true;
    public boolean keyboardLight = false;
    public boolean lightOnAfterWakeup = false;
    public boolean startAppEnabled = false;
    public String startApp = "";

    public boolean lightActive = true;
    /**
     * With the defaults the light starts 30 minutes before the wake-up time and, after its
     * 30-minute ramp, reaches its final level right at the wake-up time.
     */
    public int lightStartMinutes = -30;
    public int lightRampDurationMinutes = 30;
    public float lightStartAlpha = 0.0f;
    public float lightFinalAlpha = 1.0f;
    public int lightStartBrightness = 0;
    public int lightFinalBrightness = 255;
    public boolean lightFinalPulse = false;
    /** Pulse period in milliseconds. */
    public int lightFinalPulseInterval = 4000;
    public float lightFinalPulseAlpha = 0.5f;
    public boolean lightUseFlashlight = false;
    public String flashLightCameraId = "0";
    public float snoozeAlpha = 0.1f;
    public int snoozeBrightness = 26;

    public boolean soundActive = true;
    /**
     * With the defaults the sound starts 10 minutes before the wake-up time and reaches
     * soundFinalVolume at the wake-up time.
     */
    public int soundStartMinutes = -10;
    public int soundRampDurationMinutes = 10;
    public float soundFinalVolume = 0.8f;
    public float soundSnoozeVolume = 0.0f;
    public boolean soundChangeFinal = false;
    /** Plays on the alarm stream, which uses the speaker even with headphones plugged in. */
    public boolean soundForceSpeakers = false;
    /** [0] the sound of the ramp, [1] the final sound used with soundChangeFinal */
    public SoundProviderHandler[] soundProviderHandler = new SoundProviderHandler[]{new SoundProviderHandler(), new SoundProviderHandler()};

    public boolean vibrationActive = true;
    /**
     * With the defaults vibration begins at the wake-up time and reaches its final interval and
     * length 5 minutes later.
     */
    public int vibrationStartMinutes = 0;
    public int vibrationRampDurationMinutes = 5;
    public int vibrationStartIntervalSeconds = 10;
    public int vibrationFinalIntervalSeconds = 2;
    public int vibrationStartLengthMilliseconds = 100;
    public int vibrationFinalLengthMilliseconds = 800;

    public boolean snoozePossible = true;
    public int snoozeLengthMinutes = 10;
    /**
     * Subtracted once more for each later snooze; see snoozeLength for the worked numbers.
     */
    public int snoozeShortenMinutes = 0;
    /** Snoozing is allowed until this many minutes after the wake-up time. */
    public int snoozePossibleMinutes = 60;
    public int snoozePossibleTimes = 5;
    /** The rise at the end of each snooze, part of the snooze length. */
    public int rampDurationMinutesAfterSnooze = 2;
    public boolean snoozeAutoEnabled = false;
    public int snoozeAutoTime = 10;
    public String snoozeText = "";
    /** "fullOnly", "softOnly" or "softAndFull" */
    public String snoozeModes = "softAndFull";

    public boolean autoSlide = true;
    public boolean weatherAnimation = true;
    /** The *PresentDuration values are seconds. */
    public int weatherPresentDuration = 10;
    public boolean weatherCompactView = false;
    /** 0 = 6 hours, 1 = days, 2 = 3 hours, 3 = 1 hour */
    public int forecastResolution = 1;
    public boolean showClothesSymbols = true;
    public int clothIndex = 0;
    public boolean showGoodMorning = true;
    public String goodMorningText = "";
    public int goodMorningPresentDuration = 5;
    public boolean showCountdowns = true;
    public int countdownsPresentDuration = 10;
    public boolean countdownCompactView = false;
    public float infoAlphaWakeupShow = 1.0f;
    public boolean showWorkout = false;
    public int workoutPresentDuration = 10;
    public boolean autoStartWorkout = false;

    /**
     * Only the start date is set here; the texts and sounds that need resources come from init,
     * which callers must run themselves.
     */
    public AlarmSettings() {
        setRepeatStartDate(System.currentTimeMillis());
    }

    /** Sets the defaults that need resources. */
    public void init(Context context) {
        alarmText = context.getString(R.string.alarm_default_text);
        overTimeText = context.getString(R.string.alarm_over_time_text);
        snoozeText = context.getString(R.string.alarm_snooze_text);
        goodMorningText = context.getString(R.string.alarm_good_morning_text);
        String soundName = context.getString(R.string.alarm_default_sound);
        // Both entries get the same internal sound, so the ramp sound and the final sound start
        // out alike.
        soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "wakeup", soundName, "soundAll");
        soundProviderHandler[1] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "wakeup", soundName, "soundAll");
    }

    /** A deep copy to start a new alarm from; the copy is active. */
    public AlarmSettings cloneForNewAlarm() {
        // Writing this object to a byte array and reading it back gives a copy that shares no
        // field objects, such as the soundProviderHandler array, with this one. Every field type
        // must be Serializable for this; any exception is rethrown as an IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            AlarmSettings copy = (AlarmSettings) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            copy.alarmActive = true;
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the wake-up time and the repeat rule are copied; name, light, sound, vibration and
     * snooze settings of target stay as they were.
     */
    public void copyWakeupAndRepeatTo(AlarmSettings target) {
        target.wakeUpHour = wakeUpHour;
        target.wakeUpMinute = wakeUpMinute;
        target.repeatProfile = repeatProfile;
        target.repeatFrequency = repeatFrequency;
        target.repeatInterval = repeatInterval;
        target.repeatWeekdaysBits = repeatWeekdaysBits;
        target.repeatMonthDaysBits = repeatMonthDaysBits;
        target.repeatStartDateYear = repeatStartDateYear;
        target.repeatStartDateMonth = repeatStartDateMonth;
        target.repeatStartDateDay = repeatStartDateDay;
    }

    public boolean noRepeat() {
        // Only the exact value "no" counts; activeOnDay then accepts every day, so
        // getNextStartTime returns the first start later than its from time.
        return "no".equals(repeatFrequency);
    }

    public void setDayOfWeekActive(int calendarDay) {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so the weekday bits are 1..7 and bit 0 stays
        // unused.
        repeatWeekdaysBits |= 1 << calendarDay;
    }

    public boolean dayOfWeekActive(int calendarDay) {
        return (repeatWeekdaysBits & (1 << calendarDay)) != 0;
    }

    /**
     * Returns true when all seven day bits are set or when none is set, which the field treats as
     * every day. Any other mix returns false at the first missing day; e.g. Monday alone fails at
     * Sunday, where the bits are not 0.
     */
    public boolean allRepeatWeek() {
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (!dayOfWeekActive(day)) return repeatWeekdaysBits == 0;
        }
        return true;
    }

    public void setDayOfMonthActive(int day) {
        // Days 1..31 use bits 1..31; day 31 lands on the int's sign bit, which the & test in
        // dayOfMonthActive still reads.
        repeatMonthDaysBits |= 1 << day;
    }

    public boolean dayOfMonthActive(int day) {
        return (repeatMonthDaysBits & (1 << day)) != 0;
    }

    /**
     * Same rule as allRepeatWeek over days 1..31: every bit set, or none set.
     */
    public boolean allRepeatMonth() {
        for (int day = 1; day <= 31; day++) {
            if (!dayOfMonthActive(day)) return repeatMonthDaysBits == 0;
        }
        return true;
    }

    /**
     * Keeps only the local year, month and day of millis; the time of day is dropped.
     */
    public void setRepeatStartDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        repeatStartDateYear = calendar.get(Calendar.YEAR);
        repeatStartDateMonth = calendar.get(Calendar.MONTH);
        repeatStartDateDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** Local midnight of the start date. */
    public long getRepeatStartDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the hour, minute, second and millisecond, which would otherwise
        // keep the current time's values.
        calendar.clear();
        calendar.set(repeatStartDateYear, repeatStartDateMonth, repeatStartDateDay);
        return calendar.getTimeInMillis();
    }

    /** Minutes of the earliest start relative to the wake-up time; never above 0. */
    public int getMinStartMinutes() {
        // Starts at 0, so an alarm never starts after its wake-up time. With the defaults (light
        // -30, sound -10, vibration 0, all on) the result is -30; with light off it is -10; with
        // all three off it is 0.
        int minutes = 0;
        if (lightActive) minutes = Math.min(minutes, lightStartMinutes);
        if (soundActive) minutes = Math.min(minutes, soundStartMinutes);
        if (vibrationActive) minutes = Math.min(minutes, vibrationStartMinutes);
        return minutes;
    }

    /** Minutes after the wake-up time at which every active ramp has reached its final level. */
    public int getMaxIntensityMinutes() {
        // Starts at 0, so ramps that end before the wake-up time give 0. With the defaults light
        // gives -30 + 30 = 0, sound -10 + 10 = 0 and vibration 0 + 5 = 5, so the result is 5.
        int minutes = 0;
        if (lightActive) minutes = Math.max(minutes, lightStartMinutes + lightRampDurationMinutes);
        if (soundActive) minutes = Math.max(minutes, soundStartMinutes + soundRampDurationMinutes);
        if (vibrationActive) minutes = Math.max(minutes, vibrationStartMinutes + vibrationRampDurationMinutes);
        return minutes;
    }

    public int getAudioStream() {
        return soundForceSpeakers ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
    }

    /** Length of snooze number snoozeCount (1 = the first), shortened by snoozeShortenMinutes each time. */
    int snoozeLength(int snoozeCount) {
        // A snoozeCount of 0 or less counts as the first snooze. With length 10 and shorten 3 the
        // snoozes last 10, 7, 4 and 1 minutes, and the fifth is clamped from -2 to 0.
        return Math.max(0, snoozeLengthMinutes - Math.max(0, snoozeCount - 1) * snoozeShortenMinutes);
    }

    /** The rise after snooze number snoozeCount; it never exceeds that snooze's length. */
    public int rampDurationMinutesAfterSnooze(int snoozeCount) {
        // With a rise of 2 and the lengths from snoozeLength, the rise is 2 until the snooze
        // shrinks to 1 minute, when it becomes 1, and 0 once the snooze is 0.
        return Math.min(rampDurationMinutesAfterSnooze, snoozeLength(snoozeCount));
    }

    /** The silent part of snooze number snoozeCount, before its rise. */
    public int snoozeLengthWithoutRise(int snoozeCount) {
        // Never negative, since the rise is capped at the snooze's length; e.g. a 10-minute snooze
        // with a 2-minute rise leaves 8 silent minutes, and a 1-minute snooze leaves 0.
        return snoozeLength(snoozeCount) - rampDurationMinutesAfterSnooze(snoozeCount);
    }

    /**
     * The first start (wake-up time plus offsetMinutes plus getMinStartMinutes()) later than
     * from, on a day the repeat rule allows; Long.MAX_VALUE if there is none.
     */
    public long getNextStartTime(long from, int offsetMinutes) {
        // The int sum is widened before the multiply, so the product is computed in long. With
        // offset 0 and a minimum start of -30, lead is -1,800,000 ms, so each start is 30 minutes
        // before its wake-up time.
        long lead = (long) (offsetMinutes + getMinStartMinutes()) * 60000L;
        Calendar day = Calendar.getInstance();
        // from minus lead is the wake-up time whose start would fall exactly at from; the loop
        // begins one day before that date, and the check below skips any day whose start is not
        // later than from.
        day.setTimeInMillis(from - lead);
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The search covers 400 times the interval plus 62 days, e.g. 462 days for interval 1 or
        // 1262 for interval 3, before giving up with Long.MAX_VALUE.
        int maxDays = 400 * Math.max(1, repeatInterval) + 62;
        for (int i = 0; i < maxDays; i++) {
            if (activeOnDay(day)) {
                // A clone is used because day keeps advancing through the loop while the wake-up
                // time is set on the candidate.
                Calendar wakeUp = (Calendar) day.clone();
                wakeUp.set(Calendar.HOUR_OF_DAY, wakeUpHour);
                wakeUp.set(Calendar.MINUTE, wakeUpMinute);
                wakeUp.set(Calendar.SECOND, 0);
                wakeUp.set(Calendar.MILLISECOND, 0);
                long start = wakeUp.getTimeInMillis() + lead;
                // Example: wake-up 7:00, lead -30 minutes, from 6:45. The loop starts the day
                // before: its start at 6:30 is not later than from, today's 6:30 is not either,
                // and tomorrow's 6:30 is returned. With from 6:00, today's 6:30 is returned.
                if (start > from) return start;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Long.MAX_VALUE;
    }

    /**
     * The date is set in UTC, so every day is exactly 86,400,000 ms and differences between two
     * results are whole days, unaffected by local daylight-saving shifts; e.g. the day after
     * 1970-01-01 gives 1.
     */
    private static long epochDay(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        return utc.getTimeInMillis() / 86400000L;
    }

    boolean activeOnDay(Calendar day) {
        // Without a repeat every day is active, even days before the start date.
        if (noRepeat()) return true;
        int interval = Math.max(1, repeatInterval);
        long start = epochDay(repeatStartDateYear, repeatStartDateMonth, repeatStartDateDay);
        long today = epochDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // No day before the start date is active for any repeating rule.
        if (today < start) return false;
        if ("weekly".equals(repeatFrequency)) {
            // weeks run from Monday; week 0 is the one holding the start date
            Calendar startDay = Calendar.getInstance();
            startDay.clear();
            startDay.set(repeatStartDateYear, repeatStartDateMonth, repeatStartDateDay);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 counts days since
            // Monday: Monday 2 gives 0, Saturday 7 gives 5, Sunday 1 gives 6. startMonday is then
            // the day number of that week's Monday.
            long startMonday = start - (startDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            // Example with interval 2: a day 7 to 13 days after startMonday is in week 1 and
            // inactive, one 14 to 20 days after is in week 2 and active. With no weekday bits set,
            // every day of an active week counts.
            return (repeatWeekdaysBits == 0 || dayOfWeekActive(dayOfWeek)) && ((today - startMonday) / 7) % interval == 0;
        } else if ("monthly".equals(repeatFrequency)) {
            // Months are counted from the calendar fields alone; e.g. start month 10 and a day in
            // month 1 of the next year give 12 + 1 - 10 = 3.
            int months = (day.get(Calendar.YEAR) - repeatStartDateYear) * 12 + day.get(Calendar.MONTH) - repeatStartDateMonth;
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            // Without month-day bits only the start date's day number matches, so a day 31 never
            // fires in a shorter month.
            boolean dayActive = repeatMonthDaysBits == 0 ? dayOfMonth == repeatStartDateDay : dayOfMonthActive(dayOfMonth);
            return dayActive && months % interval == 0;
        }
        // Reached by "daily" and by any other repeatFrequency value: every interval-th day from
        // the start date is active, e.g. with interval 3 the start date, then 3 and 6 days later.
        return (today - start) % interval == 0;
    }

    /**
     * Each field is read under a key equal to its name, with its current value as the second
     * argument; putSettings writes the same keys, so a renamed key must change in both methods.
     */
    @Override
    public void getSettings() {
        name = get("name", name);
        iconFile = get("iconFile", iconFile);
        alarmActive = get("alarmActive", alarmActive);
        wakeUpHour = get("wakeUpHour", wakeUpHour);
        wakeUpMinute = get("wakeUpMinute", wakeUpMinute);
        repeatProfile = get("repeatProfile", repeatProfile);
        repeatFrequency = get("repeatFrequency", repeatFrequency);
        repeatInterval = get("repeatInterval", repeatInterval);
        repeatWeekdaysBits = get("repeatWeekdaysBits", repeatWeekdaysBits);
        repeatMonthDaysBits = get("repeatMonthDaysBits", repeatMonthDaysBits);
        repeatStartDateYear = get("repeatStartDateYear", repeatStartDateYear);
        repeatStartDateMonth = get("repeatStartDateMonth", repeatStartDateMonth);
        repeatStartDateDay = get("repeatStartDateDay", repeatStartDateDay);
        maxWakeUpMinutes = get("maxWakeUpMinutes", maxWakeUpMinutes);
        alarmText = get("alarmText", alarmText);
        overTimeText = get("overTimeText", overTimeText);
        showInfo = get("showInfo", showInfo);
        keyboardLight = get("keyboardLight", keyboardLight);
        lightOnAfterWakeup = get("lightOnAfterWakeup", lightOnAfterWakeup);
        startAppEnabled = get("startAppEnabled", startAppEnabled);
        startApp = get("startApp", startApp);

        lightActive = get("lightActive", lightActive);
        lightStartMinutes = get("lightStartMinutes", lightStartMinutes);
        lightRampDurationMinutes = get("lightRampDurationMinutes", lightRampDurationMinutes);
        lightStartAlpha = get("lightStartAlpha", lightStartAlpha);
        lightFinalAlpha = get("lightFinalAlpha", lightFinalAlpha);
        lightStartBrightness = get("lightStartBrightness", lightStartBrightness);
        lightFinalBrightness = get("lightFinalBrightness", lightFinalBrightness);
        lightFinalPulse = get("lightFinalPulse", lightFinalPulse);
        lightFinalPulseInterval = get("lightFinalPulseInterval", lightFinalPulseInterval);
        lightFinalPulseAlpha = get("lightFinalPulseAlpha", lightFinalPulseAlpha);
        lightUseFlashlight = get("lightUseFlashlight", lightUseFlashlight);
        flashLightCameraId = get("flashLightCameraId", flashLightCameraId);
        snoozeAlpha = get("snoozeAlpha", snoozeAlpha);
        snoozeBrightness = get("snoozeBrightness", snoozeBrightness);

        soundActive = get("soundActive", soundActive);
        soundStartMinutes = get("soundStartMinutes", soundStartMinutes);
        soundRampDurationMinutes = get("soundRampDurationMinutes", soundRampDurationMinutes);
        soundFinalVolume = get("soundFinalVolume", soundFinalVolume);
        soundSnoozeVolume = get("soundSnoozeVolume", soundSnoozeVolume);
        soundChangeFinal = get("soundChangeFinal", soundChangeFinal);
        soundForceSpeakers = get("soundForceSpeakers", soundForceSpeakers);
        // The two handlers use the keys "soundProviderHandler0" and "soundProviderHandler1", one
        // per array entry.
        for (int i = 0; i < soundProviderHandler.length; i++) {
            get("soundProviderHandler" + i, soundProviderHandler[i]);
        }

        vibrationActive = get("vibrationActive", vibrationActive);
        vibrationStartMinutes = get("vibrationStartMinutes", vibrationStartMinutes);
        vibrationRampDurationMinutes = get("vibrationRampDurationMinutes", vibrationRampDurationMinutes);
        vibrationStartIntervalSeconds = get("vibrationStartIntervalSeconds", vibrationStartIntervalSeconds);
        vibrationFinalIntervalSeconds = get("vibrationFinalIntervalSeconds", vibrationFinalIntervalSeconds);
        vibrationStartLengthMilliseconds = get("vibrationStartLengthMilliseconds", vibrationStartLengthMilliseconds);
        vibrationFinalLengthMilliseconds = get("vibrationFinalLengthMilliseconds", vibrationFinalLengthMilliseconds);

        snoozePossible = get("snoozePossible", snoozePossible);
        snoozeLengthMinutes = get("snoozeLengthMinutes", snoozeLengthMinutes);
        snoozeShortenMinutes = get("snoozeShortenMinutes", snoozeShortenMinutes);
        snoozePossibleMinutes = get("snoozePossibleMinutes", snoozePossibleMinutes);
        snoozePossibleTimes = get("snoozePossibleTimes", snoozePossibleTimes);
        rampDurationMinutesAfterSnooze = get("rampDurationMinutesAfterSnooze", rampDurationMinutesAfterSnooze);
        snoozeAutoEnabled = get("snoozeAutoEnabled", snoozeAutoEnabled);
        snoozeAutoTime = get("snoozeAutoTime", snoozeAutoTime);
        snoozeText = get("snoozeText", snoozeText);
        snoozeModes = get("snoozeModes", snoozeModes);

        autoSlide = get("autoSlide", autoSlide);
        weatherAnimation = get("weatherAnimation", weatherAnimation);
        weatherPresentDuration = get("weatherPresentDuration", weatherPresentDuration);
        weatherCompactView = get("weatherCompactView", weatherCompactView);
        forecastResolution = get("forecastResolution", forecastResolution);
        showClothesSymbols = get("showClothesSymbols", showClothesSymbols);
        clothIndex = get("clothIndex", clothIndex);
        showGoodMorning = get("showGoodMorning", showGoodMorning);
        goodMorningText = get("goodMorningText", goodMorningText);
        goodMorningPresentDuration = get("goodMorningPresentDuration", goodMorningPresentDuration);
        showCountdowns = get("showCountdowns", showCountdowns);
        countdownsPresentDuration = get("countdownsPresentDuration", countdownsPresentDuration);
        countdownCompactView = get("countdownCompactView", countdownCompactView);
        infoAlphaWakeupShow = get("infoAlphaWakeupShow", infoAlphaWakeupShow);
        showWorkout = get("showWorkout", showWorkout);
        workoutPresentDuration = get("workoutPresentDuration", workoutPresentDuration);
        autoStartWorkout = get("autoStartWorkout", autoStartWorkout);
    }

    /**
     * Writes the same keys as getSettings, group by group, so the two methods must stay in step
     * when a field is added.
     */
    @Override
    public void putSettings() {
        put("name", name);
        put("iconFile", iconFile);
        put("alarmActive", alarmActive);
        put("wakeUpHour", wakeUpHour);
        put("wakeUpMinute", wakeUpMinute);
        put("repeatProfile", repeatProfile);
        put("repeatFrequency", repeatFrequency);
        put("repeatInterval", repeatInterval);
        put("repeatWeekdaysBits", repeatWeekdaysBits);
        put("repeatMonthDaysBits", repeatMonthDaysBits);
        put("repeatStartDateYear", repeatStartDateYear);
        put("repeatStartDateMonth", repeatStartDateMonth);
        put("repeatStartDateDay", repeatStartDateDay);
        put("maxWakeUpMinutes", maxWakeUpMinutes);
        put("alarmText", alarmText);
        put("overTimeText", overTimeText);
        put("showInfo", showInfo);
        put("keyboardLight", keyboardLight);
        put("lightOnAfterWakeup", lightOnAfterWakeup);
        put("startAppEnabled", startAppEnabled);
        put("startApp", startApp);

        put("lightActive", lightActive);
        put("lightStartMinutes", lightStartMinutes);
        put("lightRampDurationMinutes", lightRampDurationMinutes);
        put("lightStartAlpha", lightStartAlpha);
        put("lightFinalAlpha", lightFinalAlpha);
        put("lightStartBrightness", lightStartBrightness);
        put("lightFinalBrightness", lightFinalBrightness);
        put("lightFinalPulse", lightFinalPulse);
        put("lightFinalPulseInterval", lightFinalPulseInterval);
        put("lightFinalPulseAlpha", lightFinalPulseAlpha);
        put("lightUseFlashlight", lightUseFlashlight);
        put("flashLightCameraId", flashLightCameraId);
        put("snoozeAlpha", snoozeAlpha);
        put("snoozeBrightness", snoozeBrightness);

        put("soundActive", soundActive);
        put("soundStartMinutes", soundStartMinutes);
        put("soundRampDurationMinutes", soundRampDurationMinutes);
        put("soundFinalVolume", soundFinalVolume);
        put("soundSnoozeVolume", soundSnoozeVolume);
        put("soundChangeFinal", soundChangeFinal);
        put("soundForceSpeakers", soundForceSpeakers);
        // Same per-entry keys as the read loop in getSettings.
        for (int i = 0; i < soundProviderHandler.length; i++) {
            put("soundProviderHandler" + i, soundProviderHandler[i]);
        }

        put("vibrationActive", vibrationActive);
        put("vibrationStartMinutes", vibrationStartMinutes);
        put("vibrationRampDurationMinutes", vibrationRampDurationMinutes);
        put("vibrationStartIntervalSeconds", vibrationStartIntervalSeconds);
        put("vibrationFinalIntervalSeconds", vibrationFinalIntervalSeconds);
        put("vibrationStartLengthMilliseconds", vibrationStartLengthMilliseconds);
        put("vibrationFinalLengthMilliseconds", vibrationFinalLengthMilliseconds);

        put("snoozePossible", snoozePossible);
        put("snoozeLengthMinutes", snoozeLengthMinutes);
        put("snoozeShortenMinutes", snoozeShortenMinutes);
        put("snoozePossibleMinutes", snoozePossibleMinutes);
        put("snoozePossibleTimes", snoozePossibleTimes);
        put("rampDurationMinutesAfterSnooze", rampDurationMinutesAfterSnooze);
        put("snoozeAutoEnabled", snoozeAutoEnabled);
        put("snoozeAutoTime", snoozeAutoTime);
        put("snoozeText", snoozeText);
        put("snoozeModes", snoozeModes);

        put("autoSlide", autoSlide);
        put("weatherAnimation", weatherAnimation);
        put("weatherPresentDuration", weatherPresentDuration);
        put("weatherCompactView", weatherCompactView);
        put("forecastResolution", forecastResolution);
        put("showClothesSymbols", showClothesSymbols);
        put("clothIndex", clothIndex);
        put("showGoodMorning", showGoodMorning);
        put("goodMorningText", goodMorningText);
        put("goodMorningPresentDuration", goodMorningPresentDuration);
        put("showCountdowns", showCountdowns);
        put("countdownsPresentDuration", countdownsPresentDuration);
        put("countdownCompactView", countdownCompactView);
        put("infoAlphaWakeupShow", infoAlphaWakeupShow);
        put("showWorkout", showWorkout);
        put("workoutPresentDuration", workoutPresentDuration);
        put("autoStartWorkout", autoStartWorkout);
    }
}
