/*
 * Runs the wake-up show activity under Robolectric with two stored countdowns and checks its
 * paging. A morning show built by Tools.createWakeupShowData slides page by page and then
 * finishes; a touch stops that, and the dots jump to their page. Opening a countdown from its page
 * holds the slide until the result comes back, and the main screen's countdowns button starts a
 * single show of the countdowns. Time moves only through the paused main looper via advance, so
 * each assert sees the show at an exact millisecond.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListHandler;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The wake-up show: its pages, auto-slide, touch, dots, and the show the countdowns button opens. */
@RunWith(RobolectricTestRunner.class)
public class WakeupShowTest {

    Context context = RuntimeEnvironment.getApplication();
    AppSettings appSettings;

    @Before
    public void setUp() {
        appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        // The two countdowns are saved before any show starts: they give the countdown page
        // entries to tap and the single countdown show its two pages.
        appSettings.countdownListHandler.countdownList.add(new CountdownSettings("Holiday"));
        appSettings.countdownListHandler.countdownList.add(new CountdownSettings("Exam"));
        Tools.saveAppSettings(context, appSettings);
    }

    WakeupShow startShow(Intent intent) {
        // Reports window focus, then runs the main-looper tasks posted during start-up, so the
        // pages exist when the test looks at them.
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return show;
    }

    Intent showIntent(WakeupShowData data) {
        Intent intent = new Intent(context, WakeupShow.class);
        // The settings travel as an extra next to the show data, which toIntent adds.
        intent.putExtra("appSettings", appSettings);
        data.toIntent(intent);
        return intent;
    }

    /** As after an alarm: good morning (5 s) and the countdowns (7 s), sliding by themselves. */
    WakeupShow startMorningShow() {
        return startShow(showIntent(Tools.createWakeupShowData(true, false, 0, false, 0, true,
                false, 0, true, "Hello you", 5, true, 7, 1f,
                Tools.SELECT_COUNTDOWN_NO, "", appSettings.countdownListHandler, false, 0, false, null)));
    }

    static void advance(long millis) {
        // Runs, in order, every main-looper task due within the next millis; this is how the
        // delayed slides and the show's end fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void autoSlideShowsEveryPageForItsTimeThenEndsTheShow() {
        WakeupShow show = startMorningShow();
        advance(100);
        assertEquals(2, show.viewPager.getAdapter().getCount());
        View morning = show.fragmentPages.get(0).getView();
        assertEquals("Hello you", ((TextView) morning.findViewById(R.id.goodMorningText)).getText().toString());
        assertTrue(show.fragmentPages.get(1) instanceof WakeupShowCountdownPage);

        // Good morning holds for 5 s: at 100 + 4800 = 4900 ms the pager is still on page 0, and at
        // 5100 ms it is on page 1.
        advance(4800);
        assertEquals(0, show.viewPager.getCurrentItem());
        advance(200);
        assertEquals(1, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());
        // the scroll (weatherSlideDuration) and the countdowns' 7 s
        advance(show.mDuration + 7000);
        assertTrue(show.isFinishing());
    }

    @Test
    public void aTouchStopsTheAutoSlideAndTheDotsJumpToTheirPage() {
        WakeupShow show = startMorningShow();
        // A single down event at (10, 10) is enough; after it, a whole minute passes with no slide
        // and no end.
        show.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        advance(60000);
        assertEquals(0, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());

        assertEquals(2, show.dotsLayout.getChildCount());
        // There is one dot per page, and clicking the second one moves the pager to index 1.
        show.dotsLayout.getChildAt(1).performClick();
        assertEquals(1, show.viewPager.getCurrentItem());
    }

    @Test
    public void aCountdownOpenedFromTheShowHoldsTheAutoSlideTillItComesBackChanged() {
        WakeupShow show = startMorningShow();
        advance(5100);
        WakeupShowCountdownPage page = (WakeupShowCountdownPage) show.fragmentPages.get(1);
        // Tapping the first countdown opens its edit screen for a result; while that screen is
        // out, a minute passes without the show ending.
        page.countdownListLayout.getChildAt(0).performClick();
        ShadowActivity.IntentForResult change = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(CountdownEasyActivity.class.getName(), change.intent.getComponent().getClassName());
        advance(60000);
        assertFalse(show.isFinishing());

        // back with the change the pages reload and slide once more, each for its time
        shadowOf(show).receiveResult(change.intent, Activity.RESULT_OK, change.intent);
        advance(5100);
        assertEquals(1, show.viewPager.getCurrentItem());
        advance(show.mDuration + 6800);
        assertFalse(show.isFinishing());
        advance(200);
        assertTrue(show.isFinishing());
    }

    @Test
    public void theCountdownsButtonOpensAShowOfTheCountdowns() {
        ActivityController<FullscreenActivity> clockController = Robolectric.buildActivity(FullscreenActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        FullscreenActivity clock = clockController.get();
        clock.findViewById(R.id.countdowns).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the first time a tip comes first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
        // The clock is torn down before the show is built from the intent the clock started.
        clockController.pause().stop().destroy();
        assertEquals(WakeupShow.SINGLE_SHOW, started.requestCode);
        Intent intent = started.intent;
        assertEquals(WakeupShow.class.getName(), intent.getComponent().getClassName());

        // The show runs from the clock's own intent, so the two countdowns saved in setUp give two
        // pages.
        WakeupShow show = startShow(intent);
        // one page per countdown, no auto-slide
        assertEquals(2, show.viewPager.getAdapter().getCount());
        assertTrue(show.fragmentPages.get(0) instanceof WakeupShowCountdownPage);
        advance(120000);
        assertEquals(0, show.viewPager.getCurrentItem());
        assertFalse(show.isFinishing());

        // compact: all countdowns on one page
        show.compactImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, show.viewPager.getAdapter().getCount());

        show.settingsImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppSettingsActivity.class.getName(),
                shadowOf(show).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aShowWithoutPagesEndsAtOnce() {
        // Empty show data yields no pages, and the show is already finishing right after setup,
        // without any looper idling.
        WakeupShow show = Robolectric.buildActivity(WakeupShow.class, showIntent(new WakeupShowData())).setup().get();
        assertTrue(show.isFinishing());
    }
}
