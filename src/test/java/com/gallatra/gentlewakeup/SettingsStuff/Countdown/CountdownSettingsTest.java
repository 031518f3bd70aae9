/*
 * Tests CountdownSettings date arithmetic against fixed calendars: the next target for each repeat
 * and anniversary option, and the split of an interval into the chosen units. It also tests the
 * list handler's filters and a save and load of a list through the preferences. Fixed times come
 * from at, which takes 0-based Calendar months. Cases that depend on the present use countdownIn,
 * which places events relative to the real current day.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Target times, anniversaries, unit split, visibility, the list filter and persistence of countdowns. */
@RunWith(RobolectricTestRunner.class)
public class CountdownSettingsTest {

    static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Cleared first, so milliseconds are zero and calendars built from the same values compare
        // equal.
        c.set(year, month, day, hour, minute, 0);
        return c;
    }

    static CountdownSettings countdown(int year, int month, int day, int hour, int minute) {
        // The text is "test", which listRoundTripsThroughPreferences expects back.
        CountdownSettings cs = new CountdownSettings("test");
        cs.repeatStartDateYear = year;
        cs.repeatStartDateMonth = month;
        cs.repeatStartDateDay = day;
        cs.wakeUpHour = hour;
        cs.wakeUpMinute = minute;
        return cs;
    }

    @Test
    public void repeatsGoToTheNextOccurrenceAndMonthEndsClamp() {
        Calendar now = at(2026, Calendar.JUNE, 10, 12, 0);
        CountdownSettings birthday = countdown(1990, Calendar.MARCH, 5, 0, 0);
        // Without a repeat, a past event stays its own target, even decades back.
        assertEquals(birthday.getTargetTimeWithoutRepeat(), birthday.getTargetTimeWithRepeat(now));
        birthday.countdownRepeat = "yearly";
        // March 5, 2026 has already passed on June 10, so the yearly repeat goes to 2027.
        assertEquals(at(2027, Calendar.MARCH, 5, 0, 0), birthday.getTargetTimeWithRepeat(now));

        CountdownSettings monthEnd = countdown(2026, Calendar.JANUARY, 31, 8, 0);
        monthEnd.countdownRepeat = "monthly";
        // June has no 31st, so the monthly repeat falls on June 30, the month's last day.
        assertEquals(at(2026, Calendar.JUNE, 30, 8, 0), monthEnd.getTargetTimeWithRepeat(now));

        CountdownSettings weekly = countdown(2026, Calendar.JUNE, 3, 12, 0);
        // One week after June 3 is June 10 at 12:00, the same instant as now.
        weekly.countdownRepeat = "weekly";
        // exactly now counts as still ahead
        assertEquals(now, weekly.getTargetTimeWithRepeat(now));

        // a future event is its own target, before any repeat
        CountdownSettings future = countdown(2026, Calendar.DECEMBER, 24, 18, 0);
        future.countdownRepeat = "monthly";
        assertEquals(at(2026, Calendar.DECEMBER, 24, 18, 0), future.getTargetTimeWithRepeat(now));
    }

    @Test
    public void anniversariesCountOnFromTheEventAndTheEarliestWins() {
        Calendar now = at(2026, Calendar.JUNE, 10, 12, 0);
        CountdownSettings together = countdown(2025, Calendar.JUNE, 1, 0, 0);
        // Counting the event day as day 0, 2025-06-01 plus 365 days is 2026-06-01, and 35 more
        // give July 6. Day 300, in March, has already passed.
        together.addMemorial(CountdownSettings.MEMORIAL_every100day);
        // day 400 after 2025-06-01
        assertEquals(at(2026, Calendar.JULY, 6, 0, 0), together.getTargetTimeWithRepeat(now));
        together.addMemorial(CountdownSettings.MEMORIAL_funnyDayNumbers);
        // day 444 comes after day 400, day 400 stays
        assertEquals(at(2026, Calendar.JULY, 6, 0, 0), together.getTargetTimeWithRepeat(now));
        together.addMemorial(CountdownSettings.MEMORIAL_monthly);
        // The monthly anniversary on July 1 comes before July 6, so it wins.
        assertEquals(at(2026, Calendar.JULY, 1, 0, 0), together.getTargetTimeWithRepeat(now));
        together.removeMemorial(CountdownSettings.MEMORIAL_monthly);
        together.removeMemorial(CountdownSettings.MEMORIAL_every100day);
        // Day 444 is 365 + 79 days, which runs from 2026-06-01 to August 19.
        assertEquals(at(2026, Calendar.AUGUST, 19, 0, 0), together.getTargetTimeWithRepeat(now)); // day 444

        // with the anniversary day shown, today's target stays the target all day
        CountdownSettings today = countdown(2026, Calendar.JUNE, 10, 9, 0);
        today.countdownRepeat = "yearly";
        // Today's 9:00 has passed by 12:00, so the yearly repeat moves to next year.
        assertEquals(at(2027, Calendar.JUNE, 10, 9, 0), today.getTargetTimeWithRepeat(now));
        today.addMemorial(CountdownSettings.MEMORIAL_showAnniversaryDay);
        assertEquals(at(2026, Calendar.JUNE, 10, 9, 0), today.getTargetTimeWithRepeat(now));
    }

    @Test
    public void unitsSplitLargestFirstAndOnlyTheChosenOnes() {
        Calendar from = at(2026, Calendar.JANUARY, 31, 10, 0);
        Calendar to = at(2027, Calendar.MARCH, 3, 12, 30);
        int all = CountdownSettings.UNIT_BIT_YEARS | CountdownSettings.UNIT_BIT_MONTHS | CountdownSettings.UNIT_BIT_DAYS
                | CountdownSettings.UNIT_BIT_HOURS | CountdownSettings.UNIT_BIT_MINUTES;
        // Worked through: 1 year takes 2026-01-31 to 2027-01-31, and 1 month to 2027-02-28 because
        // February is shorter. Then 3 days reach March 3, followed by 2 hours and 30 minutes. The
        // third slot is not among the chosen bits and stays 0, as do the seconds.
        assertArrayEquals(new long[]{1, 1, 0, 3, 2, 30, 0}, CountdownSettings.getUnitValues(from, to, all));
        // With only seconds chosen, the whole 16 hours 40 minutes goes into seconds: 1000 minutes
        // × 60 = 60000.
        assertArrayEquals(new long[]{0, 0, 0, 0, 0, 0, 60000},
                CountdownSettings.getUnitValues(at(2026, 0, 1, 0, 0), at(2026, 0, 1, 16, 40), CountdownSettings.UNIT_BIT_SECONDS));

        CountdownSettings cs = new CountdownSettings("");
        cs.countdownAutoUnit = true;
        // With automatic units, a span of over a year is shown in years and one of three hours in
        // hours.
        assertEquals(CountdownSettings.UNIT_BIT_YEARS, cs.getSingleUnitBit(from, to));
        assertEquals(CountdownSettings.UNIT_BIT_HOURS, cs.getSingleUnitBit(from, at(2026, Calendar.JANUARY, 31, 13, 0)));
    }

    @Test
    public void filterShowsAllTheVisibleOrTheNextCountdown() {
        Calendar now = Calendar.getInstance();
        // A memorial of 0 sets no visibility limit, so this one counts as visible although it is
        // 200 days off.
        CountdownSettings far = countdownIn(now, 200, 0);
        // Visible only in the last week before the event, so thirty days ahead it is hidden.
        CountdownSettings hidden = countdownIn(now, 30, CountdownSettings.MEMORIAL_lastWeek);
        CountdownSettings soon = countdownIn(now, 3, CountdownSettings.MEMORIAL_last10Days);
        CountdownListHandler handler = new CountdownListHandler();
        handler.countdownList.add(far);
        handler.countdownList.add(hidden);
        handler.countdownList.add(soon);

        handler.countdownFilter = CountdownListHandler.FILTER_ALL;
        assertEquals(3, handler.getFilteredList().size());
        handler.countdownFilter = CountdownListHandler.FILTER_VISIBLE;
        assertFalse(handler.getFilteredList().contains(hidden));
        assertEquals(2, handler.getFilteredList().size());
        handler.countdownFilter = CountdownListHandler.FILTER_NEXT;
        // The next filter keeps just one countdown: the one 3 days ahead, which is also the
        // nearest.
        assertEquals(1, handler.getFilteredList().size());
        assertSame(soon, handler.getFilteredList().get(0));
    }

    static CountdownSettings countdownIn(Calendar now, int days, int memorial) {
        // Cloned so the caller's now is not moved; adding days rolls over month and year ends.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        CountdownSettings cs = countdown(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0);
        cs.countdownMemorial = memorial;
        return cs;
    }

    @Test
    public void listRoundTripsThroughPreferences() {
        SharedPreferences settings = Tools.getSettings(RuntimeEnvironment.getApplication());
        CountdownListHandler handler = new CountdownListHandler();
        CountdownSettings cs = countdown(2030, Calendar.MAY, 17, 7, 45);
        cs.countdownRepeat = "yearly";
        cs.addMemorial(CountdownSettings.MEMORIAL_every25week);
        cs.countdownForward = true;
        handler.countdownList.add(cs);
        handler.countdownFilter = CountdownListHandler.FILTER_NEXT;
        SharedPreferences.Editor editor = settings.edit();
        // The keys get the "_h" suffix, so loading must use the same suffix.
        handler.putSettings(editor, "_h");
        // Committed so that the load below reads the written values.
        editor.commit();

        CountdownListHandler loaded = new CountdownListHandler();
        loaded.getSettings(settings, "_h");
        assertEquals(CountdownListHandler.FILTER_NEXT, loaded.countdownFilter);
        CountdownSettings back = loaded.countdownList.get(0);
        assertEquals("test", back.countdownText);
        assertEquals(cs.getTargetTimeWithoutRepeat(), back.getTargetTimeWithoutRepeat());
        assertEquals("yearly", back.countdownRepeat);
        assertTrue(back.hasMemorial(CountdownSettings.MEMORIAL_every25week));
        assertTrue(back.countdownForward);
    }
}
