package com.gallatra.gentlewakeup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity
{

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * These are request codes for started activities and must stay distinct.
     */
    final int SHOW_SETTINGS = 0;
    final int ASK_WRITE_PERMISSION = 1;
    final int WAKEUP_SHOW = 2;
    final int QUICK_SLEEP_SETUP = 3;
    final int SINGLE_SHOW = 4;
    final int CHOOSE_SLEEP_TIMER_SETTINGS = 5;
    final int CHOOSE_POWER_NAP_SETTINGS = 6;
    final int CHOOSE_NIGHT_MODE_SETTINGS = 7;
    final int CHOOSE_WEATHER_SETTINGS = 8;

    public enum Mode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP};

    int vibrationStartedMinutesMul10;
    int soundStartedMinutesMul10;
    Context context;
    int setBrightness;
    boolean isCharging;
    PowerManager.WakeLock wake;
    PowerManager powerManager;

    int vibrationsCurrentIntervalSeconds = 30;
    float currentAudioPlayerVolume = 0.0F;
    boolean deactivateMediaPlayer = false;

    int soundCurrentVolume = 0;
    float setVolume;

    AppSettings mAppSettings;
    public FirebaseAnalytics eventLogger;

    boolean showAdWhenHasFocus;

    boolean updateMainFrameAlpha;
    float updateMainFrameAlphaValue;
    boolean updateInfoAlpha;
    boolean updateSunAlpha;
    float updateSunAlphaValue;
    float setSunAlpha = 1.0F;
    float setInfoAlpha;
    float setMainFrameAlpha;
    boolean stopWakeup_missedAlarm;
    boolean waitingDisplayOff;
    BrightnessManager brightnessManager;

    SoundManager soundManager;
    FlashLight flashLight;
    VibratorCompatible vibrator;
    AlarmManagement alarmManagement;
    AlarmSettings wakeupShowAlarmSettings;
    /**
     * This is static, so the mode is shared across all instances of this activity.
     */
    public static Mode mode;
    long softLightStartTime;
    long flashLightStartTime;

    long lastBreathActionTime;
    boolean lastBreathIn;
    long lastVibration = 0L;
    long vibrationCurrentIntervalSeconds = 0L;
    int vibrationCurrentLengthMilliseconds = 0;

    long nightClockStartTime;
    int setSunImageIndex;
    int sunImageIndex;
    long screenSaverTimeLastMove;
    int[] screenSaverOffset = new int[2];
    boolean [] screenSaverUp = new boolean[2];
    long chargingAdviceLastChange;
    final int SLEEP_MODE_TIMER = 0;
    final int SLEEP_MODE_QUICK = 1;
    final int SLEEP_MODE_MEDITATION = 2;
    /**
     * The default of 0 is SLEEP_MODE_TIMER.
     */
    int sleepMode = 0;
    int sleepTime;

    long fallStartedTime;
    boolean quickSleepSetupShown;
    long lastUpdateUITime = 0L;
    boolean lastNightModeScreenActive = false; //last night screen active

    boolean threadPaused = false;
    boolean pauseThread = false;
    boolean stopThreadRequest = false;
    Thread thread;

    int snoozeEndedBrightness;
    float snoozeEndedVolume;
    float snoozeEndedAlpha;
    int snoozeEndedRelMinutes = 0;

    boolean snoozedBefore = false;
    boolean threadStopped = true;
    boolean hadInitialAppVersion;
    boolean alarmWasLate;
    boolean softSnoozeRequested = false;
    boolean iconFrameVisible = true;
    int soundProviderIndex = 0;

    boolean batteryToLow;
    long batteryToLowCheckTime;
    boolean batteryToLowWait;
    View clockInfoFrame;
    float infoAlpha;
    long lastAlreadyMaxTime;
    boolean lastAlreadyMax = false;

    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    private SensorManager mSensorManager;

    private ImageView mAlarm;
    private ImageView mBackward;
    private ImageView mCountdowns;
    private View mDateLayout;
    private TextView mDateText;
    private TextView mFallRemainingTime;
    private ImageView mFlashLight;
    private ImageView mForward;
    private ImageView mLightBulb;
    private ImageView mMask;
    private ImageView mMeditation;
    private TextView mNextAlarmText;
    private View mNextLayout;
    private ImageView mNightClock;
    private TextView mNotifyText;
    private ImageView mPlug;
    private Button mPlusFiveMinutes;
    private ImageView mQuickSleepButton;
    private View mRemainingAndSkippedLayout;
    private ImageView mSettings;
    private ImageView mSkip;
    private ImageView mSleepTimer;
    private View mStartMinutesLayout;
    private TextView mStartMinutesText;
    private TextView mTimeLeftNextAlarm;
    private TextView mTimeText;
    private SeekBar mUnlock;
    private boolean mVisible;
    private ImageView mWeather;
    private ImageView mWorkout;
    private BreathCircle quickSleepCircle;
    private TextView skippedTime;

    DisplayMetrics metrics;
    ListenerEvent promotionEvent;
    boolean slideValueDetected;
    ImageViewWithDrawEvent sun;

    ListenerEvent adEvent;
    AdManager adManager = new AdManager();

    int snoozeStartedMinutes;
    View iconFrame;
    View iconTopFrame;
    int snoozeCount;
    View infoFrame;
    View infoFrameSeekBar;
    View mainFrame;
    View mainFrameSeekBar;
    int lightStartedMinutesMul10;
    View notifyFrame;
    View notifyFrame2;
    String timeTextString;
    String fallRemainingTimeText;
    String dateTextString;
    int dateFlags;
    String nextAlarmText;
    SimpleDateFormat timeFormat;
    String startMinuteText;
    String skippedTimeText;
    String timeLeftNextAlarmText;

    public static boolean lampOn;
    public static boolean flashLightOn;

    private final Handler mHideHandler = new Handler();
    private final Handler quickLightAutoOffHandler = new Handler();
    private final Handler hideIconFrameHandler = new Handler();

    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run()
        {
            // low profile, hidden navigation, stable layout, immersive sticky
            mainFrame.setSystemUiVisibility(4867);
        }
    };

    private final Runnable hideIconFrame = new Runnable() {
        @Override
        public void run()
        {
            // The flag is set on the handler's thread, while the view change is posted to the UI
            // thread.
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    setIconFrameVisibility();
                }
            });
        }
    };

    private final Runnable quickLightOff = new Runnable() {
        @Override
        public void run()
        {
            // This does nothing if the quick light was already switched off.
            if (quickLight) setQuickLight(false, false, false);
        }
    };

    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run()
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    };

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run()
        {
            hide();
        }
    };

    boolean quickLight = false;
    boolean lightStarted = false;
    float lightCurrentAlpha = 0.0F;
    int lightCurrentBrightness = 0;
    boolean soundStarted = false;
    boolean vibrationStarted = false;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();

    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Returning false lets the touch still reach the view's own handling, and each touch
            // restarts the hide delay.
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            return false;
        }
    };

    final String WAKE_LOCK_TAG = "com.gallatra.workout:my_wakelock_tag";

    // shake detection: low-pass filtered change of the acceleration magnitude
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The old magnitude must be saved before mAccelCurrent is overwritten, or delta would
            // always be zero.
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Exponential low-pass: each event keeps 90% of the previous value and adds the new
            // change. Example: mAccel 5.0 and delta 8.0 give 4.5 + 8.0 = 12.5, which passes the
            // threshold. A device at rest keeps a near-constant magnitude, so delta stays near
            // zero and mAccel decays toward zero.
            mAccel = mAccel * 0.9F + delta;
            // This fires on every sensor event above the threshold, so one sustained shake can
            // call checkUserAction several times.
            if (mAccel > 12.0F)
            {
                checkUserAction("shake_device");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    boolean sunImageNeedsUpdate = false;
    long updatingSunImageStartTime = 0L;
    boolean updatingSunImage = false;
    boolean soundManagerCrashOnce = true;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    int fallBreathOutPhasePercent = 60;
    int quickSleepScreenshotIndex = -1;
    final int quickSleepScreenshots = 100;
    int meditationSound = 0;
    long soundStartedTime = 0L;
    Timer mainAnimation = new Timer();
    boolean shouldBeFullscreen = false;
    boolean restoreBrightness = false;
    boolean stopFlashLight = false;
    String stopFlashLightCameraId = "";
    boolean brightnessWasControlled = false;
    long onStopSnoozeTime = 0L;
    float onStopAlpha = -1.0F;
    boolean mHasFocus = false;
    // fullscreen, hidden navigation, stable layout, immersive sticky
    int UI_OPTIONS = 4870;

    BroadcastReceiver screenOnOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            addLog(context, "Lifecycle", "screen");
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF"))
            {
                addLog(context, "Lifecycle", "screen off");
                // Only screen off changes state. Screen on is just logged.
                onScreenOffOrFocusOff(true);
            }
            else if (action.equals("android.intent.action.SCREEN_ON"))
            {
                addLog(context, "Lifecycle", "screen on");
            }
        }
    };

    BroadcastReceiver powerConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            addLog(context, "Lifecycle", "powerConnection");
            String action = intent.getAction();
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED"))
            {
                isCharging = true;
            }
            else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
            {
                isCharging = false;
            }
            // This runs for any action this receiver gets, not only connect and disconnect.
            updateFromSettings(false, false, false);
        }
    };

    BroadcastReceiver timeZoneChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            // This is paired with resumeThreadFromPause below. The if has no return, so the resume
            // always runs.
            pauseThread();
            addLog(context, "Lifecycle", "timeZoneChange");
            // Settings are not recomputed for a time zone change while an alarm or sleep is
            // running.
            if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !anAlarmOrSleepIsActive())
            {
                updateFromSettings(true, false, true);
            }
            resumeThreadFromPause();
        }
    };

    final int SHIFT_MINUTES = 5;
    boolean fiveMinutesFirstTime = false;
    boolean meditationFirstTime = false;
    boolean quickSleepFirstSound = false;
    int screenShotIndex = -1;

    public void storeAndSetBrightness(int percent)
    {
        // Nothing happens when brightness control is disabled in the settings, and setBrightness
        // keeps its old value.
        if (mAppSettings.lightUseBrightness)
        {
            // The current brightness is stored before the new one is set, so it can be restored
            // later.
            brightnessManager.storeAndControlBrightness();
            setBrightness = percent;
            checkDeviceBrightnessChangeAllowed();
        }
    }

    //NIGHT CLOCK BEGIN
    public void anyNightClockSoundOn()
    {
        if (mAppSettings.nightModeHandler.nightModeSoundActive)
        {
            // This is cleared before starting, so the player is not deactivated right away.
            deactivateMediaPlayer = false;
            setVolume = mAppSettings.nightModeHandler.nightModeSoundVolume;
            soundManager.startSound(context, setVolume, true, mAppSettings.soundUseSystemVolume, false, mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context), 3, false);
            // This is set only when night sound is active. It decides later whether the playlist
            // is advanced.
            soundStartedOnce = true;
        }
    }

    /**
     * This parameter shadows the field of the same name. Callers pass the field's value.
     */
    public void anyNightClockSoundOff(boolean soundStartedOnce)
    {
        if (mAppSettings.nightModeHandler.nightModeSoundActive)
        {
            deactivateMediaPlayer = true;
            // The playlist advances only if sound was actually started during this night clock
            // session.
            if (soundStartedOnce)
            {
                SoundProvider soundProvider = mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context);
                Tools.checkPlayListIncrement(soundProvider, Tools.getSettings(context), true, mAppSettings.isUnlocked(mAppSettings.PRODUCT_NIGHT_MODE.productId, Tools.getSettings(context)));
            }
        }
    }

    boolean soundStartedOnce = false;

    public void turnNightClockOn()
    {
        eventLogger.logEvent("my_night_clock", null);
        mode = Mode.NIGHT_CLOCK;
        nightClockStartTime = System.currentTimeMillis();
        wakeupDeviceAndScreen(true, mAppSettings.nightModeHandler.nightModeLightActive);
        // This is reset before anyNightClockSoundOn below, which may set it true again.
        soundStartedOnce = false;
        // The UI update is posted only when the frame is currently shown.
        if (iconFrameVisible)
        {
            iconFrameVisible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    setIconFrameVisibility();
                }
            });
        }
        scheduleAutoHideIfNeeded();
        setSunImageIndex = 39;

        // Lamp and flashlight are switched off so the night clock does not start with them on.
        if (lampOn) turnLampOff();
        if (flashLightOn) switchFlashLightOff();
        anyNightClockSoundOn();

        // The screen saver restarts from zero offset on both axes, moving up, with its timers
        // reset to now.
        screenSaverUp[0] = screenSaverUp[1] = true;
        screenSaverOffset[0] = screenSaverOffset[1] = 0;
        screenSaverTimeLastMove = System.currentTimeMillis();
        chargingAdviceLastChange = System.currentTimeMillis();

        // Brightness values are set before updateFromSettings runs with them.
        setBrightnessValues();
        updateFromSettings(false, false, false);
    }

    public void turnNightClockOff()
    {
        long totalNightClockTime = System.currentTimeMillis() - nightClockStartTime;
        // toHours truncates, so only sessions of five full hours or more are logged. For example,
        // 4 h 59 min gives 4 and is not logged.
        if (TimeUnit.MILLISECONDS.toHours(totalNightClockTime) > 4)
        {
            Bundle bundle = new Bundle();
            bundle.putString("soundActive", String.valueOf(mAppSettings.nightModeHandler.nightModeSoundActive));
            // The alpha is scaled by 100 and rounded to an int for the event, so 0.35 becomes 35.
            bundle.putInt("infoAlpha", Math.round(mAppSettings.nightModeHandler.infoAlphaNightMode*100));
            bundle.putInt("infoAlphaMoon", Math.round(mAppSettings.nightModeHandler.infoAlphaNightModeMoon*100));
            if (mAppSettings.nightModeHandler.nightModeSoundActive)
            {
                bundle.putString("soundName", prepareEventLogSoundName(mAppSettings.nightModeHandler.nightModeSoundProviderHandler));
                bundle.putInt("soundVolume", Math.round(mAppSettings.nightModeHandler.nightModeSoundVolume*100));

            }
            eventLogger.logEvent("my_night_clock_over", bundle);
        }

        // This reads soundStartedOnce before it is reset at the next night clock start.
        setIdleStandardValues();
        anyNightClockSoundOff(soundStartedOnce);
        // The screen stays awake if something else still needs it.
        if (!someOneNeedsScreenOn()) clearWakeupDeviceAndScreen(true);
        updateFromSettings(false, false, false);
    }

    public void onNightClock(View view)
    {
        // This returns before pauseThread, so no matching resumeThreadFromPause is needed on this
        // path.
        if (anAlarmOrSleepIsActive()) return;
        addLog(context, "", "onNightClock");
        pauseThread();
        if (mode != Mode.NIGHT_CLOCK)
        {
            // turnNightClockOn runs only inside the nested callbacks, after promotionAndAds and
            // the chooser have called back, not directly here.
            promotionAndAds(new ListenerEvent() {
                @Override
                public void onEvent() {
                    chooseMenu(context, "chooseNightMode", NightModeChooseActivity.class, CHOOSE_NIGHT_MODE_SETTINGS, mAppSettings.PRODUCT_NIGHT_MODE, new ListenerEvent() {
                        @Override
                        public void onEvent()
                        {
                            turnNightClockOn();
                        }
                    });
                }
            });
        }
        else
        {
            turnNightClockOff();
        }
        // This is reached on both branches, so every pauseThread above gets its resume.
        resumeThreadFromPause();
    }

    //NIGHT CLOCK END

}
