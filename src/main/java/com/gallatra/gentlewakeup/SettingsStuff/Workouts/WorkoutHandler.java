/*
 * Keeps the workout settings (favorites, the quick-start workout, reminder time and weekdays, and
 * the 28-day program state) and evaluates the workout history for daily goals, weekly goals and
 * awards. The history lives in a separate WorkoutHistoryHandler, which loadWorkoutHistory must
 * create before any history method runs. Timestamps become day numbers through getDayCounter, and
 * day numbers become weeks by dividing by 7. getWeekScore sums a week's scores, and goalReached
 * and the award checks test that sum. The date helpers share one calendar field and overwrite it
 * on each call.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.SettingsBase;
import com.gallatra.gentlewakeup.Tools.SettingsBaseAdder;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

public class WorkoutHandler extends SettingsBase implements Serializable, SettingsBaseAdder {

    public ArrayList<WorkoutItem> workoutFavorites = new ArrayList<>();
    public WorkoutItem quickStartWorkout = new WorkoutItem();
    /**
     * Reminders default to on only when Tools.isSeperateApp() is true at construction, and
     * getSettings may then override this.
     */
    public boolean remindTraining = Tools.isSeperateApp();
    /**
     * Reminder time, 20:00 by default, which getRemindTime applies to today's date.
     */
    public int workoutRemindHour = 20;
    public int workoutRemindMinute = 0;
    /**
     * The bit index is the Calendar weekday constant (SUNDAY = 1 to SATURDAY = 7), so bit 0 stays
     * unused and 254 sets bits 1 through 7.
     */
    public int workoutRepeatWeekdaysBits = 254; // all days active by default (bits Sunday..Saturday).

    public boolean quickerStart;
    /**
     * Null until loadWorkoutHistory runs; addWorkoutToHistory keeps its list in newest-first
     * order.
     */
    public WorkoutHistoryHandler workoutHistoryHandler;
    /**
     * getDayCounter and numDaysBetween both overwrite this field, so a call to one changes what
     * the other last set.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * The 28-day program counts as started once a category name is stored, and an empty string
     * means none.
     */
    public boolean workout28DaysStarted () { return !workout28DaysCategory.isEmpty(); }

    /**
     * Bronze needs the goal in the given week only.
     */
    public boolean hasBronzeAward (int week, WorkoutItem copy) {
        return goalReached(week, copy);
    }
    /**
     * Silver needs the goal in the given week and in the week before it.
     */
    public boolean hasSilverAward(int week, WorkoutItem copy) {
        return goalReached(week-1, copy) && goalReached(week, copy);
    }
    /**
     * Gold needs the goal in four consecutive weeks ending with the given week.
     */
    public boolean hasGoldAward (int week, WorkoutItem copy) {
        return goalReached(week-3, copy) && goalReached(week-2, copy) && goalReached(week-1, copy) && goalReached(week, copy);
    }
    /**
     * Checks the highest award first, so a gold holder gets "gold" and not "silver"; with no award
     * it returns an empty string. Only the stored history counts, with no extra workout.
     */
    public String getAwardString () {
        if (hasGoldAwardNow())
            return "gold";
        else if (hasSilverAwardNow())
            return "silver";
        else if (hasBronzeAwardNow())
            return "bronze";
        return "";
    }

    /**
     * "Now" counts the current or the previous week, so an award earned last week still shows
     * during this one. copy is an extra workout counted as if it were in the history, or null for
     * none.
     */
    public boolean hasBronzeAwardNow (WorkoutItem copy) {
        int weekCount = getWeekCounter(System.currentTimeMillis());
        return hasBronzeAward(weekCount, copy) || hasBronzeAward(weekCount-1, copy);}
    public boolean hasSilverAwardNow (WorkoutItem copy) {
        int weekCount = getWeekCounter(System.currentTimeMillis());
        return hasSilverAward(weekCount, copy) || hasSilverAward(weekCount-1, copy);}
    public boolean hasGoldAwardNow (WorkoutItem copy) {
        int weekCount = getWeekCounter(System.currentTimeMillis());
        return hasGoldAward(weekCount, copy) || hasGoldAward(weekCount-1, copy);
    }
    public boolean hasGoldAwardNow () {return hasGoldAwardNow(null);}
    public boolean hasBronzeAwardNow () {return hasBronzeAwardNow(null);}
    public boolean hasSilverAwardNow () {return hasSilverAwardNow(null);}


    /**
     * A week passes only if each of the 8 category sums is at least 700 and all 7 days pass
     * workoutsEnoughFitnessAtDate. Six qualifying days fail, however high the scores are.
     */
    public boolean goalReached (int weekCount, WorkoutItem copy) {
        WorkoutWeekScores weekScore = getWeekScore(weekCount, copy);
        for (int i = 0; i < WorkoutScores.ID_SCORE_SIZE; i++)
            if (weekScore.score[i] < 700)
                return false;
        return weekScore.numDaysOfWeek >= 7;
    }

    /**
     * Inserts the workout before the first entry with an older time, keeping the list in
     * descending time order. A workout with an equal time goes after the existing one, and one
     * older than all entries is appended. Example: [30, 20, 10] plus 25 gives [30, 25, 20, 10].
     */
    public void addWorkoutToHistory (WorkoutItem workout) {
        ListIterator<WorkoutItem> workoutHistoryIterator = workoutHistoryHandler.workoutHistory.listIterator();
        while (workoutHistoryIterator.hasNext()) {
            WorkoutItem workoutItem = workoutHistoryIterator.next();
            if (workout.time > workoutItem.time) {
                // previous() steps back over the older entry just returned, so add places the new
                // workout in front of it.
                workoutHistoryIterator.previous();
                workoutHistoryIterator.add(workout);
                return;
            }
        }
        workoutHistoryIterator.add(workout);
    }

    /**
     * Matches by workoutName only, against entries whose day number is today's.
     */
    public boolean workoutPerformedToday (WorkoutItem workoutItem) {
        int dayNumberNow = getDayCounter(System.currentTimeMillis());
        for (WorkoutItem checkItem : workoutHistoryHandler.workoutHistory) {
            int checkItemDay = getDayCounter(checkItem.time);
            // The history is newest first, so the first entry from an earlier day ends the search.
            if (dayNumberNow > checkItemDay)
                break;
            if (checkItemDay == dayNumberNow)
                if (checkItem.workoutName.equals(workoutItem.workoutName))
                    return true;
        }
        return false;
    }

    /**
     * Collects the history entries on dayNumber, plus copy if its time falls on that day. Newer
     * entries are skipped, and the newest-first order lets the loop stop at the first older day.
     */
    public ArrayList<WorkoutItem> getWorkoutsAtDay (int dayNumber, WorkoutItem copy) {
        ArrayList<WorkoutItem> result = new ArrayList<>();
        for (WorkoutItem history : workoutHistoryHandler.workoutHistory) {
            int checkItemDay = getDayCounter(history.time);
            if (dayNumber > checkItemDay)
                break;
            if (checkItemDay == dayNumber)
                result.add(history);
        }
        if (copy != null) {
            if (getDayCounter(copy.time) == dayNumber)
                    result.add(copy);
        }
        return result;
    }

    public ArrayList<WorkoutItem> getWorkoutsAtDate (long date, WorkoutItem copy) {
        return getWorkoutsAtDay(getDayCounter(date), copy);
    }

    /**
     * Returns true as soon as any one category's sum reaches 100 during the loop, otherwise only
     * if the total over all categories reaches 100. Example: a workout with chest 60 and legs 50
     * has no category at 100 but a total of 110, so the day passes. A day with no workouts totals
     * 0 and fails.
     */
    public boolean workoutsEnoughFitnessAtDate (int dayCount, WorkoutItem copy) {
        ArrayList<WorkoutItem> workoutListAtDate = getWorkoutsAtDay(dayCount, copy);
        ListIterator<WorkoutItem> workoutIterator = workoutListAtDate.listIterator();
        WorkoutScores scores = new WorkoutScores();
        int sum = 0;
        while (workoutIterator.hasNext()) {
            WorkoutItem workoutItem = workoutIterator.next();
            for (int i = 0; i < WorkoutScores.ID_SCORE_SIZE; i++) {
                scores.score[i] += workoutItem.workoutScores.score[i];
                sum += workoutItem.workoutScores.score[i];
                if (scores.score[i] >= 100)
                    return true;
            }
        }
        return sum >= 100;
    }

    public boolean todayWorkoutsEnoughFitness () {
        return workoutsEnoughFitnessAtDate(getDayCounter(System.currentTimeMillis()), null);
    }

    public WorkoutWeekScores getWeekScore (int weekCounter) {
        return getWeekScore (weekCounter, null);
    }

    /**
     * Covers days weekCounter*7 to weekCounter*7+6; for example, week 2 spans days 14 to 20. It
     * sums each category over every workout on those days and counts the days that pass
     * workoutsEnoughFitnessAtDate, at most 7.
     */
    public WorkoutWeekScores getWeekScore (int weekCounter, WorkoutItem copy) {
        WorkoutWeekScores workoutScores = new WorkoutWeekScores();
        for (int day = weekCounter * 7; day < weekCounter * 7 + 7; day++) {
            ListIterator<WorkoutItem> workoutIterator = getWorkoutsAtDay(day, copy).listIterator();
            while (workoutIterator.hasNext()) {
                WorkoutItem workoutItem = workoutIterator.next();
                for (int i = 0; i < WorkoutScores.ID_SCORE_SIZE; i++)
                    workoutScores.score[i] += workoutItem.workoutScores.score[i];
            }
            if (workoutsEnoughFitnessAtDate(day, copy))
                workoutScores.numDaysOfWeek++;
        }
        return workoutScores;
    }

    /**
     * Gives the day number counted from 2021-01-01, shifted by how many days that Friday lies
     * after the locale's first weekday, so day 0 and every multiple of 7 fall on the first day of
     * the week. Example: with Monday first the shift is 4, so 2021-01-01 is day 4 and day 0 is
     * Monday 2020-12-28.
     */
    public int getDayCounter (long timeStamp) {
        // sollte immer die gleiche Anzahl sein, und Sonntage zählen.
        // auch die Woche sollte immer ab dem gleichen Tag anfangen.
        calendar.set(2021, Calendar.JANUARY, 1); // 1.1.2021 - ein Freitag
        long start = calendar.getTimeInMillis();
        return numDaysBetween(start, timeStamp) + getCalendarWeekDayDiff(calendar.getFirstDayOfWeek(), Calendar.FRIDAY);
    }
    /**
     * Integer division, so days 0 to 6 form week 0.
     */
    public int getWeekCounter (long timeStamp) {
        return getDayCounter(timeStamp) / 7;
    }


    /**
     * Counts calendar days by day of year from time1 to time2, ignoring the time of day. The
     * result is negative when time2 is earlier and 0 on the same day. Example: from 2021-12-31
     * (day 365) to 2022-01-02 (day 2) it starts at 2 - 365 = -363, then adds the 365 days of 2021
     * to give 2.
     */
    public int numDaysBetween (long time1, long time2) {
        int sign = 1;
        if (time2 > time1)
            calendar.setTimeInMillis(time2);
        else {
            sign = -1;
            calendar.setTimeInMillis(time1);
        }
        int endYear = calendar.get(Calendar.YEAR);
        int diff = calendar.get(Calendar.DAY_OF_YEAR);
        if (time2 > time1)
            calendar.setTimeInMillis(time1);
        else
            calendar.setTimeInMillis(time2);

        diff -= calendar.get(Calendar.DAY_OF_YEAR);
        // Steps the earlier date forward a year at a time, adding each year's length (365 or 366),
        // until it reaches the later year.
        while (calendar.get(Calendar.YEAR) < endYear) {
            diff += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.add(Calendar.YEAR, 1);
        }
        return diff * sign;
    }

    /**
     * Gives how many days beginDay lies after beginWeek, in the range 0 to 6; adding 7 keeps the
     * value nonnegative before the modulo. Example: FRIDAY (6) after MONDAY (2) gives 4, and after
     * SUNDAY (1) gives 5.
     */
    public int getCalendarWeekDayDiff (int beginWeek, int beginDay) {
        return (beginDay + 7 - beginWeek) % 7;
    }

    /**
     * Returns the index of the first favorite with this name, or -1 if none matches.
     */
    public int workoutFavoritesPos (String workoutName) {
        for (int i = 0; i < workoutFavorites.size(); i++)
            if (workoutFavorites.get(i).workoutName.equals(workoutName)) {
                return i;
            }
        return -1;
    }

    public String workout28DaysCategory = "";
    public int workout28DaysCurrentDay = 0;
    /**
     * Bitmask of performed program days with one bit per dayIndex, so indices 0 to 31 fit in the
     * int.
     */
    public int workout28DaysCurrentDayPerformed = 0;

    /**
     * Supplies a fresh WorkoutItem for each element when getSettings reads the favorites list.
     */
    public SettingsBase newSetting ()   { return new WorkoutItem(); }
    /**
     * Takes a Calendar weekday constant, matching the bit layout of workoutRepeatWeekdaysBits.
     */
    public boolean dayOfWeekActive (int dayOfWeek) {
        int mask = 1 << dayOfWeek;
        return (workoutRepeatWeekdaysBits & mask) > 0;
    }
    /**
     * Only sets a bit; nothing here clears one.
     */
    void setDayOfWeekActive (int dayOfWeek) {
        int mask = 1 << dayOfWeek;
        workoutRepeatWeekdaysBits |= mask;
    }
    public boolean getWorkout28DaysPerformed (int dayIndex) {
        int mask = 1 << dayIndex;
        return (workout28DaysCurrentDayPerformed & mask) > 0;
    }
    public void setWorkout28DaysPerformed (int dayIndex) {
        int mask = 1 << dayIndex;
        workout28DaysCurrentDayPerformed |= mask;
    }

    /**
     * Lists the active days from Monday to Sunday whatever the bit order, joined through
     * Tools.addCommaList. Returns an empty string when no day is active.
     */
    public String getWeekRepeatString (Context context) {
        String activeDays = "";
        if (dayOfWeekActive(Calendar.MONDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Mondays));
        if (dayOfWeekActive(Calendar.TUESDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Tuesdays));
        if (dayOfWeekActive(Calendar.WEDNESDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Wednesdays));
        if (dayOfWeekActive(Calendar.THURSDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Thursdays));
        if (dayOfWeekActive(Calendar.FRIDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Fridays));
        if (dayOfWeekActive(Calendar.SATURDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Saturdays));
        if (dayOfWeekActive(Calendar.SUNDAY))
            activeDays = Tools.addCommaList(activeDays, context.getString(R.string.Sundays));
        return activeDays;
    }


    /**
     * Reads each field under its key with the current value as default, so the keys must match
     * putSettings exactly. The favorites read passes this handler so that newSetting creates the
     * WorkoutItem elements.
     */
    public void getSettings () {
        workoutFavorites = get("workoutFavorites", workoutFavorites, this);
        quickStartWorkout = (WorkoutItem) get("quickStartWorkout", quickStartWorkout);
        workout28DaysCategory = get("workout28DaysCategory", workout28DaysCategory);
        workout28DaysCurrentDay = get("workout28DaysCurrentDay", workout28DaysCurrentDay);
        workout28DaysCurrentDayPerformed = get("workout28DaysCurrentDayPerformed", workout28DaysCurrentDayPerformed);
        remindTraining = get("remindTraining", remindTraining);
        quickerStart = get("quickerStart", quickerStart);
        workoutRemindHour = get("workoutRemindHour", workoutRemindHour);
        workoutRemindMinute = get("workoutRemindMinute", workoutRemindMinute);
        workoutRepeatWeekdaysBits = get("workoutRepeatWeekdaysBits", workoutRepeatWeekdaysBits);
    }

    /**
     * The history is not written here; saveWorkoutHistory stores it.
     */
    public void putSettings () {
        put("workoutFavorites", workoutFavorites);
        put("quickStartWorkout", quickStartWorkout);
        put("workout28DaysCategory", workout28DaysCategory);
        put("workout28DaysCurrentDay", workout28DaysCurrentDay);
        put("workout28DaysCurrentDayPerformed", workout28DaysCurrentDayPerformed);
        put("remindTraining", remindTraining);
        put("quickerStart", quickerStart);
        put("workoutRemindHour", workoutRemindHour);
        put("workoutRemindMinute", workoutRemindMinute);
        put("workoutRepeatWeekdaysBits", workoutRepeatWeekdaysBits);
    }

    @Override
    public String toString() {
        return  ", lastWorkout:" + quickStartWorkout.toString() + ", numFavorites" + workoutFavorites.size() +
                ", workout28DaysCategory" + workout28DaysCategory +
                ", workout28DaysCurrentDay" + workout28DaysCurrentDay +
                ", workout28DaysCurrentDayPerformed" + workout28DaysCurrentDayPerformed +
                ", quickerStart" + quickerStart +
                ", workoutRemindHour" + workoutRemindHour +
                ", workoutRemindMinute" + workoutRemindMinute +
                ", workoutRepeatWeekdaysBits" + workoutRepeatWeekdaysBits +
                ", remindTraining" + remindTraining;
    }

    /**
     * Gives today's date at the reminder hour and minute with zero seconds, which may already be
     * past. A local Calendar leaves the shared field alone.
     */
    public long getRemindTime () {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, workoutRemindHour);
        calendar.set(Calendar.MINUTE, workoutRemindMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Replaces any loaded history with a new handler filled from the app settings.
     */
    public void loadWorkoutHistory (Context context) {
        SharedPreferences settings = Tools.getSettings(context);
        workoutHistoryHandler = new WorkoutHistoryHandler();
        workoutHistoryHandler.getSettings(settings);
    }

    /**
     * commit writes synchronously and returns only after the values are stored.
     */
    public void saveWorkoutHistory (Context context) {
        SharedPreferences settings = Tools.getSettings(context);
        SharedPreferences.Editor editor = settings.edit();
        workoutHistoryHandler.putSettings(editor);
        editor.commit();
    }

}
