package com.gallatra.gentlewakeup;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity {
    public static Mode mode;
    boolean stopThreadRequest;
    boolean threadStopped;
    boolean threadPaused;
    boolean pauseThread;
    Context context;
    boolean iconFrameVisible;
    boolean isCharging;
    private ImageView mPlug;
    AppSettings mAppSettings;
    BrightnessManager brightnessManager;
    View clockInfoFrame;
    float setMainFrameAlpha;
    int setBrightness;
    float setSunAlpha = 1f;
    float infoAlpha;
    boolean updateMainFrameAlpha, updateSunAlpha, updateInfoAlpha;
    float updateMainFrameAlphaValue, updateSunAlphaValue;
    int sleepMode;
    boolean quickLight = false;
    boolean lastAlreadyMax;
    long lastAlreadyMaxTime;
    boolean lastBreathIn;
    int setSunImageIndex;
    ImageViewWithDrawEvent sun;
    int sunImageIndex;
    boolean sunImageNeedsUpdate;
    private TextView mTimeText, mDateText, mNextAlarmText, mStartMinutesText, skippedTime, mFallRemainingTime, mTimeLeftNextAlarm, mNotifyText;
    private ImageView mSkip, mForward, mBackward;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();
    int[] screenSaverOffset;
    boolean[] screenSaverUp;
    long screenSaverTimeLastMove;
    long chargingAdviceLastChange;
    boolean batteryToLowWait;
    long lastUpdateUITime;
    String timeTextString, dateTextString, nextAlarmText, startMinuteText, skippedTimeText, timeLeftNextAlarmText, fallRemainingTimeText;
    int dateFlags;
    SimpleDateFormat timeFormat;
    AlarmManagement alarmManagement;

    public enum Mode {
        SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP
    }

    void updateUI() {

        long currentTime = System.currentTimeMillis();

        timeTextString = "";
        dateTextString = "";
        nextAlarmText = "";
        startMinuteText = "";
        skippedTimeText = "";
        timeLeftNextAlarmText = "";
        fallRemainingTimeText = "";

        if (showTimeTextString()) {
            timeTextString = timeFormat.format(currentTime);
        }

        Date currentDate = new Date(currentTime);
        if (showDateTextString()) {
            dateTextString = DateUtils.formatDateTime(context, currentTime, dateFlags);
        }

        if(showNextAlarmTextes()) {
            long time = fullscreenSettings.wakeUpTime;
            // When a snooze ends after the regular wake-up time, the snooze end is shown as the
            // next alarm instead.
            if (snoozeAfterWakeupTime(currentTime)) {
                time = getSnoozeFinishTime();
            }
            nextAlarmText += Tools.getNextAlarmText(context, time, mAppSettings);
        }

        if(showStartMinutesText()) {
            startMinuteText = Tools.getNextStartMinuteText(context, fullscreenSettings.mAlarmSettings);
            if (snoozeAfterWakeupTime(currentTime)) {
                startMinuteText = "";
            }
        }
        if(showSkippedTimeText(currentTime)) {
            long skippedTime;
            // A skip timestamp in the future is shown directly; otherwise the skipped time comes
            // from the shift minutes.
            if(mAppSettings.skipTimeStamp > currentTime)
                skippedTime = mAppSettings.skipTimeStamp;
            else
                skippedTime = getSkippedTimeFromShiftMinutes();
            skippedTimeText = Tools.getNextAlarmText(context, skippedTime, mAppSettings);
        }
        if (showTimeLeft()) {
            timeLeftNextAlarmText = remainingTimeToString(fullscreenSettings.wakeUpTime - currentTime);
        }
        if (showSleepRemainingTime()) {
            long remainingSleepTime = fullscreenSettings.sleepWakeUpTime - currentTime;
            // Once the sleep wake-up time has passed, the text stays empty rather than showing a
            // negative value.
            if(remainingSleepTime >= 0)
                fallRemainingTimeText = remainingTimeToString(remainingSleepTime);
        }


        // Text is computed on the calling thread and stored in fields so the Runnable can apply
        // it; views are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeText.setText(timeTextString);
                mDateText.setText(dateTextString);
                mNextAlarmText.setText(nextAlarmText);
                mStartMinutesText.setText(startMinuteText);
                mTimeLeftNextAlarm.setText(timeLeftNextAlarmText);
                mFallRemainingTime.setText(fallRemainingTimeText);
                // One-shot flags: each pending value is applied once and the flag is cleared.
                if (updateMainFrameAlpha) {
                    setMainFrameAlpha(updateMainFrameAlphaValue);
                    updateMainFrameAlpha = false;
                }
                if (updateSunAlpha) {
                    sun.setAlpha(updateSunAlphaValue);
                    updateSunAlpha = false;
                }

                if (nightModeScreenActive()) {
                    Configuration configuration = getResources().getConfiguration();
                    //onscreen clock changed
                    if (getClockInfoWidthForScale(mAppSettings.nightModeHandler.nightModeZoom) != clockInfoFrame.getWidth()
                            || getClockInfoHeightForScale(mAppSettings.nightModeHandler.nightModeZoom) != clockInfoFrame.getHeight()) {
                        //recalculate screen saver
                        if (mAppSettings.nightModeHandler.nightModeWrapText) {
                            setClockInfoMaxLines(2);
                        } else {
                            setClockInfoMaxLines(1);
                        }
                        clockInfoScale(mAppSettings.nightModeHandler.nightModeZoom);
                        // The offsets are reset because the old ones were measured against the
                        // previous frame size.
                        screenSaverOffset[0] = 0;
                        screenSaverOffset[1] = 0;
                    }
                    // The screen saver moves at most once per second, however often updateUI runs.
                    if (mAppSettings.nightModeHandler.nightModeScreenSaver
                    && currentTime - screenSaverTimeLastMove > 1000) {
                        // Landscape moves along x every step and nudges y only when x bounces;
                        // portrait does the reverse, so the clock drifts in a zigzag.
                        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            boolean screenSaverOldUp = screenSaverUp[0];
                            calcScreenSaver(clockInfoFrameOffsetWidth(), 1, 0);
                            if (screenSaverUp[0] != screenSaverOldUp)
                                //reverted screen saver, increase y
                                calcScreenSaver(clockInfoFrameOffsetHeight(), 1, 1);
                        } else {
                            boolean screenSaverOldUp = screenSaverUp[1];
                            calcScreenSaver(clockInfoFrameOffsetHeight(), 1, 1);
                            if (screenSaverUp[1] != screenSaverOldUp)
                                //reverted screen saver, increase x
                                calcScreenSaver(clockInfoFrameOffsetWidth(), 1, 0);
                        }
                        clockInfoFrame.setX(clockInfoFrameOffsetWidth() + screenSaverOffset[0]);
                        clockInfoFrame.setY(clockInfoFrameOffsetHeight() + screenSaverOffset[1]);
                        screenSaverTimeLastMove = currentTime;
                    }
                }

                if (nightModeImageTransitionFinished()
                && mAppSettings.nightModeHandler.chargingAdvices
                && !isCharging) {
                    // 990 rather than 1000 lets a tick that arrives a few ms early still toggle
                    // the plug, so it blinks about once a second.
                    if (currentTime - chargingAdviceLastChange > 990) {
                        if (mPlug.getVisibility() == View.VISIBLE) {
                            Tools.setVisibility(mPlug, false);
                        } else {
                            Tools.setVisibility(mPlug, true);
                        }
                        chargingAdviceLastChange = currentTime;
                    }
                }

                if (updateInfoAlpha) {
                    setInfoFrameAlpha(infoAlpha);
                    updateInfoAlpha = false;
                }
                if (sunImageNeedsUpdate) {
                    updateSunImage();
                }

                skippedTime.setText(skippedTimeText);

                if (mode == Mode.SNOOZE) {
                    if (fullscreenSettings != null && fullscreenSettings.mAlarmSettings != null) {
                        String text = "";
                        if (fullscreenSettings.mAlarmSettings.snoozeText != null
                        && !fullscreenSettings.mAlarmSettings.snoozeText.isEmpty())
                            text = fullscreenSettings.mAlarmSettings.snoozeText;
                        mNotifyText.setText(text);
                    } else {
                        addLog(context, "", "fullScreenSettings==0: " + fullscreenSettings);
                        if (Tools.notifyExceptionFixed())
                            Tools.sendExceptionDebugLogger(context, new Exception(""), "Null in update ui (snooze)", true);
                    }
                } else if (mode == Mode.WAKEUP) {
                    if (fullscreenSettings != null && fullscreenSettings.mAlarmSettings != null) {
                        // A low battery notice takes precedence over the over-time and alarm
                        // texts.
                        if (batteryToLowWait) {
                            mNotifyText.setText(R.string.battery_to_low_notify);
                        } else if (currentTime > fullscreenSettings.wakeUpTime
                                && fullscreenSettings.mAlarmSettings.overTimeText != null
                                && !fullscreenSettings.mAlarmSettings.overTimeText.isEmpty()) {
                            mNotifyText.setText(fullscreenSettings.mAlarmSettings.overTimeText);
                        } else {
                            String text = "";
                            if (fullscreenSettings.mAlarmSettings.alarmText != null)
                                text = fullscreenSettings.mAlarmSettings.alarmText;
                            mNotifyText.setText(text);
                        }
                    } else {
                        addLog(context, "", "fullScreenSettings==0: " + fullscreenSettings);
                        if (Tools.notifyExceptionFixed())
                            Tools.sendExceptionDebugLogger(context, new Exception(""), "Null in update ui (wakeup)", true);
                    }
                } else if (aSleepIsActive() && sleepMode == 1) {
                    if (lastBreathIn) {
                        mNotifyText.setText(R.string.breathe_in);
                    } else {
                        mNotifyText.setText(R.string.breathe_out);
                    }
                } else if (Tools.isSeperateApp() && !anAlarmOrSleepIsActive()
                && mode != Mode.NIGHT_CLOCK) {
                    mNotifyText.setText("\n" + getString(R.string.app_name));
                } else if (!aSleepIsActive()) {
                    mNotifyText.setText("");
                }
                // Runs only on the first update after skipTimeStamp has passed, when
                // lastUpdateUITime <= skipTimeStamp < currentTime.
                if (currentTime > mAppSettings.skipTimeStamp
                && lastUpdateUITime <= mAppSettings.skipTimeStamp) {
                    updateSkippedIcons(currentTime);
                }
                lastUpdateUITime = currentTime;
            }

        });
    }

    /**
     * True only in snooze when the snooze ends later than the regular wake-up time.
     */
    private boolean snoozeAfterWakeupTime(long currentTime) {
        return mode == Mode.SNOOZE
                && getSnoozeFinishTime() > fullscreenSettings.wakeUpTime;
    }

    /**
     * The night-clock image transition is done once both the target and the shown sun image index
     * are 39.
     */
    private boolean nightModeImageTransitionFinished() {
        return mode == Mode.NIGHT_CLOCK
                && setSunImageIndex == 39
                && sunImageIndex == 39;
    }

    /**
     * The clock can move only after the sun has fully faded out and the icon frame is hidden.
     */
    private boolean nightModeScreenActive() {
        return nightModeImageTransitionFinished()
                && Math.abs(updateSunAlphaValue) < 0.01f
                && setSunAlpha == 0
                && !iconFrameVisible;
    }

    /**
     * Moves the offset by add toward the current direction and bounces between -amplitude and
     * +amplitude. On overshoot it clamps to the bound and flips direction, e.g. amplitude 3,
     * offset 3, rising: 4 > 3 gives offset 3 and falling.
     */
    private void calcScreenSaver(int amplitude, int add, int index) {
        if (screenSaverUp[index]) {
            //rising
            if (screenSaverOffset[index] + add > amplitude) {
                //reverting
                screenSaverUp[index] = false;
                screenSaverOffset[index] = amplitude;
            } else {
                screenSaverOffset[index] += add;
            }
        } else {
            //falling
            if (screenSaverOffset[index] - add < -amplitude) {
                //reverting
                screenSaverUp[index] = true;
                screenSaverOffset[index] = -amplitude;
            } else {
                screenSaverOffset[index] -= add;
            }
        }
    }

    /**
     * One minute is added so the truncating conversions round up: 30 s left shows "1m", and
     * exactly 90 min shows "1h 31m".
     */
    private String remainingTimeToString(long millies) {
        millies += TimeUnit.MINUTES.toMillis(1);
        long days = TimeUnit.MILLISECONDS.toDays(millies);
        long hours = TimeUnit.MILLISECONDS.toHours(millies - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millies - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

        String result = "";
        // Once days are shown, hours always follow (even "0h") and minutes are dropped, so 1 day 0
        // h 5 min reads "1d 0h".
        if (days > 0) {
            result += String.format("%dd", days);
        }
        if (hours > 0 || days > 0) {
            if (!result.isEmpty())
                result += " ";
            result += String.format("%dh", hours);
        }
        if (days == 0) {
            if (!result.isEmpty())
                result += " ";
            result += String.format("%dm", minutes);
        }
        return result;
    }

    private void updateSkippedIcons(long timestamp) {

        boolean nightmode = mode == Mode.NIGHT_CLOCK;
        // && binds tighter than ||, so a future skip timestamp alone is enough to show the skip
        // controls.
        boolean repeatAlarm = fullscreenSettings.mAlarmSettings != null
                && !fullscreenSettings.mAlarmSettings.noRepeat()
                || mAppSettings.skipTimeStamp > timestamp;
        if(repeatAlarm) {
            if(mAppSettings.skipTimeStamp > timestamp) {
                Tools.setImageViewDayOrNight(context, mSkip, "unskip", nightmode);
            } else {
                Tools.setImageViewDayOrNight(context, mSkip, "skip", nightmode);
            }
        }
        Tools.setImageViewDayOrNight(context, mForward, "forward", nightmode);
        Tools.setImageViewDayOrNight(context, mBackward, "backward", nightmode);

        boolean alarm = fullscreenSettings.mAlarmSettings != null && fullscreenSettings.mAlarmSettingsIndex >= 0;

        // Forward stays visible only if shifting 5 minutes later still finds this same alarm,
        // searching from the later of now and the skip timestamp.
        boolean nextAlarmEnabled = alarm
                && alarmManagement.getNextActiveAlarmIndex(Math.max(timestamp, mAppSettings.skipTimeStamp), false, fullscreenSettings.mAlarmSettingsIndex
                , mAppSettings.shiftMinutes + 5) == fullscreenSettings.mAlarmSettingsIndex;

        Tools.setVisibility(mForward, nextAlarmEnabled);

        boolean previousAlarmEnabled = alarm
                && alarmManagement.getNextActiveAlarmIndex(Math.max(timestamp, mAppSettings.skipTimeStamp), false, fullscreenSettings.mAlarmSettingsIndex,
                mAppSettings.shiftMinutes - 5) == fullscreenSettings.mAlarmSettingsIndex;

        Tools.setVisibility(mBackward, previousAlarmEnabled);

        Tools.setVisibility(skippedTime, repeatAlarm);
        Tools.setVisibility(mSkip, repeatAlarm);
    }

    /**
     * Blocks the caller, polling every 100 ms, until the worker reports threadPaused. If the
     * thread already stopped, it returns at once because nothing would acknowledge.
     */
    void pauseThread() {
        addLog(context, "", "entered pauseThread, thread alreay stopped is :" + String.valueOf(threadStopped));
        if (threadStopped)
            return;
        pauseThread = true;
        addLog(context, "", "threadPaused:" + String.valueOf(threadPaused));
        while (!threadPaused) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the wait goes on.
                addLog(context, "", e.getMessage());
            }
        }
        addLog(context, "", "threadPaused after:" + String.valueOf(threadPaused));
    }

    /**
     * Cancels a pending stop request, releases a pause, and restarts the thread if it had already
     * stopped.
     */
    void resumeThread() {
        addLog(context, "", "entering resumeThread, stopThreadRequest:" + String.valueOf(stopThreadRequest)
        + " threadPaused:" + threadPaused + " threadStopped:" + threadStopped);
        if (stopThreadRequest) {
            //don't need to stop thread
            stopThreadRequest = false;
        }

        if(threadPaused) {
            pauseThread = false;
        }

        if (threadStopped) {
            alarmServiceThread();
        }

    }

    void resumeThreadFromPause() {
        addLog(context, "", "entering resumeThreadFromPause, threadPaused:" + String.valueOf(threadPaused) + " pauseThread:" + pauseThread);
        if (threadPaused) {
            pauseThread = false;
        }
    }

    /**
     * Ramps alpha and brightness until the ramp ends, then holds the end values or pulses, unless
     * quickLight forces the off alpha and the stored brightness.
     */
    void adjustAlphaAndBrightness(int startDelta, int elapsedMinutes, int rangeStart,
                                  int fragmentDurationMinutes, int fullBrightDurationMinutes,
                                  float setAlphaStart, int setBrightnessStart,
                                  float setAlphaEnd, int setBrightnessEnd, boolean switchOnFlashlight, String cameraId, boolean adjustBrightness,
                                  boolean pulse, int pulseDuration, float pulseLowAlpha) {
        if (!quickLight) {
            if (elapsedMinutes < fragmentDurationMinutes + fullBrightDurationMinutes) {
                setMainFrameAlpha = Tools.interpolateWithClipping(startDelta, rangeStart, fullBrightDurationMinutes * 10, setAlphaStart, setAlphaEnd);
                if (adjustBrightness) {
                    setBrightness = Tools.interpolateWithClipping(startDelta, rangeStart, fullBrightDurationMinutes * 10, setBrightnessStart, setBrightnessEnd);
                    String brightnessString = String.format("%d", setBrightness);
                    Log.d("Brightness", brightnessString);
                }
                lastAlreadyMax = false;
            } else {
                //already max alpha
                if (pulse
                && lastAlreadyMax) {
                    // Triangle wave with period pulseDuration, which must be positive here. With
                    // 4000 ms, at 1000 ms alpha is halfway from setAlphaEnd to pulseLowAlpha, and
                    // at 3000 ms it is halfway back.
                    long time = (System.currentTimeMillis() - lastAlreadyMaxTime) % pulseDuration;
                    if (time < pulseDuration / 2) {
                        setMainFrameAlpha = Tools.interpolateWithClipping(time, 0L, pulseDuration / 2, setAlphaEnd, pulseLowAlpha);
                    } else {
                        setMainFrameAlpha = Tools.interpolateWithClipping(time - pulseDuration / 2, 0L, pulseDuration / 2, pulseLowAlpha, setAlphaEnd);
                    }
                } else {
                    setMainFrameAlpha = setAlphaEnd;
                }
                if (adjustBrightness) {
                    setBrightness = setBrightnessEnd;
                }
                // The flashlight is switched on once, at the transition into full level.
                if (switchOnFlashlight && !lastAlreadyMax) {
                    setFlashLight(context, cameraId, true);
                }
                if (!lastAlreadyMax)
                    lastAlreadyMaxTime = System.currentTimeMillis();
                lastAlreadyMax = true;
            }
        } else {
            setMainFrameAlpha = mAppSettings.offAlpha;
            if(adjustBrightness) {
                setBrightness = brightnessManager.getStoredBrightness();
            }
        }
    }
}
