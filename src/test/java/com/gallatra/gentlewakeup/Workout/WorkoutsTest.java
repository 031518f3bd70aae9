/*
 * Covers the workout feature end to end under Robolectric. It checks finishing workouts and the
 * medals they earn, the history screen, and the timing by which a category screen decides a video
 * workout is done. It also checks the 28-day programme, the training reminder's alarm and
 * notification, and the workout page of the show with its quick start. State lives in the app's
 * preferences: storedSettings reloads AppSettings and the workout history, catalogue takes entries
 * from the workout lists Tools builds, and finish starts the screen that records a workout when
 * done is clicked. Time is simulated by building workouts with noon or moving a workout's start
 * back, not by advancing a clock.
 */
package com.gallatra.gentlewakeup.Workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    AppSettings storedSettings() {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        appSettings.workoutHandler.loadWorkoutHistory(context);
        return appSettings;
    }

    WorkoutItem catalogue(AppSettings appSettings, String category, int index) {
        // Takes the entry at index from the category's list as built by Tools; the "x" argument is
        // passed through as it is.
        return Tools.getWorkoutItemsForCategory(context, category, "x", appSettings).get(index);
    }

    /** Noon of the day that is this many days from today. */
    long noon(int daysFromToday) {
        // The hour is set before the day moves, so -2 gives 12 o'clock two days ago; minutes and
        // seconds keep their current values.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    WorkoutFinished finish(WorkoutItem workout, String categoryValue) {
        Intent intent = new Intent(context, WorkoutFinished.class);
        intent.putExtra("workoutItem", workout);
        intent.putExtra("categoryValue", categoryValue);
        return Robolectric.buildActivity(WorkoutFinished.class, intent).setup().get();
    }

    @Test
    public void sevenGoodDaysEarnTheBronzeMedalShownOnFinishAndInTheHistory() {
        AppSettings appSettings = storedSettings();
        int today = appSettings.workoutHandler.getDayCounter(System.currentTimeMillis());
        // The loop runs over the seven day counters starting at week counter × 7, which the test
        // treats as today's week.
        int weekStart = appSettings.workoutHandler.getWeekCounter(System.currentTimeMillis()) * 7;
        // the complete full-body workout scores 100 in every area: 7 of them reach the week's goal
        for (int day = weekStart; day < weekStart + 7; day++) {
            // Today is skipped here because the workout finished below supplies it, so the history
            // ends with 7 entries, one per day.
            if (day == today)
                continue;
            WorkoutItem w = catalogue(appSettings, "workout_full_body", 1);
            // day - today is the offset in days, which puts each workout at noon of its day.
            w.time = noon(day - today);
            appSettings.workoutHandler.addWorkoutToHistory(w);
        }
        // Saved so that the finished screen, started with only its intent, sees the six earlier
        // days.
        appSettings.workoutHandler.saveWorkoutHistory(context);

        WorkoutItem last = catalogue(appSettings, "workout_full_body", 1);
        last.time = System.currentTimeMillis();
        WorkoutFinished finished = finish(last, "workout_full_body");
        // The seventh good day shows bronze as the new award and hides the next-award card.
        assertEquals(View.VISIBLE, finished.newAwardCardView.getVisibility());
        assertEquals(R.drawable.medal_bronze, shadowOf(finished.newAwardImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, finished.nextAwardCardView.getVisibility());
        finished.done.performClick();
        assertTrue(finished.isFinishing());

        // The history screen opened after done sees all 7 entries, so done must have stored
        // today's workout.
        WorkoutHistory history = Robolectric.buildActivity(WorkoutHistory.class).setup().get();
        assertEquals(View.VISIBLE, history.bronzeLayout.getVisibility());
        assertEquals(View.GONE, history.silverLayout.getVisibility());
        assertEquals(7, history.appSettings.workoutHandler.workoutHistoryHandler.workoutHistory.size());
        // the day's list shows today's workout
        assertEquals(1, history.workoutsLayout.getChildCount());
    }

    @Test
    public void withoutAMedalBronzeIsTheNextAndCancelRecordsNothing() {
        AppSettings appSettings = storedSettings();
        WorkoutItem w = catalogue(appSettings, "workout_abs", 0);
        w.time = System.currentTimeMillis();
        // A single abs workout earns nothing: the new-award card is gone, and bronze is shown as
        // the next award.
        WorkoutFinished finished = finish(w, "workout_abs");
        assertEquals(View.GONE, finished.newAwardCardView.getVisibility());
        assertEquals(R.drawable.medal_bronze, shadowOf(finished.nextAwardImage.getDrawable()).getCreatedFromResId());
        // cancel records nothing
        finished.cancelled.performClick();
        assertEquals(0, storedSettings().workoutHandler.workoutHistoryHandler.workoutHistory.size());
    }

    @Test
    public void aWorkoutOpensItsVideoAndAfterHalfItsTimeTheFinishedScreen() {
        Intent intent = new Intent(context, CategoryWorkouts.class);
        intent.putExtra("categoryValue", "workout_abs");
        intent.putExtra("categoryEntry", "Abs");
        CategoryWorkouts category = Robolectric.buildActivity(CategoryWorkouts.class, intent).setup().get();
        // Tapping a workout's text first asks for the disclaimer; accepting it starts the video
        // link for a result.
        category.workoutRows.getChildAt(0).findViewById(R.id.workoutText).performClick();
        // the YouTube disclaimer, accepted
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult video = shadowOf(category).getNextStartedActivityForResult();
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abs_basic_10"), video.intent.getData());

        // back from the video at once: not finished yet
        category.onWindowFocusChanged(true);
        assertNull(shadowOf(category).getNextStartedActivityForResult());
        // abs_basic_10 takes 10 minutes: 6 minutes later the finished screen opens with it
        category.postWorkoutItem.time -= TimeUnit.MINUTES.toMillis(6);
        category.onWindowFocusChanged(true);
        ShadowActivity.IntentForResult finished = shadowOf(category).getNextStartedActivityForResult();
        assertEquals(WorkoutFinished.class.getName(), finished.intent.getComponent().getClassName());
        assertEquals("abs_basic_10", ((WorkoutItem) finished.intent.getSerializableExtra("workoutItem")).workoutName);
    }

    @Test
    public void the28DaysProgrammeIsChosenAndMovesOnWhenTheDayIsDone() {
        Intent intent = new Intent(context, CategoryWorkouts.class);
        intent.putExtra("categoryValue", "workout_28_days");
        intent.putExtra("categoryEntry", "28 days");
        CategoryWorkouts category = Robolectric.buildActivity(CategoryWorkouts.class, intent).setup().get();
        // before the start, a tap picks the programme
        category.workoutRows.getChildAt(0).findViewById(R.id.workoutText).performClick();
        ShadowLooper.idleMainLooper();
        AppSettings appSettings = storedSettings();
        assertEquals("program_beginner", appSettings.workoutHandler.workout28DaysCategory);
        assertEquals(0, appSettings.workoutHandler.workout28DaysCurrentDay);

        // day 0 of the beginner programme has two workouts: the first one marks itself
        ArrayList<WorkoutItem> day0 = Tools.workout28DaysGetNextWorkouts(context, appSettings);
        assertEquals(2, day0.size());
        day0.get(0).time = System.currentTimeMillis();
        // Finishing one of day 0's two workouts keeps the day at 0 and marks workout 0 as
        // performed, but the day does not yet count as done today.
        finish(day0.get(0), "workout_28_days").done.performClick();
        appSettings = storedSettings();
        assertEquals(0, appSettings.workoutHandler.workout28DaysCurrentDay);
        assertTrue(appSettings.workoutHandler.getWorkout28DaysPerformed(0));
        assertFalse(Tools.workout28DaysPerformedToday(context, appSettings));

        // the second one finishes the day: the programme moves to day 1, for tomorrow
        day0.get(1).time = System.currentTimeMillis();
        // The second workout completes the day: the day moves to 1,
        // workout28DaysCurrentDayPerformed goes back to 0, today counts as done, and a newly
        // opened screen shows tomorrow.
        finish(day0.get(1), "workout_28_days").done.performClick();
        appSettings = storedSettings();
        assertEquals(1, appSettings.workoutHandler.workout28DaysCurrentDay);
        assertEquals(0, appSettings.workoutHandler.workout28DaysCurrentDayPerformed);
        assertTrue(Tools.workout28DaysPerformedToday(context, appSettings));
        category = Robolectric.buildActivity(CategoryWorkouts.class, intent).setup().get();
        assertEquals(context.getString(R.string.tomorrow), category.tomorrow.getText().toString());
    }

    WorkoutsSettingsActivity.WorkoutsFragment openWorkoutSettings() {
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = storedSettings();
        data.mInAppInfo = data.mAppSettings.PRODUCT_WORKOUTS;
        Intent intent = new Intent(context, WorkoutsSettingsActivity.class);
        data.toIntent(intent);
        WorkoutsSettingsActivity screen = Robolectric.buildActivity(WorkoutsSettingsActivity.class, intent).setup().get();
        // Settings and the workouts product go into the intent through BaseSettingsData, and the
        // screen's preference fragment is returned.
        return (WorkoutsSettingsActivity.WorkoutsFragment) screen.mPrefFragment;
    }

    @Test
    public void theReminderRingsAtTheChosenTimeOnlyOnChosenDaysWithoutEnoughWorkout() {
        WorkoutsSettingsActivity.WorkoutsFragment settings = openWorkoutSettings();
        Preference remind = settings.findPreference("remindTraining");
        // The listeners are called directly with the values a user would choose: on, 7:45, and
        // today's weekday as the only day.
        remind.getOnPreferenceChangeListener().onPreferenceChange(remind, true);
        settings.findPreference("workoutRemindTime").performClick(settings.getPreferenceScreen());
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Calendar's DAY_OF_WEEK runs from 1 to 7 and is put into the day set as a string.
        int todayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        MultiSelectListPreference days = (MultiSelectListPreference) settings.findPreference("workoutRemindDays");
        days.getOnPreferenceChangeListener().onPreferenceChange(days, new HashSet<>(Collections.singleton(String.valueOf(todayOfWeek))));

        AppSettings appSettings = storedSettings();
        assertTrue(appSettings.workoutHandler.remindTraining);
        assertEquals(7, appSettings.workoutHandler.workoutRemindHour);
        assertEquals(45, appSettings.workoutHandler.workoutRemindMinute);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The next alarm is at 7:45 and lies in the future, whatever day that falls on.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        WorkoutReminder reminder = new WorkoutReminder();
        // A reminder fired on a chosen day with no workout yet posts one notification; cancelling
        // it leaves none for the next check.
        reminder.onReceive(context, new Intent(context, WorkoutReminder.class));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        WorkoutReminder.osNotifyCancelTraining(context);

        // today's goal met: no reminder
        WorkoutItem w = catalogue(appSettings, "workout_full_body", 1);
        w.time = System.currentTimeMillis();
        appSettings.workoutHandler.addWorkoutToHistory(w);
        appSettings.workoutHandler.saveWorkoutHistory(context);
        // After a full-body workout now, the day's goal is met and the reminder posts nothing.
        reminder.onReceive(context, new Intent(context, WorkoutReminder.class));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // another day chosen: no reminder either, and switched off the alarm goes
        appSettings.workoutHandler.workoutHistoryHandler.workoutHistory.clear();
        appSettings.workoutHandler.saveWorkoutHistory(context);
        settings = openWorkoutSettings();
        days = (MultiSelectListPreference) settings.findPreference("workoutRemindDays");
        // todayOfWeek % 7 + 1 is the next weekday, with 7 wrapping to 1, so today is no longer
        // chosen. The history was cleared, so only the day rule keeps the reminder silent.
        days.getOnPreferenceChangeListener().onPreferenceChange(days, new HashSet<>(Collections.singleton(String.valueOf(todayOfWeek % 7 + 1))));
        reminder.onReceive(context, new Intent(context, WorkoutReminder.class));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        remind = settings.findPreference("remindTraining");
        // Turning the reminder off removes the scheduled alarm.
        remind.getOnPreferenceChangeListener().onPreferenceChange(remind, false);
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    @Test
    public void aTapOnTheReminderOpensTheWorkoutPage() {
        AppSettings appSettings = storedSettings();
        appSettings.workoutHandler.remindTraining = true;
        // The reminder is stored as on with this weekday bit value, then fired directly through
        // onReceive.
        appSettings.workoutHandler.workoutRepeatWeekdaysBits = 0xFE;
        Tools.saveAppSettings(context, appSettings);
        new WorkoutReminder().onReceive(context, new Intent(context, WorkoutReminder.class));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the intent it would start, and
        // that intent opens the show.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, tap).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        // The show opened from the tap has the workout page as its first fragment.
        assertTrue(show.getSupportFragmentManager().getFragments().get(0) instanceof WakeupShowWorkoutPage);
    }

    @Test
    public void theChooseDialogPicksTheTappedWorkout() {
        AppSettings appSettings = storedSettings();
        // favourites: one of my activities (no video) before a video workout
        appSettings.workoutHandler.workoutFavorites.add(catalogue(appSettings, "workout_my_activities", 0));
        appSettings.workoutHandler.workoutFavorites.add(catalogue(appSettings, "workout_stretch", 1));
        Tools.saveAppSettings(context, appSettings);
        // Reloaded after saving, so the page gets the settings as stored.
        appSettings = storedSettings();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WakeupShowWorkoutPage page = new WakeupShowWorkoutPage();
        WakeupShowData data = new WakeupShowData();
        data.requestCode = 4;
        // The page gets a NoShow callback and is attached with commitNow, so its views exist
        // before the clicks below.
        page.init(Tools.getSettings(context), host, host, appSettings, new NoShow(), data, host.getResources().getDisplayMetrics(), 0);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.choose.performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // The category dialog lists Favourites first; choosing it opens a second list of workouts.
        assertEquals("Favourites", categories.getListView().getAdapter().getItem(0).toString());
        shadowOf(categories).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog workouts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one of the two favourites is offered, and choosing it sets the quick start.
        assertEquals(1, workouts.getListView().getAdapter().getCount());
        shadowOf(workouts).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        // The quick start changes both in the page's settings and in storage, and its label begins
        // with the favourite's display name.
        assertEquals("stretch_yoga_30", page.mAppSettings.workoutHandler.quickStartWorkout.workoutName);
        assertEquals("stretch_yoga_30", storedSettings().workoutHandler.quickStartWorkout.workoutName);
        assertTrue(page.quickStartWorkoutName.getText().toString().startsWith(appSettings.workoutHandler.workoutFavorites.get(1).workoutDisplayName));
    }

    /** The show the main screen's Sport icon opens. */
    WakeupShow openSportShow() {
        // The main screen gets focus and its Sport icon is clicked. The main screen is destroyed
        // before the show is built from the intent it started.
        ActivityController<FullscreenActivity> main = Robolectric.buildActivity(FullscreenActivity.class).setup().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        main.get().findViewById(R.id.workout).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop().destroy();
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, intent).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        return show;
    }

    @Test
    public void theDefaultQuickStartKeepsItsMinutesAfterAWorkout() {
        WakeupShow show = openSportShow();
        WakeupShowWorkoutPage page = (WakeupShowWorkoutPage) show.getSupportFragmentManager().getFragments().get(0);
        // Start opens the category screen for the quick start; accepting the disclaimer there
        // starts the video.
        page.start.performClick();
        ShadowActivity.IntentForResult started = shadowOf(show).getNextStartedActivityForResult();
        ActivityController<CategoryWorkouts> categoryController = Robolectric.buildActivity(CategoryWorkouts.class, started.intent).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(categoryController.get()).getNextStartedActivityForResult());
        // turned while the video runs: the workout goes on and is not started again
        CategoryWorkouts category = categoryController.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(category).getNextStartedActivityForResult());
        // Moving the start 3 minutes back passes more than half of the 5-minute quick start, so
        // the next focus opens the finished screen.
        category.postWorkoutItem.time -= TimeUnit.MINUTES.toMillis(3);
        category.onWindowFocusChanged(true);
        Intent finishedIntent = shadowOf(category).getNextStartedActivityForResult().intent;
        WorkoutFinished finished = Robolectric.buildActivity(WorkoutFinished.class, finishedIntent).setup().get();
        // done records the workout, and both screens then get RESULT_CANCELED back.
        finished.done.performClick();
        shadowOf(category).receiveResult(finishedIntent, Activity.RESULT_CANCELED, null);
        shadowOf(show).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        WorkoutItem quickStart = page.mAppSettings.workoutHandler.quickStartWorkout;
        // The quick start still lasts 5 minutes in the page's settings and label, and the recorded
        // workout has the same minutes and scores.
        assertEquals(5, quickStart.minutes);
        assertTrue(page.quickStartWorkoutName.getText().toString().contains("5"));
        WorkoutItem done = storedSettings().workoutHandler.workoutHistoryHandler.workoutHistory.get(0);
        assertEquals(5, done.minutes);
        assertEquals(Arrays.toString(done.workoutScores.score), Arrays.toString(quickStart.workoutScores.score));
    }

    /** The show around the page: ads never due. */
    static class NoShow implements WakeupShowCallback {
        public void addCountdown() {}
        public void changeCountdown(int position) {}
        public void setTitleText(String titleText) {}
        public void onSubShowEnd(int nextSubShow) {}
        public void onTapped() {}
        public void onSubShowPrepareEndMultiCall() {}
        public void onInitFinished() {}
        public void weatherFailed() {}
        public void setErrorText(String error) {}
        public boolean isFirstTime() { return false; }
        /**
         * Runs the listener at once, so whatever waits for an ad goes on immediately.
         */
        public void showAdIfNeeded(ListenerEvent listener) { listener.onEvent(); }
    }
}
