package com.gallatra.gentlewakeup;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity {

    public static boolean lampOn = false;

    public static boolean flashLightOn = false;
    long flashLightStartTime = 0;

    AlarmManagement alarmManagement;

    Context context;
    AppSettings mAppSettings;
    DisplayMetrics metrics;

    View iconFrame, iconTopFrame;
    View mainFrame;
    View infoFrame;
    View notifyFrame2;
    View clockInfoFrame;

    private TextView mNotifyText;

    private SeekBar mUnlock;

    PowerManager.WakeLock wake;
    private final Handler mHideHandler = new Handler();
    private final Handler quickLightAutoOffHandler = new Handler();

    boolean iconFrameVisible;

    int setBrightness;
    float setVolume;
    float setMainFrameAlpha;

    AdManager adManager = new AdManager();

    /**
     * The flag is set on the handler's thread, and the views are updated on the UI thread.
     */
    private final Runnable hideIconFrame = new Runnable() {
        @Override
        public void run() {
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setIconFrameVisibility();
                }
            });
        }
    };

    private final Runnable quickLightOff = new Runnable() {
        @Override
        public void run() {
            if (quickLight) setQuickLight(false, false, false);
        }
    };

    boolean quickLight = false;

    boolean shouldBeFullscreen;

    boolean lightStarted = false;
    boolean soundStarted = false;
    boolean vibrationStarted = false;

    float setSunAlpha = (float)1.0;
    PowerManager powerManager;
    public FirebaseAnalytics eventLogger;

    int[] screenSaverOffset;
    boolean pauseThread;
    int snoozeCount,snoozeStartedMinutes;

    public enum Mode {
        SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP;
    }

    public static Mode mode;

    boolean batteryToLow;

    int soundProviderIndex;
    boolean deactivateMediaPlayer = false;
    boolean snoozedBefore;

    FullscreenSettings fullscreenSettings = new FullscreenSettings();

    BrightnessManager brightnessManager;
    boolean softSnoozeRequested;

    boolean snoozePossible() {

        long time = System.currentTimeMillis();
        // Whole minutes since wakeUpTime, truncated toward zero; for example, 150000 ms gives 2.
        int minutesTime = (int) (time - fullscreenSettings.wakeUpTime) / 1000 / 60;
        // Both lengths are asked for snoozeCount + 1, the snooze that would follow, not the one
        // already taken.
        int virtualWithoutRise = fullscreenSettings.mAlarmSettings.snoozeLengthWithoutRise(snoozeCount + 1);
        int virtualWithRise = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount + 1);
        addLog(context, "snooze", "snoozeLengthWithoutRise: " + virtualWithoutRise);
        addLog(context, "snooze", "rampDurationMinutesAfterSnooze: " + virtualWithRise);

        // Snooze is refused once the window or the count is used up, when the next snooze would
        // last zero minutes, when the battery is low, while already snoozing, and within the first
        // 2000 ms after wakeUpStartTime.
        return fullscreenSettings.mAlarmSettings.snoozePossible &&
                minutesTime <= fullscreenSettings.mAlarmSettings.snoozePossibleMinutes &&
                snoozeCount < fullscreenSettings.mAlarmSettings.snoozePossibleTimes &&
                virtualWithoutRise + virtualWithRise > 0 &&
                !batteryToLow && mode != Mode.SNOOZE &&
                time - fullscreenSettings.wakeUpStartTime > 2000
                ;
    }

    void transitToSnooze(boolean softSnoozeRequested) {

      addLog(context, "Lifecycle", "transitToSnooze: " + softSnoozeRequested);
      this.softSnoozeRequested = softSnoozeRequested;
      // transitToIdle runs first so that the mode set next is not overwritten by the idle
      // transition.
      transitToIdle(false);

      mode = Mode.SNOOZE;
      snoozeCount++;

      addLog(context, "snooze", "snoozeCount: " + snoozeCount);

      int minutesNow = (int) (System.currentTimeMillis() - fullscreenSettings.wakeUpTime) / 1000 / 60;
      // A soft snooze keeps the quick light on and the screen awake; a hard snooze turns the quick
      // light off and releases the wake lock.
      setQuickLight(softSnoozeRequested? true:false, true, false);
      snoozeStartedMinutes = minutesNow;
      addLog(context, "snooze", "setting snoozeStartedMinutes to " + snoozeStartedMinutes);
      setVolume = fullscreenSettings.mAlarmSettings.soundSnoozeVolume;
      // The media player is stopped on a hard snooze or when the snooze volume is zero.
      if (setVolume == 0 || !softSnoozeRequested ) deactivateMediaPlayer = true;

      if (fullscreenSettings.mAlarmSettings.lightUseFlashlight) setFlashLight(context, fullscreenSettings.mAlarmSettings.flashLightCameraId, false);
      if (!softSnoozeRequested) clearWakeupDeviceAndScreen(false);

      // Scheduled last, after snoozeCount and snoozeStartedMinutes have been updated.
      scheduleSnoozeAlarm();
    }

    void scheduleSnoozeAlarm() {
        long time = System.currentTimeMillis();
        long snoozeTime = getSnoozeFinishTime();
        alarmManagement.scheduleSystemAlarm(context, 32002, snoozeTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        addLog(context, "snooze", "schedule: " + snoozeTime + " " +
                simpleDateFormat.format(snoozeTime));

        SharedPreferences shp = Tools.getSettings(context);
        SharedPreferences.Editor edit = shp.edit();
        edit.putInt("snoozeAlarm",32002);
        // commit() writes synchronously, so the id is stored before this method returns; the
        // stored value must match the request code used above.
        edit.commit();
    }

    void transitFromSnoozeToWakeup() {
        addLog(context, "snooze", "transitFromSnoozeToWakeup");
        snoozedBefore = true;
        // Clearing the started flags lets light, sound and vibration start again in the wakeup
        // loop.
        clearStartedStates();
        mode = Mode.WAKEUP;
        wakeupDeviceAndScreen(true, fullscreenSettings.mAlarmSettings.lightActive);
    }

    public void setIconFrameVisibility() {
        Tools.setVisibility(iconFrame, iconFrameVisible);
        Tools.setVisibility(iconTopFrame, iconFrameVisible);
    }

    /**
     * The wake lock is changed only when suppressUserInteraction is true; otherwise only the flag
     * changes.
     */
    void setQuickLight(boolean setOn, boolean suppressUserInteraction, boolean mayAutoDeactivate) {
        addLog(context, "", "setQuickLight " + setOn);
        quickLight = setOn;
        if ( suppressUserInteraction ) {
            if (quickLight) wakeupDeviceAndScreen(true, true);
            else clearWakeupDeviceAndScreen(false);
        }
        // Auto-off after 20000 ms is scheduled only when switching on; quickLightOff does nothing
        // if the light is already off.
        if ( quickLight && mayAutoDeactivate ) quickLightAutoOffHandler.postDelayed(quickLightOff, 20000);
    }

    public int clockInfoFrameOffsetWidth() {
        return (infoFrame.getWidth() - clockInfoFrame.getWidth()) / 2;
    }

    public int clockInfoFrameOffsetHeight() {
        return (infoFrame.getHeight() - clockInfoFrame.getHeight()) / 2;
    }

    public void centerClockInfo(boolean moveX, boolean moveY) {
        if (moveX) clockInfoFrame.setX(clockInfoFrameOffsetWidth());
        if (moveY) clockInfoFrame.setY(clockInfoFrameOffsetHeight());
    }

    public int getClockInfoCircleSize() {
        // The shorter screen side minus a 150-unit screen fraction, so the circle fits in portrait
        // and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels) - Tools.screenFraction(150, metrics);
    }

    public int getClockInfoWidthForScale(float sunScale) {
        int minScaleSize = getClockInfoCircleSize();
        // Linear blend: scale 0 gives the circle size and 1 the full infoFrame width; for a circle
        // of 900, a width of 1080 and a scale of 0.5, this gives 990.
        return Math.round(minScaleSize + (infoFrame.getWidth() - minScaleSize) * sunScale);
    }

    public int getClockInfoHeightForScale(float sunScale) {
        // Height starts at 70% of the circle size, with integer division: 900 gives 630.
        int minScaleSize = getClockInfoCircleSize() * 7 / 10;
        return Math.round(minScaleSize + (infoFrame.getHeight() - minScaleSize) * sunScale);
    }

    public void clockInfoScale(float sunFraction) {
        ViewGroup.LayoutParams lp = clockInfoFrame.getLayoutParams();
        lp.width = getClockInfoWidthForScale(sunFraction);
        lp.height = getClockInfoHeightForScale(sunFraction);

        clockInfoFrame.setLayoutParams(lp);
        centerClockInfo(true, true);
    }

    public void resetClockInfoFrame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clockInfoScale(0);
                setClockInfoMaxLines(1);
            }
        });
    }

    public void setBrightnessValues() {

      if ( mode == Mode.NIGHT_CLOCK ) {
        // With icons hidden in night clock mode, the sun is hidden and the main frame drawn at
        // full alpha in fullscreen.
        if (iconFrameVisible) {
            resetClockInfoFrame();
            screenSaverOffset[0] = screenSaverOffset[1] = 0;
            setSunAlpha = 1;
            setMainFrameAlpha = lampOn ? mAppSettings.lightAlpha : mAppSettings.nightModeHandler.infoAlphaNightModeMoon;
        } else {
            setSunAlpha = 0;
            setMainFrameAlpha = 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forceFullscreen();
                }
            });
        }
      } else {
        resetClockInfoFrame();
        screenSaverOffset[0] = screenSaverOffset[1] = 0;
        setSunAlpha = 1;
        setMainFrameAlpha = lampOn? mAppSettings.lightAlpha : mAppSettings.offAlpha;
      }
      calcSetInfoAlpha();
    }

    public void clearAutoHideSchedules() {
        mHideHandler.removeCallbacks(hideIconFrame);
    }

    public void scheduleAutoHideIfNeeded() {
        clearAutoHideSchedules();
        // Buttons are never auto-hidden while an alarm or sleep is active; otherwise they hide
        // after 5000 ms.
        if (!anAlarmOrSleepIsActive()) {
            if ( iconFrameVisible && mAppSettings.autoHideButtons) mHideHandler.postDelayed(hideIconFrame, 5000);
        }
    }

    public void onInfoFrame(View view) {
      if ( Tools.SCREENSHOT ) {
          prepareScreenshot();
      } else {
        addLog(context, "InfoFrame","onInfoFrame mode: " + mode);
        // Every path after this point reaches resumeThreadFromPause at the end.
        pauseThread();
        if ( !anAlarmOrSleepIsActive() ) {
          iconFrameVisible = !iconFrameVisible;
          setIconFrameVisibility();
          // Hiding the icons in night clock mode also turns off the lamp and the flashlight.
          if ( mode == Mode.NIGHT_CLOCK && !iconFrameVisible) {
            if ( lampOn ) turnLampOff();
            if ( flashLightOn ) switchFlashLightOff();
          }
          setBrightnessValues();
        }

        scheduleAutoHideIfNeeded();
        // Removed before the switch so that a new quick-light toggle starts a fresh 20-second
        // timer.
        quickLightAutoOffHandler.removeCallbacks(quickLightOff);

        switch (mode) {
            case POWER_NAP:
            case SLEEP_TIMER:
              // Touch only turns the quick light on if the current light is dimmer than the quick
              // light; it can always turn it off.
              if ( quickLight || currentLightLessThanQuicklight()) setQuickLight(!quickLight, false, true);
              checkUserAction("screen_touch");
              break;
            case IDLE:
                break;
            case WAKEUP:
              // During wakeup, touch toggles the quick light only when this touch cannot snooze.
              if ( !snoozePossible() || !mAppSettings.snoozeBy.contains("screen_touch") ) {
                  setQuickLight(!quickLight, false, true);
              }
              checkUserAction("screen_touch");
              break;
            case NIGHT_CLOCK:
                break;
            case SNOOZE:
              checkUserAction("screen_touch");
              break;
        }

        updateFromSettings(false, false, false);
        resumeThreadFromPause();
      }
    }

    private boolean currentLightLessThanQuicklight() {
        return setMainFrameAlpha < mAppSettings.offAlpha || setBrightness  < brightnessManager.getStoredBrightness() ;
    }

    public boolean someOneNeedsScreenOn() {
        // True in every mode except IDLE, or whenever the lamp is on.
        return mode != Mode.IDLE || mode == Mode.NIGHT_CLOCK || lampOn;
    }

    public void switchFlashLightOff() {
        flashLightOn = false;
        // The wake lock is kept if any other mode or the lamp still needs the screen.
        if ( !someOneNeedsScreenOn() ) clearWakeupDeviceAndScreen(false);
        setFlashLight(context, mAppSettings.flashLightCameraId, false);
        updateFromSettings(false, false, false);
    }

    public void switchFlashLightOn() {
        flashLightOn = true;
        wakeupDeviceAndScreen(false, true);
        setFlashLight(context, mAppSettings.flashLightCameraId, true);
        updateFromSettings(false, false, false);
    }

    public void onFlashLight(View view) {
        if (Tools.isSeperateApp()) {
            addLog(context, "", "onDownload");
            Tools.showDownloadFullAppDialog(context, Tools.getNeedMoreFeaturesDownloadFullAppSummary(context));
        } else {
            // Returns before pauseThread, so no resume is needed on this path.
            if (anAlarmOrSleepIsActive()) return;
            addLog(context, "", "onLightBulb");
            pauseThread();
            if ( flashLightOn ) {

                // toSeconds truncates, so a 15.9-second use counts as 15 and is not logged.
                if (flashLightStartTime > 0 && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-flashLightStartTime)>15 ) eventLogger.logEvent("my_flashlight_over",null);
                flashLightStartTime = 0;

                switchFlashLightOff();
            } else {
                flashLightStartTime = System.currentTimeMillis();
                eventLogger.logEvent("my_flash_light", null);
                switchFlashLightOn();
            }
            resumeThreadFromPause();
        }
    }

    public void clearStartedStates() {
        lightStarted = false;
        vibrationStarted = false;
        quickLight = false;
        soundStarted = false;
    }

    public void wakeupDeviceAndScreen(final boolean setFullScreen, final boolean activateLight) {
        Log.d("wake","wakeupDeviceAndScreen: wakeIsHeld:" + wake.isHeld());
        // The old lock is released before wake is reassigned; otherwise a held lock would be lost
        // and never released. wake must already be non-null here.
        if ( wake.isHeld() ) {
            Log.d("wake","wake.release");
            try {
                wake.release();
            } catch ( RuntimeException e) {
                // A failing release is only logged, and a new lock is still acquired.
                Tools.debugLogger.addException(e);
            }
        }

        // Without light only the CPU is kept awake; otherwise the screen is woken up too
        int lockPriority = PowerManager.PARTIAL_WAKE_LOCK;
        if ( activateLight ) {
            // During an alarm, keyboardLight chooses a full lock, which also lights the keyboard;
            // outside alarms, a dim screen lock is enough.
            if (anAlarmIsActive()) {
                if (fullscreenSettings.mAlarmSettings.keyboardLight)
                    lockPriority = PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.FULL_WAKE_LOCK;
                else
                    lockPriority = PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            } else {
                lockPriority = PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_DIM_WAKE_LOCK;
            }
        }
        wake = powerManager.newWakeLock(lockPriority, "com.gallatra.workout:my_wakelock_tag");

        addLog(context, "wake", "wake.acquire");
        // Acquired without a timeout; held until the next call here or clearWakeupDeviceAndScreen.
        wake.acquire();

        // Window flags may only be changed on the UI thread, and callers may run on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                if ( activateLight ) {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (setFullScreen)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // shouldBeFullscreen is set only here and reset in clearWakeupDeviceAndScreen.
                if (setFullScreen) {
                    forceFullscreen();
                    shouldBeFullscreen = true;
                }
            }
        });
    }

    public void clearWakeupDeviceAndScreen(final boolean restoreUIvisiblity) {
        addLog(context, "", "clearWakeupDeviceAndScreen: wakeIsHeld:" + wake.isHeld());

        if ( wake.isHeld() ) {
            Log.d("wake", "wake.release");
            wake.release();
        }
        Log.d("wake","clearWakeupDeviceAndScreen: wakeIsHeld:" + wake.isHeld());
        shouldBeFullscreen = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( restoreUIvisiblity )
                    mainFrame.setSystemUiVisibility(View.VISIBLE);
                // All four flags set by wakeupDeviceAndScreen are cleared together, whichever of
                // them were added.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        });
    }
    public void displayAlarmMode(final String note, boolean storeBrightness, final boolean activateLight) {
        Tools.debugLogger.addLog("","displayAlarmMode");
        // Started flags are reset before the screen is woken so the alarm outputs start fresh.
        clearStartedStates();
        if (storeBrightness) brightnessManager.storeAndControlBrightness();
        iconFrameVisible = false;
        soundProviderIndex = 0;

        wakeupDeviceAndScreen(true, activateLight);
        updateFromSettings(false, false, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // note must not be null, or isEmpty throws.
                if (!note.isEmpty()) {
                    mNotifyText.setText(note);
                } else {
                    mNotifyText.setText("");
                }

                setVisibilityNotifyFrame2AndSeekBar(true);
                Tools.setVisibility(mUnlock,mAppSettings.alarmOffBy.contains("slider_on_screen") ||
                        mAppSettings.snoozeBy.contains("slider_on_screen"));
                setIconFrameVisibility();

                Tools.debugLogger.addLog("","setting seekBar and notifyFrame2 to visible nf2:" +
                        String.valueOf(notifyFrame2.getVisibility()==View.VISIBLE) +
                        " sb:" +  String.valueOf(mUnlock.getVisibility()==View.VISIBLE) +
                        " if:" +  String.valueOf(iconFrame.getVisibility()==View.VISIBLE)
                );

                // A new ad is considered only when the no-ads product is not unlocked.
                adManager.checkNewAdNeeded(!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, Tools.getSettings(context)));
            }
        });
    }

    String prepareEventLogSoundName(SoundProviderHandler soundProvider) {
        // External sources are logged under one fixed name instead of their own sound name.
        if (soundProvider.soundProviderType == SoundProviderHandler.SoundProviderType.EXTERN) {
            return "extern";
        } else return soundProvider.soundName;
    }
}
