/*
 * Checks how an alarm finds its next start from a given moment in each repeat mode, and how later
 * snoozes get shorter. Every case begins from the setUp fixture: a 7:00 wake-up whose light starts
 * 30 minutes earlier, so each expected start is 6:30 plus any shift. The first test changes the
 * repeat fields in place, so each assertion depends on what the lines before it left set.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {

    AlarmSettings alarm;

    /**
     * Builds epoch millis in the default time zone from a 1-based month, so 12 is December.
     * clear() zeroes seconds and milliseconds so that results compare exactly.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** A 7:00 alarm whose light starts 30 minutes before; the repeat starts Wednesday 2026-12-16. */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        alarm = new AlarmSettings();
        alarm.init(context);
        alarm.wakeUpHour = 7;
        alarm.wakeUpMinute = 0;
        alarm.lightActive = true;
        alarm.lightStartMinutes = -30;
        alarm.soundActive = false;
        alarm.vibrationActive = false;
        alarm.setRepeatStartDate(at(2026, 12, 16, 12, 0));
    }

    /**
     * Passes a shift of 0, so the result is the plain light start of the next due day.
     */
    long next(long from) {
        return alarm.getNextStartTime(from, 0);
    }

    @Test
    public void nextStartTimeFollowsEachRepeatProfile() {
        long wednesdayMorning = at(2026, 12, 16, 8, 0);
        // With sound and vibration off, the light's -30 is the earliest offset.
        assertEquals(-30, alarm.getMinStartMinutes());

        alarm.repeatFrequency = "no";
        // At 8:00 on Wednesday that day's 6:30 has passed, so a one-time alarm moves to Thursday.
        assertEquals(at(2026, 12, 17, 6, 30), next(wednesdayMorning));

        alarm.repeatFrequency = "daily";
        alarm.repeatInterval = 1;
        assertEquals(at(2026, 12, 17, 6, 30), next(wednesdayMorning));
        // the start itself is not "after" it
        assertEquals(at(2026, 12, 18, 6, 30), next(at(2026, 12, 17, 6, 30)));

        alarm.repeatInterval = 2;
        // Every second day is counted from the start date (16, 18, 20), so from the 16th the next
        // start is the 18th.
        assertEquals(at(2026, 12, 18, 6, 30), next(wednesdayMorning));

        alarm.repeatFrequency = "weekly";
        alarm.repeatInterval = 1;
        for (int day : new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY}) {
            alarm.setDayOfWeekActive(day);
        }
        // Friday 8:00 is past Friday's 6:30 start and the weekend is not chosen, so Monday the
        // 21st comes next.
        assertEquals(at(2026, 12, 21, 6, 30), next(at(2026, 12, 18, 8, 0)));

        alarm.repeatWeekdaysBits = 0;
        alarm.setDayOfWeekActive(Calendar.SATURDAY);
        alarm.setDayOfWeekActive(Calendar.SUNDAY);
        assertEquals(at(2026, 12, 19, 6, 30), next(wednesdayMorning));

        // every second week on Monday and Wednesday: the week of the start date, then two later
        alarm.repeatInterval = 2;
        alarm.repeatWeekdaysBits = 0;
        alarm.setDayOfWeekActive(Calendar.MONDAY);
        alarm.setDayOfWeekActive(Calendar.WEDNESDAY);
        // From Tuesday the 15th the result is the start date's own Wednesday at 6:30. The repeat
        // starts at noon that day, so the start date is compared by day only.
        assertEquals(at(2026, 12, 16, 6, 30), next(at(2026, 12, 15, 8, 0)));
        // The week of the 21st is the off week, so after Wednesday the 16th the next chosen day is
        // Monday the 28th.
        assertEquals(at(2026, 12, 28, 6, 30), next(wednesdayMorning));

        alarm.repeatFrequency = "monthly";
        alarm.repeatInterval = 1;
        alarm.setDayOfMonthActive(15);
        alarm.setDayOfMonthActive(31);
        assertEquals(at(2026, 12, 31, 6, 30), next(wednesdayMorning));
        assertEquals(at(2027, 1, 15, 6, 30), next(at(2026, 12, 31, 8, 0)));
        // February has no 31st
        assertEquals(at(2027, 3, 15, 6, 30), next(at(2027, 2, 15, 8, 0)));

        // every third month on the start date's day
        alarm.repeatMonthDaysBits = 0;
        alarm.repeatInterval = 3;
        // With no month days chosen, the start date's day, 16, is used, and three months after
        // December is March.
        assertEquals(at(2027, 3, 16, 6, 30), next(wednesdayMorning));
    }

    @Test
    public void shiftMovesTheStartAndDaysBeforeTheRepeatStartAreSkipped() {
        alarm.repeatFrequency = "daily";
        alarm.repeatInterval = 1;
        // The second argument is added to the start: 6:30 + 15 gives 6:45 on the next day.
        assertEquals(at(2026, 12, 17, 6, 45), alarm.getNextStartTime(at(2026, 12, 16, 8, 0), 15));
        // December 10 is before the repeat start, so the first start is the start date itself.
        assertEquals(at(2026, 12, 16, 6, 30), next(at(2026, 12, 10, 8, 0)));
    }

    @Test
    public void laterSnoozesAreShortenedRiseFirst() {
        alarm.snoozeLengthMinutes = 10;
        alarm.snoozeShortenMinutes = 3;
        alarm.rampDurationMinutesAfterSnooze = 2;
        // The values fit a length of 10 minus 3 for each earlier snooze. Snooze 1 is 10, split
        // into 8 without rise and 2 of rise. Snooze 3 is 4, leaving 2 without rise. Snooze 4 is 1,
        // all of it rise. Snooze 5 has nothing left, so its rise is 0.
        assertEquals(8, alarm.snoozeLengthWithoutRise(1));
        assertEquals(2, alarm.rampDurationMinutesAfterSnooze(1));
        assertEquals(2, alarm.snoozeLengthWithoutRise(3));
        assertEquals(0, alarm.snoozeLengthWithoutRise(4));
        assertEquals(1, alarm.rampDurationMinutesAfterSnooze(4));
        assertEquals(0, alarm.rampDurationMinutesAfterSnooze(5));
    }
}
