/*
 * Keeps a full-screen clock running and moves it between idle, wake-up, snooze, sleep timer, power
 * nap and night clock. onCreate and onPostCreate load the settings, register the screen, power and
 * time-zone receivers and the shake sensor, and leave the activity idle. Button, slider, key and
 * shake handlers pause the worker thread with pauseThread, change the mode and the target values,
 * and then release the worker with resumeThreadFromPause. The worker runs alarmServicePass about
 * once a second, or every 100 ms while anything fades. Each pass derives targets such as
 * setMainFrameAlpha, setBrightness, setVolume and setSunImageIndex from the time since the alarm
 * or sleep start, and steps the real alpha, brightness, volume and sun image towards them.
 * updateFromSettings and updateUI build the clock texts and icon states off the UI thread and
 * apply them through runOnUiThread.
 */
package com.gallatra.gentlewakeup;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.ClockInfoHandler;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.GrantIntentListener;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.ListenerDecision;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen clock screen that drives alarms, snooze, sleep timer, power nap and night clock from
 * the shared static mode. It combines these states with the icon and info views, and a background
 * loop drives the light, sound, vibration and sun image for the current mode. mode, lampOn and
 * flashLightOn are static, so every instance of this activity shares them. Most handlers pause the
 * worker thread while they change state and resume it afterwards.
 */
public class FullscreenActivity extends AppCompatActivity
{

    private static final boolean AUTO_HIDE = true;
    /**
     * Milliseconds that mDelayHideTouchListener waits before hide() runs. delayedHide drops any
     * earlier pending run, so each touch starts the wait again.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap in milliseconds between the two steps of hide() and show(). Each method posts its second
     * step on mHideHandler after this delay.
     */
    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * Request codes passed to startActivityForResult or openSubSettings and matched again in
     * onActivityResult. Each must stay distinct from the others and from the literal 901 that is
     * used for the premium screen.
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

    /**
     * WAKEUP and SNOOZE count as an active alarm, and SLEEP_TIMER and POWER_NAP as an active sleep
     * (see anAlarmIsActive and aSleepIsActive). While either holds, most button handlers return
     * early. IDLE and NIGHT_CLOCK are neither, so the buttons stay usable in the night clock.
     */
    public enum Mode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP};

    /**
     * Tenth-minute counts (six-second steps relative to the wake time) recorded when vibration or
     * sound actually began. The ramps in alarmServicePass interpolate from these points, so a ramp
     * starts where the feature switched on and not at its configured start minute.
     */
    int vibrationStartedMinutesMul10;
    int soundStartedMinutesMul10;
    Context context;
    /**
     * Target screen brightness. The worker moves the device brightness towards it by at most
     * lightMaxChangeSpeed per pass, and only while lightUseBrightness is set and brightnessManager
     * controls the brightness.
     */
    int setBrightness;
    /**
     * Read from the sticky battery intent in onPostCreate and kept current by powerConnection. It
     * drives the blinking plug advice in the night clock.
     */
    boolean isCharging;
    /**
     * Each wakeupDeviceAndScreen call releases the held lock and replaces it with a new one, so
     * the activity holds at most one of its own wake locks at a time.
     */
    PowerManager.WakeLock wake;
    PowerManager powerManager;

    int vibrationsCurrentIntervalSeconds = 30;
    /**
     * Volume last handed to soundManager. Each pass moves it towards setVolume by at most 8/255,
     * so a rise from 0 to 1 takes 32 passes, about 3.2 seconds at the 100 ms pace.
     */
    float currentAudioPlayerVolume = 0.0F;
    /**
     * Asks the worker to fade the player out and stop it. The worker forces setVolume to 0, stops
     * the player once the volume has arrived, and then clears the flag. If nothing is playing, the
     * flag is simply cleared on the next pass.
     */
    boolean deactivateMediaPlayer = false;

    int soundCurrentVolume = 0;
    /**
     * Target player volume. It is written by the alarm, fall, meditation and night clock paths,
     * and read by the volume step near the end of alarmServicePass.
     */
    float setVolume;

    AppSettings mAppSettings;
    public FirebaseAnalytics eventLogger;

    /**
     * Set by doAds when an ad is due but the window lacks focus. onWindowFocusChanged shows the ad
     * once focus returns.
     */
    boolean showAdWhenHasFocus;

    /**
     * Hand-off between the worker and the UI thread. The worker computes a value and raises its
     * flag, and the Runnable in updateUI applies the value to the view and lowers the flag, so
     * views are changed only on the UI thread.
     */
    boolean updateMainFrameAlpha;
    float updateMainFrameAlphaValue;
    boolean updateInfoAlpha;
    boolean updateSunAlpha;
    float updateSunAlphaValue;
    /**
     * Target alphas for the sun image, the info frame and the main frame. The worker steps the
     * visible values towards these targets instead of setting the views directly.
     */
    float setSunAlpha = 1.0F;
    float setInfoAlpha;
    float setMainFrameAlpha;
    boolean stopWakeupMissedAlarm;
    /**
     * Set once a sleep timer with the "displayOff" ending has run its end step. It keeps that step
     * from running twice, and onScreenOffOrFocusOff stops the timer when the screen goes off while
     * it is set.
     */
    boolean waitingDisplayOff;
    BrightnessManager brightnessManager;

    SoundManager soundManager;
    FlashLight flashLight;
    VibratorCompatible vibrator;
    AlarmManagement alarmManagement;
    AlarmSettings wakeupShowAlarmSettings;
    /**
     * Static, so the value outlives this instance and is shared by every instance. The wake-up and
     * snooze logic, the icon set and every button guard read it.
     */
    public static Mode mode;
    /**
     * Set when soft light or the flashlight is switched on, so that turning it off logs only
     * sessions longer than 15 seconds.
     */
    long softLightStartTime;
    long flashLightStartTime;

    /**
     * Quick sleep breathing state: the time of the last switch between breathing in and out, and
     * which phase is running. adjustFallHandlerLightAndSound flips the phase once that phase's
     * share of the breath span has passed.
     */
    long lastBreathActionTime;
    boolean lastBreathIn;
    /**
     * Time of the last vibration pulse. A value of 0 makes the first pulse fire on the first pass
     * after vibration starts, because the elapsed time then exceeds any interval.
     */
    long lastVibration = 0L;
    long vibrationCurrentIntervalSeconds = 0L;
    int vibrationCurrentLengthMilliseconds = 0;

    /**
     * Start of the night clock, used to log only sessions longer than four hours.
     */
    long nightClockStartTime;
    /**
     * Target and shown sun image index, both from 0 to 39. The worker moves sunImageIndex one step
     * per update towards setSunImageIndex, and updateSunImage loads the drawable for
     * sunImageIndex.
     */
    int setSunImageIndex;
    int sunImageIndex;
    /**
     * Night clock screen saver state: the time of the last move and, per axis (0 for x, 1 for y),
     * the pixel offset from the centre and whether that offset is currently rising.
     */
    long screenSaverTimeLastMove;
    int[] screenSaverOffset = new int[2];
    boolean [] screenSaverUp = new boolean[2];
    /**
     * Last time the plug icon changed; updateUI toggles it about once a second.
     */
    long chargingAdviceLastChange;
    /**
     * Sleep variants inside a timer or power nap. The plain timer plays the chosen sound, quick
     * sleep shows the breathing circle, and meditation plays its own sounds.
     */
    final int SLEEP_MODE_TIMER = 0;
    final int SLEEP_MODE_QUICK = 1;
    final int SLEEP_MODE_MEDITATION = 2;
    int sleepMode = 0;
    /**
     * Pause in milliseconds after each pass. Every pass first resets it to 1000, and any running
     * fade lowers it to 100.
     */
    int sleepTime;

    /**
     * Start of the current sleep timer or power nap; all fall ramps are measured from this time.
     */
    long fallStartedTime;
    /**
     * True while the quick sleep setup screen is open; the plain fall sound does not start
     * meanwhile.
     */
    boolean quickSleepSetupShown;
    /**
     * Time of the previous updateUI run, used to notice the moment the clock passes skipTimeStamp.
     */
    long lastUpdateUITime = 0L;
    boolean lastNightModeScreenActive = false; //last night screen active

    /**
     * Pause protocol with the worker. pauseThread sets pauseThread and waits until threadPaused is
     * true, which the worker sets after each pass and while it idles in its pause branch.
     * stopThreadRequest lets the loop end after a pass once no volume fade runs, and threadStopped
     * is true whenever no loop is running.
     */
    boolean threadPaused = false;
    boolean pauseThread = false;
    boolean stopThreadRequest = false;
    Thread thread;

    /**
     * Alpha, brightness, volume and minute recorded when a snooze ends. The following wake-up
     * ramps start from these values, so light and sound resume from where the snooze left them and
     * do not jump back to the configured starts.
     */
    int snoozeEndedBrightness;
    float snoozeEndedVolume;
    float snoozeEndedAlpha;
    int snoozeEndedRelMinutes = 0;

    /**
     * True after at least one snooze of the current alarm has ended. It switches light, sound and
     * vibration to the post-snooze ramps; stopWakeup clears it.
     */
    boolean snoozedBefore = false;
    /**
     * Starts true, so pauseThread returns at once until alarmServiceThread has started a loop.
     */
    boolean threadStopped = true;
    boolean hadInitialAppVersion;
    /**
     * Set in stopWakeup when the alarm did not start on time. infoLateOrMissedAlarm shows its note
     * once and then clears the flag.
     */
    boolean alarmWasLate;
    /**
     * Recorded by transitToSnooze: true for a soft snooze that keeps quick light and the snooze
     * volume.
     */
    boolean softSnoozeRequested = false;
    /**
     * Whether the icon frames are shown. updateFromSettings writes it to preferences and
     * onPostCreate reads it back.
     */
    boolean iconFrameVisible = true;
    /**
     * Index into the alarm's soundProviderHandler array: 0 for the ramp sound, and 1 for the final
     * sound once the ramp has ended and soundChangeFinal is set.
     */
    int soundProviderIndex = 0;

    /**
     * Result of the last battery check, the time it ran (checks repeat every four minutes during a
     * wake-up), and whether the alarm has already switched to its low-battery behaviour.
     */
    boolean batteryToLow;
    long batteryToLowCheckTime;
    boolean batteryToLowWait;
    View clockInfoFrame;
    /**
     * Info frame alpha currently applied; the worker steps it towards setInfoAlpha.
     */
    float infoAlpha;
    /**
     * Time the light ramp first reached its end, and whether the previous pass was already there.
     * Pulsing is timed from that moment, and the flashlight switches on only on the first pass at
     * the end.
     */
    long lastAlreadyMaxTime;
    boolean lastAlreadyMax = false;

    /**
     * Shake filter state: the filtered change in acceleration, plus the current and previous
     * length of the accelerometer vector.
     */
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

    /**
     * Display size read in onCreate; used to scale the views and to size the night clock info
     * frame.
     */
    DisplayMetrics metrics;
    /**
     * Callback that promotionsFinished runs when the promotion chain ends; it is cleared after it
     * runs.
     */
    ListenerEvent promotionEvent;
    /**
     * Becomes true when a drag passes through the middle range of the unlock bar. Without it, a
     * jump straight to the end does not count.
     */
    boolean slideValueDetected;
    ImageViewWithDrawEvent sun;

    /**
     * Callback handed to the ad manager to run after an ad, or run directly by doAds when ads are
     * unlocked.
     */
    ListenerEvent adEvent;
    AdManager adManager = new AdManager();

    /**
     * Minute, relative to the wake time, at which the current snooze began. Together with
     * snoozeCount it decides the snooze end in getSnoozeFinishTime.
     */
    int snoozeStartedMinutes;
    View iconFrame;
    View iconTopFrame;
    /**
     * Snoozes of the current alarm; startWakeup resets it and transitToSnooze raises it.
     */
    int snoozeCount;
    View infoFrame;
    View infoFrameSeekBar;
    View mainFrame;
    View mainFrameSeekBar;
    /**
     * Tenth-minute count at which the light ramp began; the light block in alarmServicePass sets
     * it once per start.
     */
    int lightStartedMinutesMul10;
    View notifyFrame;
    View notifyFrame2;
    /**
     * Texts that updateUI computes on its calling thread and sets on the views from its UI
     * Runnable.
     */
    String timeTextString;
    String fallRemainingTimeText;
    String dateTextString;
    int dateFlags;
    String nextAlarmText;
    /**
     * Rebuilt by every updateFromSettings call from the 24-hour and seconds settings.
     */
    SimpleDateFormat timeFormat;
    String startMinuteText;
    String skippedTimeText;
    String timeLeftNextAlarmText;

    /**
     * Static soft light and flashlight states. The icons show the opposite action, for example
     * "lightoff" while the lamp is on.
     */
    public static boolean lampOn;
    public static boolean flashLightOn;

    /**
     * Created together with the activity on the main thread, so the Runnables posted to them run
     * there. mHideHandler also carries the icon auto-hide, and quickLightAutoOffHandler carries
     * the quick light timeout.
     */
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
            // The new state reaches the preferences with the next updateFromSettings call.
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

    /**
     * Posted for 20 seconds by setQuickLight when auto-deactivation is allowed. It turns quick
     * light off only if it is still on by then.
     */
    private final Runnable quickLightOff = new Runnable() {
        @Override
        public void run()
        {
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

    /**
     * Quick light is a temporary brighter screen during a sleep or a snooze. While it is set,
     * adjustAlphaAndBrightness uses offAlpha and the stored brightness instead of the ramp.
     */
    boolean quickLight = false;
    /**
     * Per-alarm start markers, cleared by clearStartedStates. Each ramp records its start point
     * only on the pass where its marker changes from false to true.
     */
    boolean lightStarted = false;
    float lightCurrentAlpha = 0.0F;
    int lightCurrentBrightness = 0;
    boolean soundStarted = false;
    boolean vibrationStarted = false;
    /**
     * Shared alarm state: wake and start times, the current alarm settings and the sleep wake-up
     * times. The settings screens and Tools helpers receive this same object and fill it.
     */
    FullscreenSettings fullscreenSettings = new FullscreenSettings();

    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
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
            // Length of the acceleration vector. At rest it is about SensorManager.GRAVITY_EARTH,
            // which onPostCreate uses as the starting value.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Decaying sum of changes in length: each reading keeps 90 % of the old value and adds
            // the new change. Example: mAccel 3.0 plus a jump of 10.0 gives 12.7, which is above
            // 12, so checkUserAction runs. At rest the value decays: 10.0, 9.0, 8.1 and so on.
            mAccel = mAccel * 0.9F + delta;
            if (mAccel > 12.0F)
            {
                checkUserAction("shake_device");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Sun image handshake. When the worker requests a new image it sets updatingSunImage and
     * records the start time. The view's draw callback clears updatingSunImage, and the worker
     * waits up to 1000 ms for that before it takes the next step.
     */
    boolean sunImageNeedsUpdate = false;
    long updatingSunImageStartTime = 0L;
    boolean updatingSunImage = false;
    boolean soundManagerCrashOnce = true;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Share of a breath spent breathing out, in percent; the rest is spent breathing in. With 60,
     * a 6000 ms breath splits into 2400 ms in and 3600 ms out.
     */
    int fallBreathOutPhasePercent = 60;
    /**
     * Used only when Tools.SCREENSHOT is set: the breathing circle then shows fixed frames,
     * cycling through 100 positions.
     */
    int quickSleepScreenshotIndex = -1;
    final int quickSleepScreenshots = 100;
    /**
     * Raw resource id of the meditation sound currently chosen; it is 0 before the first one.
     */
    int meditationSound = 0;
    long soundStartedTime = 0L;
    Timer mainAnimation = new Timer();
    /**
     * Set by wakeupDeviceAndScreen in full-screen mode and cleared by clearWakeupDeviceAndScreen.
     * While it is set, onWindowFocusChanged applies the immersive flags again.
     */
    boolean shouldBeFullscreen = false;
    boolean restoreBrightness = false;
    boolean stopFlashLight = false;
    String stopFlashLightCameraId = "";
    /**
     * Whether the brightness was controlled when the screen went off. onResume takes control again
     * and clears the flag.
     */
    boolean brightnessWasControlled = false;
    long onStopSnoozeTime = 0L;
    /**
     * Main frame target saved by saveSetAlphaAndSetZero and restored by restoreSetAlpha; -1 means
     * nothing is saved.
     */
    float onStopAlpha = -1.0F;
    /**
     * Window focus as last reported; doAds and stopThreadIfNotVisible read it.
     */
    boolean mHasFocus = false;
    // fullscreen, hidden navigation, stable layout, immersive sticky
    int UI_OPTIONS = 4870;

    /**
     * Registered in onCreate and unregistered in onDestroy. Screen off is handled like a user
     * action through onScreenOffOrFocusOff; screen on is only logged.
     */
    BroadcastReceiver screenOnOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            addLog(context, "Lifecycle", "screen");
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF"))
            {
                addLog(context, "Lifecycle", "screen off");
                onScreenOffOrFocusOff(true);
            }
            else if (action.equals("android.intent.action.SCREEN_ON"))
            {
                addLog(context, "Lifecycle", "screen on");
            }
        }
    };

    /**
     * Tracks charging for the night clock's plug advice and refreshes the views on every change.
     */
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
            updateFromSettings(false, false, false);
        }
    };

    /**
     * After a time zone change, rebuilds the schedule from the saved settings unless an alarm or
     * sleep is active. In that case the running times are kept.
     */
    BroadcastReceiver timeZoneChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            pauseThread();
            addLog(context, "Lifecycle", "timeZoneChange");
            if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") && !anAlarmOrSleepIsActive())
            {
                // true as the first argument schedules the next alarm even if none was missed; the
                // last argument passes on that the worker is already paused.
                updateFromSettings(true, false, true);
            }
            resumeThreadFromPause();
        }
    };

    /**
     * Step in minutes for the forward and backward buttons. updateSkippedIcons checks whether a
     * step of this size keeps the same next alarm.
     */
    final int SHIFT_MINUTES = 5;
    /**
     * Each started sleep sets these to true, so the plus-five event, the meditation event and the
     * use of the system volume for the first breath sound happen only once per sleep.
     */
    boolean fiveMinutesFirstTime = false;
    boolean meditationFirstTime = false;
    boolean quickSleepFirstSound = false;
    int screenShotIndex = -1;

    /**
     * Does nothing unless lightUseBrightness is set. Otherwise it stores the current brightness
     * and takes control of it, sets the new target for the worker, and then checks that the app
     * may change the device brightness.
     */
    public void storeAndSetBrightness(int brightness)
    {
        if (mAppSettings.lightUseBrightness)
        {
            brightnessManager.storeAndControlBrightness();
            setBrightness = brightness;
            checkDeviceBrightnessChangeAllowed();
        }
    }

    //NIGHT CLOCK BEGIN
    public void anyNightClockSoundOn()
    {
        // Starts the night sound at once at its configured volume on the music stream, with no
        // ramp. It records that the sound started, so anyNightClockSoundOff can later advance the
        // playlist.
        if (mAppSettings.nightModeHandler.nightModeSoundActive)
        {
            deactivateMediaPlayer = false;
            setVolume = mAppSettings.nightModeHandler.nightModeSoundVolume;
            soundManager.startSound(context, setVolume, true, mAppSettings.soundUseSystemVolume, false, mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context), AudioManager.STREAM_MUSIC, false);
            soundStartedOnce = true;
        }
    }

    /**
     * Asks the worker to fade out and stop the night sound through deactivateMediaPlayer. The
     * playlist position advances only when the argument says the sound played, so callers that
     * never started it pass false.
     */
    public void anyNightClockSoundOff(boolean soundStartedOnce)
    {
        if (mAppSettings.nightModeHandler.nightModeSoundActive)
        {
            deactivateMediaPlayer = true;
            if (soundStartedOnce)
            {
                SoundProvider soundProvider = mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context);
                Tools.checkPlayListIncrement(soundProvider, Tools.getSettings(context), true, mAppSettings.isUnlocked(mAppSettings.PRODUCT_NIGHT_MODE.productId, Tools.getSettings(context)));
            }
        }
    }

    boolean soundStartedOnce = false;

    /**
     * Enters the night clock. The screen stays awake and full screen, with the light setting from
     * the night mode settings. The icons are hidden, and soft light and the flashlight are turned
     * off. The sun target becomes 39, so the sun fades out and the dim night view takes over.
     */
    public void turnNightClockOn()
    {
        eventLogger.logEvent("my_night_clock", null);
        mode = Mode.NIGHT_CLOCK;
        nightClockStartTime = System.currentTimeMillis();
        wakeupDeviceAndScreen(true, mAppSettings.nightModeHandler.nightModeLightActive);
        soundStartedOnce = false;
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
        // The icons were just hidden, so this only cancels a pending auto-hide.
        scheduleAutoHideIfNeeded();
        // Index 39 is the end image of the night transition; nightModeImageTransitionFinished
        // waits for both indices to reach it.
        setSunImageIndex = 39;

        if (lampOn) turnLampOff();
        if (flashLightOn) switchFlashLightOff();
        anyNightClockSoundOn();

        // Restart the screen saver from the centre, rising on both axes.
        screenSaverUp[0] = screenSaverUp[1] = true;
        screenSaverOffset[0] = screenSaverOffset[1] = 0;
        screenSaverTimeLastMove = System.currentTimeMillis();
        chargingAdviceLastChange = System.currentTimeMillis();

        // Must follow the mode change and the icon hiding. setBrightnessValues reads both and
        // chooses the night targets: sun alpha 0 and main frame alpha 1.
        setBrightnessValues();
        updateFromSettings(false, false, false);
    }

    public void turnNightClockOff()
    {
        // Sessions longer than four hours are logged together with their sound and alpha settings.
        long totalNightClockTime = System.currentTimeMillis() - nightClockStartTime;
        if (TimeUnit.MILLISECONDS.toHours(totalNightClockTime) > 4)
        {
            Bundle bundle = new Bundle();
            bundle.putString("soundActive", String.valueOf(mAppSettings.nightModeHandler.nightModeSoundActive));
            bundle.putInt("infoAlpha", Math.round(mAppSettings.nightModeHandler.infoAlphaNightMode*100));
            bundle.putInt("infoAlphaMoon", Math.round(mAppSettings.nightModeHandler.infoAlphaNightModeMoon*100));
            if (mAppSettings.nightModeHandler.nightModeSoundActive)
            {
                bundle.putString("soundName", prepareEventLogSoundName(mAppSettings.nightModeHandler.nightModeSoundProviderHandler));
                bundle.putInt("soundVolume", Math.round(mAppSettings.nightModeHandler.nightModeSoundVolume*100));

            }
            eventLogger.logEvent("my_night_clock_over", bundle);
        }

        // The idle targets and IDLE mode are set before the sound fades out and before the wake
        // lock check below.
        setIdleStandardValues();
        anyNightClockSoundOff(soundStartedOnce);
        // The wake lock stays if soft light or another mode still needs the screen.
        if (!someOneNeedsScreenOn()) clearWakeupDeviceAndScreen(true);
        updateFromSettings(false, false, false);
    }

    /**
     * Toggles the night clock. Entering first runs the promotion and ad chain and then the chooser
     * or turnNightClockOn, all through callbacks, so the mode can change after this method has
     * returned.
     */
    public void onNightClock(View view)
    {
        if (anAlarmOrSleepIsActive()) return;
        addLog(context, "", "onNightClock");
        // The worker stays paused while the mode changes, so no pass sees a half-changed state.
        pauseThread();
        if (mode != Mode.NIGHT_CLOCK)
        {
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
        resumeThreadFromPause();
    }

    //NIGHT CLOCK END


	public void onPowerNap(View view) {
		// Nothing happens while an alarm or another sleep runs.
		if (anAlarmOrSleepIsActive()) {
			return;
		}
		addLog(context,"","onPowerNap");
		pauseThread();
		// Starting goes through promotions, ads and possibly the chooser screen; a running nap is
		// stopped directly.
		if (mode!=Mode.POWER_NAP) {
			promotionAndAds(new ListenerEvent(){
				@Override
				public void onEvent() {
					chooseMenu(context, "choosePowerNap", PowerNapChooseActivity.class, CHOOSE_POWER_NAP_SETTINGS, mAppSettings.PRODUCT_POWER_NAP, new ListenerEvent(){
						@Override
						public void onEvent() {
							startPowerNap();
						}
					});
				}
			});
		}
		else {
			stopPowerNap(false);
		}
		resumeThreadFromPause();
	}

	/**
	 * Starts a power nap. Any other activity ends, both the nap's wake time and its alarm start
	 * are set in whole minutes, the nap's wake-up settings are marked active, and the sleep view
	 * is shown with the fall text and light setting.
	 */
	public void startPowerNap(){
		addLog(context,"","startPowerNap ");
		eventLogger.logEvent("my_power_nap", null);
		transitToIdle(false);
		mode = Mode.POWER_NAP;
		soundStartedOnce=false;
		fallStartedTime = System.currentTimeMillis();
		// Example: a start at 22:00:40 with a 20-minute nap gives a wake time of 22:20:00, because
		// the seconds are cut before the minutes are added.
		fullscreenSettings.sleepWakeUpTime=addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.powerNapFallSettingsHandler.fallDuration);
		// The alarm start is the nap's end shifted by getMinStartMinutes, and the max keeps it no
		// earlier than the next whole minute. Example: a start at 22:00:40, a 20-minute nap and a
		// value of -5 give 22:15:00.
		fullscreenSettings.sleepWakeUpStartTime=Math.max(addMinutesAndClipOnMinutes(fallStartedTime,0), addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.powerNapFallSettingsHandler.fallDuration +mAppSettings.powerNapWakeupSettings.getMinStartMinutes()));
		// stopPowerNap sets this back to false.
		mAppSettings.powerNapWakeupSettings.alarmActive=true;
		fiveMinutesFirstTime = true;
		meditationFirstTime = true;
		quickSleepFirstSound = true;
		// Without the power nap unlock, the plus-five button shows a lock image, and pressing it
		// opens the premium screen instead.
		if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_POWER_NAP.productId,Tools.getSettings(context))){
			Tools.setImageForButtonWithScaleFraction(context, mPlusFiveMinutes, R.drawable.lock, 126,75,metrics);
		}
		else {Tools.clearImageForButton(mPlusFiveMinutes);}

		// Must run after the mode is set. initQuickSleepAndMeditation reads the fall handler for
		// the current mode and may start quick sleep or meditation right away.
		initQuickSleepAndMeditation();
		// true asks for the next alarm to be scheduled, so the nap's alarm is taken into account.
		updateFromSettings(true,false,false);
		displayAlarmMode(mAppSettings.powerNapFallSettingsHandler.fallText, false,mAppSettings.powerNapFallSettingsHandler.fallLightActive);
	}

	// adds at least one minute and cuts off seconds and milliseconds
	public long addMinutesAndClipOnMinutes(long time, int minutesToBeAdded) {
		return (((time/1000/60) + Math.max(1,minutesToBeAdded)))*1000*60;
	}

	/**
	 * Ends the power nap. With restart false the activity also returns to idle and may ask the
	 * worker to stop. With restart true those steps are left to the caller; transitToIdle passes
	 * true when a power nap alarm starts the wake-up.
	 */
	public void stopPowerNap(boolean restart){
		addLog(context,"","stopPowerNap ");
		// The playlist advances only if the timer sound actually played in plain timer mode.
		if (soundStartedOnce) {
			if (sleepMode == SLEEP_MODE_TIMER) {
				SoundProvider soundProvider =getCurrentFallHandler().soundProviderHandler.getSoundProvider(context);
				Tools.checkPlayListIncrement(soundProvider,Tools.getSettings(context),false,mAppSettings.isUnlocked(mAppSettings.PRODUCT_POWER_NAP.productId,Tools.getSettings(context)));
			}
		}
		// Cancel any pending quick light timeout so it cannot fire after the nap.
		quickLightAutoOffHandler.removeCallbacks(quickLightOff);
		sleepMode=SLEEP_MODE_TIMER;
		mAppSettings.powerNapWakeupSettings.alarmActive=false;
		undisplayAlarmMode(false,false);
		if (!restart){
			setIdleStandardValues();
			updateFromSettings(true,false,false);
			stopThreadIfNotVisible();
		}
	}




	// Sleep Timer
	public void onSleepTimer(View view) {
		// Same flow as onPowerNap, for the sleep timer.
		if (anAlarmOrSleepIsActive()) {
			return;
		}
		addLog(context,"","onSleepTimer");
		pauseThread();
		if (mode!=Mode.SLEEP_TIMER) {
			promotionAndAds(new ListenerEvent(){
				@Override
				public void onEvent() {
					chooseMenu(context, "chooseSleepTimer", SleepTimerChooseActivity.class, CHOOSE_SLEEP_TIMER_SETTINGS, mAppSettings.PRODUCT_SLEEP_TIMER, new ListenerEvent(){
						@Override
						public void onEvent() {
							startSleepTimer();
						}
					});
				}
			});
		}
		else {
			stopSleepTimer();
		}
		resumeThreadFromPause();
	}

	/**
	 * Decides whether a chooser screen comes before a feature. Once the preference named by menu
	 * is true (putChooseValue sets it after a successful choice), the listener runs directly.
	 * Installations whose recorded initial version is 459 or lower also skip the chooser. Everyone
	 * else gets the settings screen, and its result returns through onActivityResult.
	 */
	public void chooseMenu(Context context, String menu,Class<?> chooseActivityClass,int requestcode,InAppInfo product,ListenerEvent listener){
		SharedPreferences prefs=Tools.getSettings(context);
		if (!prefs.getBoolean(menu,false)) {
			if (Tools.hasInitialVersion(prefs)&&(Tools.getInitialVersion(prefs)<=459)){
				listener.onEvent();
			}
			else {onSettingsFor(requestcode, chooseActivityClass, product);}
		}
		else {
			listener.onEvent();
		}
	}

	/**
	 * Starts the sleep timer. It follows the same steps as startPowerNap, except that there is no
	 * separate alarm start and it clears any earlier wait for the display to turn off.
	 */
	public void startSleepTimer(){
		addLog(context,"","startSleepTimer ");
		eventLogger.logEvent("my_sleep_timer", null);
		transitToIdle(false);
		mode = Mode.SLEEP_TIMER;
		soundStartedOnce=false;
		fallStartedTime = System.currentTimeMillis();
		// Example: a start at 23:10:20 with 30 minutes gives 23:40:00.
		fullscreenSettings.sleepWakeUpTime=addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.sleepTimerFallSettingsHandler.fallDuration);
		// Clear the wait left by an earlier timer so that the end step in sleepTimerThread runs
		// again.
		waitingDisplayOff = false;
		fiveMinutesFirstTime = true;
		meditationFirstTime = true;
		quickSleepFirstSound = true;

		initQuickSleepAndMeditation();
		if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_SLEEP_TIMER.productId,Tools.getSettings(context))){
			Tools.setImageForButtonWithScaleFraction(context, mPlusFiveMinutes, R.drawable.lock, 126,75,metrics);
		}
		else {Tools.clearImageForButton(mPlusFiveMinutes);}

		displayAlarmMode(mAppSettings.sleepTimerFallSettingsHandler.fallText, false,mAppSettings.sleepTimerFallSettingsHandler.fallLightActive);
		// Tells the widgets to refresh for the new mode.
		Tools.notifyWidgets(context);
	}



	/**
	 * Ends the sleep timer. It advances the playlist when the plain timer sound played, resets the
	 * sleep mode, hides the alarm view, returns to idle and asks the worker to stop if the window
	 * is not visible.
	 */
	public void stopSleepTimer(){
		addLog(context,"","stopSleepTimer ");
		if (soundStartedOnce) {
			if (sleepMode == SLEEP_MODE_TIMER) {
				SoundProvider soundProvider =getCurrentFallHandler().soundProviderHandler.getSoundProvider(context);
				Tools.checkPlayListIncrement(soundProvider,Tools.getSettings(context),false,mAppSettings.isUnlocked(mAppSettings.PRODUCT_SLEEP_TIMER.productId,Tools.getSettings(context)));
			}
		}

		// Clearing this flag prevents a later screen-off from stopping the timer a second time.
		waitingDisplayOff=false;
		sleepMode=SLEEP_MODE_TIMER;
		undisplayAlarmMode(false,false);
		setIdleStandardValues();
		updateFromSettings(false,false,false);
		stopThreadIfNotVisible();
	}

	// end Sleep Timer elements

	public FallSettingsHandler getCurrentFallHandler(){
		if (mode==Mode.SLEEP_TIMER) {return mAppSettings.sleepTimerFallSettingsHandler;}
		if (mode==Mode.POWER_NAP) {return mAppSettings.powerNapFallSettingsHandler;}
		return null;
	}

	/**
	 * Same mode rule as getCurrentFallHandler: the unlock product for the running sleep, or null.
	 */
	public InAppInfo getCurrentFallProduct(){
		if (mode==Mode.SLEEP_TIMER) {return mAppSettings.PRODUCT_SLEEP_TIMER;}
		if (mode==Mode.POWER_NAP) {return mAppSettings.PRODUCT_POWER_NAP;}
		return null;
	}

	/**
	 * The night clock settings apply only once the night screen is fully shown, with the sun gone
	 * and the icons hidden. During the fade the normal info settings stay in use.
	 */
	public ClockInfoHandler getCurrentClockInfoHandler() {
		if (nightModeScreenActive()) {
			return mAppSettings.nightModeHandler.nightModeClockInfoHandler;
		}
		else {
			return mAppSettings.clockInfoHandler;
		}
	}

	/**
	 * One line per text for an unwrapped night clock, two when wrapping is on; resetClockInfoFrame
	 * goes back to one.
	 */
	public void setClockInfoMaxLines(int max) {
			skippedTime.setMaxLines(max);
			mTimeLeftNextAlarm.setMaxLines(max);
			mStartMinutesText.setMaxLines(max);
			mNextAlarmText.setMaxLines(max);
			mTimeText.setMaxLines(max);
			mDateText.setMaxLines(max);
	}

	@Override
	protected void onStart(){
		addLog(context,"Lifecycle","onStart: ");
		super.onStart();
		adManager.interstitialOnStart();
		Tools.handleDynamicLinks(context,this,mAppSettings,null);
	}
	@Override
	protected void onStop(){
		addLog(context,"Lifecycle","onStop: wake.isHeld:"+wake.isHeld());
		// Drop a pending icon auto-hide so it does not run while the activity is stopped.
		mHideHandler.removeCallbacks(hideIconFrame);
		adManager.interstitialOnStop();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reload the sun image so it matches the new orientation.
		updateSunImage();
	}

	/**
	 * Builds the drawable name from the orientation and the two-digit index (landscape index 7
	 * gives "sunrisel07") and loads it. An OutOfMemoryError while loading is caught and logged.
	 * The notify and remaining-time texts get a colour by range: hue 0 at full value below 9, hue
	 * 0 at half value from 9 to 23, and hue 60 from 24 up, all at saturation 0.68.
	 */
	public void updateSunImage() {
		String orientation;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation ="l";
		}
		else {
			orientation ="p";						}
		String number = String.format(Locale.US,"%02d",sunImageIndex);
		String sunImageName = "sunrise"+orientation+number;
		addLog(context,"sunrise","updateSunImage: "+sunImageName);
		int img = Tools.getDrawableResource(context, sunImageName);
		try {
			sun.setImageResource(img);
		}
		catch (OutOfMemoryError error) {
			addLog(context,"sunrise","OutOfMemoryError: "+error.getMessage());
		}
		// Requests a garbage collection after every large image swap.
		System.gc();
		float hue;
		float value=1f;
		if (sunImageIndex<9) {
			hue=0f;
		}
		else if (sunImageIndex<24) {
			value=.5f;
			hue=0f;
		}
		else {
			hue=60f;
		}
		int color = Color.HSVToColor(new float[]{hue,.68f,value});
		mNotifyText.setTextColor(color);
		mFallRemainingTime.setTextColor(color);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the alarm settings that a pending morning show needs and whether the alarm
        // started on time; onSaveInstanceState writes both.
        if (savedInstanceState != null) {
            wakeupShowAlarmSettings = (AlarmSettings) savedInstanceState.getSerializable("wakeupShowAlarmSettings");
            fullscreenSettings.startedOnTime = savedInstanceState.getBoolean("startedOnTime", false);
        }

        context = this;
        addLog(this, "Lifecycle", "onCreate: savedInstanceState:" + (savedInstanceState != null));


        setContentView(R.layout.activity_fullscreen);


        Tools.migration(context, this);
        Tools.setInitialAppVersionAndDate(context, Tools.getSettings(context));

        // Receivers for screen on and off, power connect and disconnect, and time zone changes;
        // onDestroy unregisters all three.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnOff, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnection, intentFilter);

        IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeZoneChanged, timeZoneFilter);

        //Setting up the Settings
        mAppSettings = new AppSettings(this);
        // Default sound display names come from the soundNaturalSleepEntries array: item 1 for the
        // night clock, item 0 for the sleep timer and item 1 for the power nap.
        mAppSettings.nightModeHandler.nightModeSoundProviderHandler.soundDisplayName =
                getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];

        mAppSettings.sleepTimerFallSettingsHandler.soundProviderHandler.soundDisplayName =
                getResources().getStringArray(R.array.soundNaturalSleepEntries)[0];
        mAppSettings.powerNapFallSettingsHandler.soundProviderHandler.soundDisplayName =
                getResources().getStringArray(R.array.soundNaturalSleepEntries)[1];

        mVisible = true;
        mTimeText = (TextView) findViewById(R.id.time);
        mDateText = (TextView) findViewById(R.id.date);
        mNextAlarmText = (TextView) findViewById(R.id.nextAlarmText);
        mStartMinutesText = (TextView) findViewById(R.id.startMinutes);

        mLightBulb = (ImageView) findViewById(R.id.lightBulb);
        mWorkout = (ImageView) findViewById(R.id.workout);
        mSettings = (ImageView) findViewById(R.id.settings);
        mFlashLight = (ImageView) findViewById(R.id.flashLight);

        mWeather = (ImageView) findViewById(R.id.weather);
        mAlarm = (ImageView) findViewById(R.id.alarm);
        mNotifyText = (TextView) findViewById(R.id.notifyText);
        sun = (ImageViewWithDrawEvent) findViewById(R.id.sun);
        mainFrame = findViewById(R.id.mainFrame);
        infoFrame = findViewById(R.id.infoFrame);
        clockInfoFrame = findViewById(R.id.clockInfoFrame);
        iconFrame = findViewById(R.id.iconBottomFrame);
        iconTopFrame = findViewById(R.id.iconTopFrame);
        notifyFrame = findViewById(R.id.notifyFrame);
        notifyFrame2 = findViewById(R.id.notifyFrame2);


        mSkip = (ImageView) findViewById(R.id.skip);
        mForward = (ImageView) findViewById(R.id.forward);
        mBackward = (ImageView) findViewById(R.id.backward);
        mCountdowns = (ImageView) findViewById(R.id.countdowns);
        mNightClock = (ImageView) findViewById(R.id.nightClock);
        mSleepTimer = (ImageView) findViewById(R.id.sleepTimer);
        mMask = (ImageView) findViewById(R.id.mask);

        mPlug = (ImageView) findViewById(R.id.plug);

        mTimeLeftNextAlarm = (TextView) findViewById(R.id.timeLeftNextAlarm);
        mFallRemainingTime = (TextView) findViewById(R.id.fallRemainingTime);
        mPlusFiveMinutes = findViewById(R.id.plusFiveMinutes);
        mMeditation = (ImageView) findViewById(R.id.meditation);
        mQuickSleepButton =  (ImageView) findViewById(R.id.quicksleep);

        mNextLayout = findViewById(R.id.nextLayout);
        mRemainingAndSkippedLayout = findViewById(R.id.remainingAndSkippedLayout);

        mDateLayout = findViewById(R.id.dateLayout);
        mStartMinutesLayout = findViewById(R.id.startMinutesLayout);

        mUnlock = findViewById(R.id.unlockSeekBar);

        infoFrameSeekBar = findViewById(R.id.infoFrameSeekBar);
        mainFrameSeekBar = findViewById(R.id.mainFrameSeekBar);

        skippedTime = (TextView) findViewById(R.id.skippedTime);
        // Skipped alarm times are shown struck through.
        skippedTime.setPaintFlags(skippedTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        quickSleepCircle = findViewById(R.id.quick_sleep_circle);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Both frames are scaled by the factor for this display before any layout or alpha values
        // are applied to them.
        Tools.scaleViewAndChildren(mainFrame, Tools.scaleFraction(metrics));
        Tools.scaleViewAndChildren(mainFrameSeekBar, Tools.scaleFraction(metrics));

        // Runs when the sun view draws and clears the pending flag, which lets the worker take its
        // next image step.
        sun.onDrawEvent = new ListenerEvent() {
            @Override
            public void onEvent() {
                updatingSunImage = false;
            }
        };

        setVisibilityNotifyFrame2AndSeekBar(false);


        // the slide only counts if it passed the middle range before reaching the end
        mUnlock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: a drag that passes 30 sets the flag. A tap that lands at 80 without
                // passing 2 to 69 is pushed back to 0.
                if (progress > 1 && progress < 70)
                    slideValueDetected = true;

                if (progress >= 70 && !slideValueDetected)
                    seekBar.setProgress(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                slideValueDetected = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release at 90 or more after a real drag counts as the slider action; every
                // release puts the bar back to 0.
                if (seekBar.getProgress() >= 90 && slideValueDetected) {
                    checkUserAction("slider_on_screen");
                    seekBar.setProgress(0);
                    return;
                }

                seekBar.setProgress(0);
                slideValueDetected = false;
            }
        });

        // Receives the saved bundle; onSaveInstanceState writes its data back with
        // saveInstanceData.
        brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
        // Lets the activity show above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Created here so that onStop, onResume and the wake helpers can query wake.isHeld before
        // any real lock exists. It is not acquired here; wakeupDeviceAndScreen replaces it with
        // the lock it acquires.
        wake = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);

    }


    /**
     * The second notify frame and the unlock slider appear only while an alarm or sleep is shown.
     */
    private void setVisibilityNotifyFrame2AndSeekBar(boolean visible) {
        Tools.setVisibility(notifyFrame2, visible);
        Tools.setVisibility(mUnlock, visible);
    }

    /**
     * The seek bar frame never drops below sliderMinAlpha, so the unlock slider stays visible
     * while the main frame fades to black.
     */
    private void setMainFrameAlpha(float alpha) {
        mainFrame.setAlpha(alpha);
        mainFrameSeekBar.setAlpha(Math.max(alpha, mAppSettings.sliderMinAlpha));
    }

    private void setInfoFrameAlpha(float alpha) {
        infoFrame.setAlpha(alpha);
        infoFrameSeekBar.setAlpha(alpha);
    }


    //----------Notifications after user / app managed stop-----------------
    private void afterWakeupStoppedManually() {
        doAds(new ListenerEvent() {
            @Override
            public void onEvent() {
                // With no weather, greeting, countdowns or workout enabled, the show is skipped and the
                // flow goes straight to the post-show steps. wakeupShowAlarmSettings must be
                // non-null when this runs.
                if (   !wakeupShowAlarmSettings.weatherAnimation
                        && !wakeupShowAlarmSettings.showGoodMorning
                        && !wakeupShowAlarmSettings.showCountdowns
                        && !wakeupShowAlarmSettings.showWorkout)
                    afterMorningShowFinished();
                else {
                    // The show's result comes back as WAKEUP_SHOW in onActivityResult, which then
                    // calls afterMorningShowFinished.
                    showWakeupShow(true, Tools.createWakeupShowData(wakeupShowAlarmSettings.autoSlide, wakeupShowAlarmSettings.weatherAnimation, wakeupShowAlarmSettings.weatherPresentDuration, wakeupShowAlarmSettings.weatherCompactView, wakeupShowAlarmSettings.forecastResolution, wakeupShowAlarmSettings.countdownCompactView,
                            wakeupShowAlarmSettings.showClothesSymbols, wakeupShowAlarmSettings.clothIndex,
                            wakeupShowAlarmSettings.showGoodMorning, wakeupShowAlarmSettings.goodMorningText, wakeupShowAlarmSettings.goodMorningPresentDuration,
                            wakeupShowAlarmSettings.showCountdowns, wakeupShowAlarmSettings.countdownsPresentDuration, wakeupShowAlarmSettings.infoAlphaWakeupShow,
                            Tools.SELECT_COUNTDOWN_NO, "", mAppSettings.countdownListHandler,
                            wakeupShowAlarmSettings.showWorkout, wakeupShowAlarmSettings.workoutPresentDuration, wakeupShowAlarmSettings.autoStartWorkout, null));
                }
            }
        });
    }

    /**
     * Runs the stored callback, if any, and then forgets it.
     */
    public void promotionsFinished() {
        if (promotionEvent != null)
            promotionEvent.onEvent();
        promotionEvent = null;
    }


    /**
     * Shows the late-alarm note at most once per late alarm and reports true to the listener when
     * it showed, false otherwise; doPromotions ends its chain on true. Before the dialog, the
     * device and app version details are sent as an analytics event.
     */
    public void infoLateOrMissedAlarm(final Context context, final ListenerDecision listenerDecision) {

        if (alarmWasLate) {
            final SharedPreferences settings = Tools.getSettings(context);


            //Analytics: dev issue measurement
            Bundle params = new Bundle();
            params.putString("alarmWasLate", String.valueOf(alarmWasLate));
            params.putString("AlarmSupressionFound", String.valueOf(Tools.alarmKillerFound(context)));
            params.putString("checkedAlarmSupression", String.valueOf(settings.getBoolean("checkedAlarmKiller", false)));
            params.putString("needsOverlayPermission", String.valueOf(Tools.needsOverlayPermission(context)));
            params.putString("OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            params.putString("Brand", Build.BRAND);
            params.putString("MODEL", Build.MODEL);
            params.putString("DEVICE", Build.DEVICE);
            params.putString("MANUFACTURER", Build.MANUFACTURER);
            params.putString("Version", Tools.getAppVersionName(context) + " (" + Tools.getAppVersionCode(context) + ")");
            eventLogger.logEvent("my_late", params);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.alarm_late_text);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listenerDecision.onDecided(true);
                        }
                    });
            // Opens the support page, then continues the chain as OK does.
            builder.setNeutralButton(R.string.website,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Tools.openURL(context, "http://vendor.example/app-support/?Display_FAQ=395");
                            listenerDecision.onDecided(true);
                        }
                    });
            // Back or a tap outside closes the note as OK does, so the queued step still runs.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    listenerDecision.onDecided(true);
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // Cleared right after showing, so the note appears once per late alarm.
            alarmWasLate = false; //just once
        }
        else
            listenerDecision.onDecided(false);
    }

    //first the late alarm info, then notification killers, then app promotion
    public void doPromotions(ListenerEvent promotionEvent) {
        // Stores the final callback, which promotionsFinished runs whichever step ends the chain.
        // A pending stored exception report takes the place of all three steps. Each step reports
        // true when it showed something, and the chain stops there.
        this.promotionEvent = promotionEvent;


        final SharedPreferences settings = Tools.getSettings(context);
        final Activity activity = this;

        if (Tools.sendAnyStoredException(this)) {
            promotionsFinished();
        }
        else
            infoLateOrMissedAlarm(context, new ListenerDecision() {
                @Override
                public void onDecided(boolean decided) {
                    if (!decided)
                    Tools.checkForNotificationKillers(context, new ListenerDecision() {
                        @Override
                        public void onDecided(boolean decided) {
                            if (!decided) {
                                Tools.appPromotion(context, activity, settings, mAppSettings, new ListenerDecision() {
                                    @Override
                                    public void onDecided(boolean decided) {
                                        promotionsFinished();
                                    }
                                });
                            }
                            else
                                promotionsFinished();
                        }
                    });
                    else
                        promotionsFinished();
                }
            });

    }

    /**
     * Runs adEvent after an ad when ads are not unlocked, or at once when they are. Without window
     * focus the ad waits until onWindowFocusChanged. The ad manager receives adEvent, so the
     * callback then runs from the ad flow.
     */
    public void doAds(ListenerEvent adEvent) {
        this.adEvent = adEvent;

        SharedPreferences settings = Tools.getSettings(context);

        if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, settings))
           if (mHasFocus)
                showAdWhileHasFocus();
           else
               showAdWhenHasFocus = true;
        else {
            if (this.adEvent != null)
                this.adEvent.onEvent();
        }
    }

    /**
     * Promotions first, then the ad, then event.
     */
    public void promotionAndAds(ListenerEvent event) {
        doPromotions(new ListenerEvent() {
            @Override
            public void onEvent() {
                doAds(event);
            }
        });
    }

    public void showAdWhileHasFocus() {
        SharedPreferences settings = Tools.getSettings(context);
        // Cleared before the ad starts, so a later focus change does not show the same ad again.
        showAdWhenHasFocus = false;
        adManager.showAdIfNeeded(!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, settings), adEvent);
    }


    //---------------what to do after wake up show is finished-------------------


    //runs the promotions, then launches the configured start app if any
    public void afterMorningShowFinished() {
        addLog(context, "", "afterMorningShowFinished: ");
        doPromotions(new ListenerEvent() {
            @Override
            public void onEvent() {
                //start app?
                if (wakeupShowAlarmSettings.startAppEnabled && wakeupShowAlarmSettings.startApp != null && !wakeupShowAlarmSettings.startApp.isEmpty())
                try {
                    // Any exception while launching the configured app is caught and shown to the
                    // user as a message.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(wakeupShowAlarmSettings.startApp);
                    context.startActivity(launchIntent);
                } catch (Exception e) {
                    Tools.showMessage("Sorry but I could not launch your start app. Please check alarm settings.", context);
                    Tools.debugLogger.addLog("", "Exception launching" + wakeupShowAlarmSettings.startApp  + e.getMessage());
                }

                // Cleared after use; the next manual stop or back press stores fresh settings.
                wakeupShowAlarmSettings = null;
            }
        });
    }

    //-------------views and app state----------------------


    void setIdleStandardValues() {
        setSunImageIndex = 0;
        setBrightnessValues();
        mode = Mode.IDLE;
    }



    /**
     * Ends whatever is running (night clock, power nap, sleep timer, soft light, flashlight) and
     * sets IDLE. WAKEUP and SNOOZE have no teardown here and end only by the mode change, so
     * callers such as stopWakeup do their own cleanup. userInitiated logs a power nap and keeps
     * stopPowerNap from requesting a thread stop.
     */
    void transitToIdle(boolean userInitiated) {
        if (mode == Mode.NIGHT_CLOCK)
            turnNightClockOff();
        if (mode == Mode.POWER_NAP) {
            if (userInitiated){
                long fallTillNowInMillis = System.currentTimeMillis() - fallStartedTime;
                long fallTillNowInMinutes = TimeUnit.MILLISECONDS.toMinutes(fallTillNowInMillis);
                // only power naps longer than five minutes are logged
                if (fallTillNowInMinutes > 5) {
                    Bundle params = fallHandlerEventParameters(mAppSettings.powerNapFallSettingsHandler);
                    addWakeupEvents(params);
                    eventLogger.logEvent("my_power_nap_over", params);
                }
            }
            stopPowerNap(userInitiated);
        }
        if (mode == Mode.SLEEP_TIMER)
            stopSleepTimer();
        if (lampOn)
            turnLampOff();
        if (flashLightOn)
            switchFlashLightOff();

        setIdleStandardValues();
        updateFromSettings(false, false, false);

    }

    // asks for the overlay permission only if no alarm is active but one is planned
    void checkOverLayPermission(ListenerDecision decision) {
        if (!anAlarmIsActive() && Tools.anyAlarmPlanned(fullscreenSettings))
            Tools.grantIntentIfNeedsOverlayPermission(this, alarmManagement, mAppSettings, decision);
        else
            decision.onDecided(false);
    }


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		addLog(context, "Lifecycle", "onPostCreate: savedInstanceState:" + (savedInstanceState != null));
		super.onPostCreate(savedInstanceState);

		vibrator = VibratorCompatible.getFromSystemService(context);

		SharedPreferences settings = Tools.getSettings(context);
		// The settings must be loaded before AlarmManagement and getSavedNextAlarmSettings, which
		// read mAppSettings.
		mAppSettings.getSettings(settings);

		alarmManagement = new AlarmManagement();
		alarmManagement.init(context);
		alarmManagement.getSettings(settings, context);

		Tools.getSavedNextAlarmSettings(context, alarmManagement, fullscreenSettings, mAppSettings);
		Tools.debugLogger.addLog("", "mAlarmSettings:"+(fullscreenSettings.mAlarmSettings!=null)
				+" mAlarmSettingsIndex: "+fullscreenSettings.mAlarmSettingsIndex
				+" powerNapAlarm:"+ fullscreenSettings.powerNapAlarm);

		Tools.initFirstStart(settings, "firstStart");
		Tools.initFirstStart(settings, "OfirstStart");

		soundManager = new SoundManager(this);

		iconFrameVisible = settings.getBoolean("iconFrameVisible", iconFrameVisible);
		setIconFrameVisibility();
		scheduleAutoHideIfNeeded();
		Tools.setVisibility(quickSleepCircle, false);

		flashLight = FlashLight.getFlashLightInstance(context);
		// The first camera with a flash is used. Without one, the flashlight button stays only in
		// the separate app, where it shows the download icon.
		if (flashLight.flashSupportingCameras.size()>0) {
			mAppSettings.flashLightCameraId = flashLight.flashSupportingCameras.get(0).cameraId;
		} else Tools.setVisibility(mFlashLight, Tools.isSeperateApp());

		// Start from the current device brightness so that the first pass does not change it.
		if (mAppSettings.lightUseBrightness) setBrightness = brightnessManager.getBrightness();
		// The main frame starts fully transparent, and the worker fades it to its target.
		setMainFrameAlpha(0.0f);

		// Obtain the FirebaseAnalytics instance.
		eventLogger = FirebaseAnalytics.getInstance(this);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager!=null) {
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Starting filter values: both lengths at gravity and mAccel at 10, below the threshold of
		// 12, so it decays from there while the device is still.
		mAccel = 10.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		// transitToIdle sets the idle targets, including setInfoAlpha, which the next line applies
		// at once without a fade.
		transitToIdle(false);
		setInfoFrameAlpha(infoAlpha = setInfoAlpha);

		if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, settings)) {
			adManager.initializeAds(this, settings);
			adManager.getInterstialAdWithUnit();
		}
		final long currentTimeMillis = System.currentTimeMillis();
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, so a device left on the charger shows no plug advice.
		isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		// Decides whether updateFromSettings is told that the last alarm was missed.
		final boolean scheduleAfterMissedAlarm = Tools.missedAlarm(currentTimeMillis, fullscreenSettings);
		updateFromSettings(false, scheduleAfterMissedAlarm, false);

		if (getIntent().getBooleanExtra("AlarmManStart", false)) {
			addLog(context, "Lifecycle", "onPostCreate: AlarmManStart");
			getIntent().putExtra("AlarmManStart", false);
		}

		// Start from the first sun image; updateSunImage needs the views found in onCreate.
		sunImageIndex = 0;
		updateSunImage();

		Tools.checkPersonalizedAdsMessage(this, settings, mAppSettings, new ListenerEvent() {
			@Override
			public void onEvent() {
				// Asks for the overlay permission first; the video check and the pro-version check
				// follow only in the full app.
				checkOverLayPermission(new ListenerDecision() {
					@Override
					public void onDecided(boolean decided) {
						if (!Tools.isSeperateApp()) {
							Tools.checkVideo(context, settings, new ListenerEvent() {
								@Override
								public void onEvent() {
									Tools.checkProVersionGoneFreeToday(context, settings);
								}
							});
						}
					}
				});
			}
		});

		// The separate app hides the sleep timer, night clock, mask, weather, light bulb,
		// countdown and workout buttons.
		Tools.setVisibility(mSleepTimer, !Tools.isSeperateApp());
		Tools.setVisibility(mNightClock, !Tools.isSeperateApp());
		Tools.setVisibility(mMask, !Tools.isSeperateApp());
		Tools.setVisibility(mWeather, !Tools.isSeperateApp());
		Tools.setVisibility(mLightBulb, !Tools.isSeperateApp());
		Tools.setVisibility(mCountdowns, !Tools.isSeperateApp());
		Tools.setVisibility(mWorkout, !Tools.isSeperateApp());
		// Start with the info frame at its smallest, circle-sized layout.
		clockInfoScale(0.0f);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		addLog(context, "Lifecycle", "onSaveInstanceState");
		// Saved so that a recreated activity can still run the morning show after a stopped alarm.
		outState.putSerializable("wakeupShowAlarmSettings", wakeupShowAlarmSettings);
		outState.putBoolean("startedOnTime", fullscreenSettings.startedOnTime);
		brightnessManager.saveInstanceData(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * With fromSnooze false this is a single show (SINGLE_SHOW), whose result reloads the settings
	 * and runs promotions. With true it is WAKEUP_SHOW, whose result leads to
	 * afterMorningShowFinished. Weather shows are logged with their clothes setting.
	 */
	void showWakeupShow(boolean fromSnooze, WakeupShowData wakeupShowData) {
		if (wakeupShowData.weatherAnimation) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("showClothesSymbols", mAppSettings.weatherSettingsHandler.showClothesSymbols);
			if (mAppSettings.weatherSettingsHandler.showClothesSymbols) bundle.putInt("clothIndex", wakeupShowData.clothIndex);
			eventLogger.logEvent("my_weather4", bundle);
		}
		int wakeUpShowType = WAKEUP_SHOW;
		if (!fromSnooze)
			wakeUpShowType = SINGLE_SHOW;
		Tools.showWakeupShow(this, wakeUpShowType, mAppSettings, wakeupShowData);
	}

	/**
	 * Prefixes each message with the worker thread field; the context argument is not used.
	 */
	public void addLog(Context context, String tag, String msg) {
		Tools.debugLogger.addLog(tag, thread + ", " + msg);
	}
	
	/**
	 * Clock info is shown when nothing is active, during an alarm whose settings allow info, or
	 * during a sleep that shows its icons.
	 */
	private boolean updateClockInfos() {
		return !anAlarmOrSleepIsActive() ||
				(anAlarmIsActive() && (fullscreenSettings.mAlarmSettings!=null && fullscreenSettings.mAlarmSettings.showInfo)) ||
				showSleepIcons();
	}

	private boolean showTimeTextString() {
		return getCurrentClockInfoHandler().showTime && updateClockInfos();
	}

	/**
	 * The plug is hidden outside the night clock, when charging advice is off, or while charging.
	 */
	private boolean hidePlug() {
		return mode != Mode.NIGHT_CLOCK || !mAppSettings.nightModeHandler.chargingAdvices || isCharging;
	}

	private boolean showDateTextString() {
		return (getCurrentClockInfoHandler().showDate || getCurrentClockInfoHandler().showDayOfWeek) && updateClockInfos();
	}

	private boolean showNextAlarmTextes() {
		return fullscreenSettings.mAlarmSettings != null && getCurrentClockInfoHandler().showNextAlarm && updateClockInfos();
	}

	private boolean showStartMinutesText() {
		return showNextAlarmTextes() && getCurrentClockInfoHandler().showNextAlarmStartMinutes;
	}

	/**
	 * The skipped time shows while a skip is pending, while a shift is set, or while a snooze runs
	 * past the wake time.
	 */
	private boolean showSkippedTimeText(long currentTime) {
		return (mAppSettings.skipTimeStamp > currentTime || mAppSettings.shiftMinutes != 0 || snoozeAfterWakeupTime(currentTime)) && updateClockInfos();
	}

	private boolean showTimeLeft() {
		return getCurrentClockInfoHandler().showTimeLeft && !anAlarmIsActive() && updateClockInfos();
	}

	private boolean showSleepIcons() {
		// Quick sleep hides these icons, since the breathing circle is shown instead.
		return aSleepIsActive() && getCurrentFallHandler().fallShowInfo && sleepMode != SLEEP_MODE_QUICK;
	}

	private boolean showSleepRemainingTime() {
		return aSleepIsActive() && getCurrentFallHandler().fallShowInfo && updateClockInfos();
	}

	/**
	 * Example: a wake time of 07:10 with a shift of +10 minutes gives 07:00, the unshifted time.
	 */
	long getSkippedTimeFromShiftMinutes() {
		return fullscreenSettings.wakeUpTime - TimeUnit.MINUTES.toMillis(mAppSettings.shiftMinutes);
	}

	/**
	 * Full refresh. It reschedules alarms with the given flags, saves the icon state, rebuilds the
	 * time and date formats and the info alpha target, sets icons and visibility on the UI thread,
	 * and then calls updateUI for the texts.
	 */
	protected void updateFromSettings(final boolean nextAlarmEvenIfNotMissed, boolean missedAlarm,
									  boolean pausedThread) {
		addLog(context, "", "updateFromSettings nextAlarmEvenIfNotMissed: "+nextAlarmEvenIfNotMissed
			+" missedAlarm: "+missedAlarm
			+" threadPaused: "+threadPaused
		);

		// Runs first, so the refresh below reads the alarm state that it leaves in
		// fullscreenSettings.
		Tools.communicateAnyMissedAndScheduleAnyNext(context, nextAlarmEvenIfNotMissed, missedAlarm,
				alarmManagement, mAppSettings, fullscreenSettings, pausedThread);

		SharedPreferences settings = Tools.getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("iconFrameVisible", iconFrameVisible);

		// commit writes the preference synchronously on the calling thread.
		editor.commit();

		// Examples: 24-hour with seconds gives "HH:mm:ss", and 12-hour without seconds gives "h:mm
		// a".
		String timeFormatStr = "h";
		if (mAppSettings.show24hours)
			timeFormatStr = "HH";
		timeFormatStr += ":mm";
		if (getCurrentClockInfoHandler().showSeconds) {
			timeFormatStr += ":ss";
		}
		if (!mAppSettings.show24hours) {
			timeFormatStr += " a"; // adds am/pm marker
		}
		timeFormat = new SimpleDateFormat(timeFormatStr);

		// Abbreviated and without the year; the weekday and the date are added as chosen.
		dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR;
		if (getCurrentClockInfoHandler().showDayOfWeek)
			dateFlags = dateFlags | DateUtils.FORMAT_SHOW_WEEKDAY;
		if (getCurrentClockInfoHandler().showDate)
			dateFlags = dateFlags | DateUtils.FORMAT_SHOW_DATE;

		// Recomputes the info alpha target for the current mode and icon state.
		calcSetInfoAlpha();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				float[] minutesLeftRGB = new float[3];
				boolean nightIcons, nightClockMode = mode == Mode.NIGHT_CLOCK;
				// nightIcons is true exactly in night clock mode, and it picks the night variant
				// of every icon.
				if (nightClockMode)
					nightIcons = true;
				else
					nightIcons = false;
				if (nightIcons) {
					minutesLeftRGB[2] = 1f;
				}
				String imageToSet;
				// Icons show the action a tap will do: "lightoff" while the lamp is on.
				imageToSet = lampOn ? "lightoff" : "lighton";
				Tools.setImageViewDayOrNight(context, mLightBulb, imageToSet, nightIcons);

				if (Tools.isSeperateApp()) imageToSet = "download";
				else imageToSet = flashLightOn ? "flashoff" : "flashon";
				Tools.setImageViewDayOrNight(context, mFlashLight, imageToSet, nightIcons);

				if (nightIcons) {
					Tools.setImageViewDayOrNight(context, mNightClock, "moonoff", nightIcons);
				} else {
					Tools.setImageViewDayOrNight(context, mNightClock, "moonon", nightIcons);
				}

				long currentTime = System.currentTimeMillis();
				updateSkippedIcons(currentTime);
				Tools.setImageViewDayOrNight(context, mCountdowns, "countdowns", nightIcons);
				Tools.setImageViewDayOrNight(context, mSleepTimer, "timer", nightIcons);
				Tools.setImageViewDayOrNight(context, mMask, "mask", nightIcons);
				Tools.setImageViewDayOrNight(context, mWorkout, "workout", nightIcons);
				imageToSet = "alarm_clock";
				if (Tools.isSeperateApp()) {
					imageToSet = "settings";
				}
				Tools.setImageViewDayOrNight(context, mSettings, imageToSet, nightIcons);
				Tools.setImageViewDayOrNight(context, mWeather, "cloud", nightIcons);

				// Without a flash camera, the flashlight icon stays only in the separate app.
				if (mAppSettings.flashLightCameraId.isEmpty()) Tools.setVisibility(mFlashLight, Tools.isSeperateApp());
				Tools.setExistence(mNextLayout, showNextAlarmTextes());
				Tools.setExistence(mRemainingAndSkippedLayout, showSkippedTimeText(currentTime) || showTimeLeft());
				Tools.setExistence(mDateLayout, !hidePlug() || showDateTextString());
				Tools.setExistence(mStartMinutesLayout, showStartMinutesText());
				Tools.setExistence(skippedTime, showSkippedTimeText(currentTime));
				Tools.setExistence(mTimeLeftNextAlarm, showTimeLeft());
				if (hidePlug()) Tools.setVisibility(mPlug, false);
				Tools.setVisibility(mPlusFiveMinutes, showSleepIcons() && !Tools.isSeperateApp());
				Tools.setVisibility(mMeditation, showSleepIcons() && !Tools.isSeperateApp() && sleepMode != SLEEP_MODE_QUICK);

				// The quick sleep icon shows "off" while quick sleep runs, and the button is
				// hidden during meditation.
				if (sleepMode == SLEEP_MODE_QUICK) mQuickSleepButton.setImageResource(R.drawable.quicksleepoff);
				else mQuickSleepButton.setImageResource(R.drawable.quicksleepon);
				Tools.setVisibility(mQuickSleepButton, aSleepIsActive() && !Tools.isSeperateApp() && sleepMode != SLEEP_MODE_MEDITATION);
				Tools.setVisibility(quickSleepCircle, aSleepIsActive() && sleepMode == SLEEP_MODE_QUICK);

				if (sleepMode == SLEEP_MODE_MEDITATION) mMeditation.setImageResource(R.drawable.meditation_n);
				else mMeditation.setImageResource(R.drawable.meditation);

				// The icon frames follow the general info alpha setting.
				iconFrame.setAlpha(mAppSettings.infoAlpha);
				iconTopFrame.setAlpha(mAppSettings.infoAlpha);
			}
		});
		updateUI();
	}


    /**
     * Builds the texts on the calling thread, usually the worker. It then hands them to a single
     * UI Runnable that also applies pending alphas, moves the night screen saver, blinks the plug,
     * and sets the notify text for the current mode.
     */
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

        if (showDateTextString()) {
            dateTextString = DateUtils.formatDateTime(context, currentTime, dateFlags);
        }

        if(showNextAlarmTextes()) {
            long time = fullscreenSettings.wakeUpTime;
            // While a snooze runs past the wake time, the next-alarm text shows the snooze end
            // instead.
            if (snoozeAfterWakeupTime(currentTime)) {
                time = getSnoozeFinishTime();
            }
            nextAlarmText += Tools.getNextAlarmText(context, time, mAppSettings);
        }

        if(showStartMinutesText()) {
            startMinuteText = Tools.getNextStartMinuteText(context, fullscreenSettings.mAlarmSettings);
            // The start-minutes text is blank while a snooze runs past the wake time.
            if (snoozeAfterWakeupTime(currentTime)) {
                startMinuteText = "";
            }
        }
        if(showSkippedTimeText(currentTime)) {
            long skippedTime;
            // A pending skip shows the skip time; otherwise the unshifted wake time is shown.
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
            // A negative remaining time, after the timer is over, leaves the text empty.
            if(remainingSleepTime >= 0)
                fallRemainingTimeText = remainingTimeToString(remainingSleepTime);
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeText.setText(timeTextString);
                mDateText.setText(dateTextString);
                mNextAlarmText.setText(nextAlarmText);
                mStartMinutesText.setText(startMinuteText);
                mTimeLeftNextAlarm.setText(timeLeftNextAlarmText);
                mFallRemainingTime.setText(fallRemainingTimeText);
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
                        screenSaverOffset[0] = 0;
                        screenSaverOffset[1] = 0;
                    }
                    // The saver moves one pixel per second along one axis, x in landscape and y in
                    // portrait. Each time that axis reverses, the other axis moves one pixel too,
                    // so the text slowly drifts over the whole screen.
                    if (mAppSettings.nightModeHandler.nightModeScreenSaver
                    && currentTime - screenSaverTimeLastMove > 1000) {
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

                // The plug blinks about once a second (every 990 ms or more) while the night
                // screen transition is done, charging advice is on and the device is not charging.
                if (nightModeImageTransitionFinished()
                && mAppSettings.nightModeHandler.chargingAdvices
                && !isCharging) {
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
                // Loads the image that the worker chose; the next pass clears the flag again.
                if (sunImageNeedsUpdate) {
                    updateSunImage();
                }

                skippedTime.setText(skippedTimeText);

                // The notify text follows the mode: the snooze text, then the low-battery,
                // overtime or alarm text during a wake-up, the breathing prompt in quick sleep,
                // and the app name in the idle separate app. Other sleeps keep their fall text.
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
                } else if (aSleepIsActive() && sleepMode == SLEEP_MODE_QUICK) {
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
                // Refresh the skip icons once when the clock passes skipTimeStamp. That moment is
                // detected by the previous update being at or before the stamp.
                if (currentTime > mAppSettings.skipTimeStamp
                && lastUpdateUITime <= mAppSettings.skipTimeStamp) {
                    updateSkippedIcons(currentTime);
                }
                lastUpdateUITime = currentTime;
            }

        });
    }

    /**
     * True only during a snooze that ends after the planned wake time.
     */
    private boolean snoozeAfterWakeupTime(long currentTime) {
        return mode == Mode.SNOOZE
                && getSnoozeFinishTime() > fullscreenSettings.wakeUpTime;
    }

    /**
     * True once the night clock's sun has finished moving to image 39.
     */
    private boolean nightModeImageTransitionFinished() {
        return mode == Mode.NIGHT_CLOCK
                && setSunImageIndex == 39
                && sunImageIndex == 39;
    }

    /**
     * The full night screen: the image transition is done, the sun is invisible and targeted at 0,
     * and the icons are hidden.
     */
    private boolean nightModeScreenActive() {
        return nightModeImageTransitionFinished()
                && Math.abs(updateSunAlphaValue) < 0.01f
                && setSunAlpha == 0
                && !iconFrameVisible;
    }

    /**
     * Moves the offset on one axis by add and bounces between -amplitude and +amplitude. Example
     * with amplitude 3, rising at 3: 3+1 exceeds 3, so it turns and stays at 3, then falls 2, 1,
     * 0, -1, -2, -3, and at -4 it turns again and stays at -3.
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
     * Adds one minute so that partial minutes count up; 59 seconds gives "1m". Days and hours
     * appear when non-zero, and minutes only when there are no days. Example: 90 minutes gives "1h
     * 31m", and 25 hours gives "1d 1h".
     */
    private String remainingTimeToString(long millies) {
        millies += TimeUnit.MINUTES.toMillis(1);
        long days = TimeUnit.MILLISECONDS.toDays(millies);
        long hours = TimeUnit.MILLISECONDS.toHours(millies - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millies - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

        String result = "";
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

    /**
     * Sets the skip, forward and backward icons. The skip button and skipped time show only for a
     * repeating alarm or a pending skip, and forward or backward only when a five-minute step
     * keeps the same next alarm.
     */
    private void updateSkippedIcons(long timestamp) {

        boolean nightmode = mode == Mode.NIGHT_CLOCK;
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

        // getNextActiveAlarmIndex is asked from the later of now and the skip stamp, with the
        // shift plus five minutes. If the same alarm stays next, forward is offered. Backward does
        // the same check with the shift minus five.
        boolean nextAlarmEnabled = alarm
                && alarmManagement.getNextActiveAlarmIndex(Math.max(timestamp, mAppSettings.skipTimeStamp), false, fullscreenSettings.mAlarmSettingsIndex
                , mAppSettings.shiftMinutes + SHIFT_MINUTES) == fullscreenSettings.mAlarmSettingsIndex;

        Tools.setVisibility(mForward, nextAlarmEnabled);

        boolean previousAlarmEnabled = alarm
                && alarmManagement.getNextActiveAlarmIndex(Math.max(timestamp, mAppSettings.skipTimeStamp), false, fullscreenSettings.mAlarmSettingsIndex,
                mAppSettings.shiftMinutes - SHIFT_MINUTES) == fullscreenSettings.mAlarmSettingsIndex;

        Tools.setVisibility(mBackward, previousAlarmEnabled);

        Tools.setVisibility(skippedTime, repeatAlarm);
        Tools.setVisibility(mSkip, repeatAlarm);
    }

    /**
     * Blocks the caller until the worker is between passes. It returns at once when no worker
     * runs. The callers shown then release the worker with resumeThreadFromPause.
     */
    void pauseThread() {
        addLog(context, "", "entered pauseThread, thread alreay stopped is :" + String.valueOf(threadStopped));
        if (threadStopped)
            return;
        pauseThread = true;
        addLog(context, "", "threadPaused:" + String.valueOf(threadPaused));
        // Polls in 100 ms steps; on the UI thread this blocks input until the worker's current
        // pass has ended.
        while (!threadPaused) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                addLog(context, "", e.getMessage());
            }
        }
        addLog(context, "", "threadPaused after:" + String.valueOf(threadPaused));
    }

    /**
     * Lifts a pending stop request, releases a paused worker, and starts a new worker when none is
     * running.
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

    /**
     * Releases the worker only if it actually reported a pause, so it never clears a pause that
     * was not taken.
     */
    void resumeThreadFromPause() {
        addLog(context, "", "entering resumeThreadFromPause, threadPaused:" + String.valueOf(threadPaused) + " pauseThread:" + pauseThread);
        if (threadPaused) {
            pauseThread = false;
        }
    }

    /**
     * Sets the main frame alpha target and, if asked, the brightness target for a ramp that starts
     * at rampStartTenths. After the ramp the targets hold at the end values or pulse around them.
     * Quick light overrides everything with offAlpha and the stored brightness.
     */
    void adjustAlphaAndBrightness(int elapsedTenths, int elapsedMinutes, int rampStartTenths,
                                  int rampStartMinutes, int rampDurationMinutes,
                                  float setAlphaStart, int setBrightnessStart,
                                  float setAlphaEnd, int setBrightnessEnd, boolean switchOnFlashlight, String cameraId, boolean adjustBrightness,
                                  boolean pulse, int pulseDuration, float pulseLowAlpha) {
        if (!quickLight) {
            // Before and during the ramp, the values are interpolated over the tenth-minute counts
            // and clipped at both ends. Example: a ramp from alpha 0 to 1 starting at tenth 50 and
            // lasting 10 minutes gives about 0.5 at tenth 100.
            if (elapsedMinutes < rampStartMinutes + rampDurationMinutes) {
                setMainFrameAlpha = Tools.interpolateWithClipping(elapsedTenths, rampStartTenths, rampDurationMinutes * 10, setAlphaStart, setAlphaEnd);
                if (adjustBrightness) {
                    setBrightness = Tools.interpolateWithClipping(elapsedTenths, rampStartTenths, rampDurationMinutes * 10, setBrightnessStart, setBrightnessEnd);
                    String brightnessString = String.format("%d", setBrightness);
                    Log.d("Brightness", brightnessString);
                }
                lastAlreadyMax = false;
            } else {
                //already max alpha
                if (pulse
                && lastAlreadyMax) {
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
                // The flashlight switches on once, on the first pass that reaches the end of the
                // ramp.
                if (switchOnFlashlight && !lastAlreadyMax) {
                    setFlashLight(context, cameraId, true);
                }
                if (!lastAlreadyMax)
                    lastAlreadyMaxTime = System.currentTimeMillis();
                lastAlreadyMax = true;
            }
        } else {
            // Quick light keeps the screen at the idle alpha and the brightness stored before
            // control.
            setMainFrameAlpha = mAppSettings.offAlpha;
            if(adjustBrightness) {
                setBrightness = brightnessManager.getStoredBrightness();
            }
        }
    }



    /**
     * Starts a fresh worker loop and resets the control flags. A previous thread is only checked
     * and logged, not stopped, so the shown caller, resumeThread, starts one only when
     * threadStopped is true.
     */
    void alarmServiceThread () {

        stopThreadRequest = false;
        pauseThread = false;
        threadStopped = false;
        boolean oldThreadAlive = false;
        if (thread != null) {
            oldThreadAlive = thread.isAlive();
        }
        addLog(context, "MainThread", "Thread before created new: " + thread + " isAlive:" + oldThreadAlive);
        thread = new Thread() {
            @Override
            public void run() {
                try {

                    addLog(context, "MainThread", "Thread started ");

                    while (true)
                    {
                        // While paused, the worker only reports threadPaused and checks again
                        // every 100 ms.
                        if (pauseThread) {
                            threadPaused = true;
                            sleep(100);
                        }
                        else {
                            threadPaused = false;
                            // A false result from the pass ends the loop. threadStopped is then
                            // set, which lets the next resumeThread start a new worker.
                            if (!alarmServicePass()) {
                                break;
                            }
                            sleep(sleepTime);
                        }
                    }

                }
                catch (InterruptedException e) {
                    addLog(context, "MainThread", e.getMessage());
                }
                addLog(context, "MainThread", "Thread stopped ");
                // The loop also lands here when the thread is interrupted during a sleep.
                threadStopped = true;
                stopThreadRequest = false;
            }
        };
        thread.start();
    }

    /**
     * One pass of the worker thread: mode logic, fades, UI and sound. Returns false once a
     * requested stop may end the thread.
     */
    boolean alarmServicePass() {
                            int relTenthMinutes, relMinutes;
                            // Default pace of one second; any fade or image step in this pass
                            // lowers it to 100 ms.
                            sleepTime = 1000;
                            long now = System.currentTimeMillis();
                            // Seconds since the wake time, negative before it. relTenthMinutes
                            // counts six-second steps and relMinutes counts minutes, and both are
                            // lowered by one before the wake time. Example: 30 seconds early gives
                            // -30, then -6 and -1; 30 seconds late gives 5 and 0.
                            int delSec = (int)(now-fullscreenSettings.wakeUpTime)/1000;
                            relTenthMinutes = delSec / 6;
                            if (delSec < 0) {
                                relTenthMinutes--;
                            }
                            relMinutes = delSec / 60;
                            if (delSec < 0) {
                                relMinutes--;
                            }

                            // A pending stop request skips the mode logic, but the fades below
                            // still run so the volume can reach zero before the loop ends.
                            if (!stopThreadRequest) {
                                // Starts the wake-up from any non-alarm mode once the start time
                                // has come, as long as the alarm has not run past its maximum.
                                if (needToStartWakeup(now)) {
                                    startWakeup();
                                }
                                switch (mode) {
                                    case SLEEP_TIMER: {
                                        sleepTimerThread();
                                        break;
                                    }
                                    case POWER_NAP: {
                                        powerNapThread();
                                        break;
                                    }
                                    case WAKEUP: {

                                        // Battery is checked at most every four minutes here;
                                        // startWakeup forces one check.
                                        updateBatteryStatus(now,false);
                                        // Fallback for missing settings: the system alarm is rescheduled in one minute
                                        // and the rest of this pass, which reads the settings, is skipped.
                                        if (fullscreenSettings==null || fullscreenSettings.mAlarmSettings==null) {
                                            addLog(context, "", "Null in Wakeup fullScreenSettings==0: "+fullscreenSettings);
                                            if (Tools.notifyExceptionFixed()) {
                                                Tools.sendExceptionDebugLogger(context, new Exception(""), "Null in Wakeup", true);
                                            }
                                            alarmManagement.scheduleSystemAlarm(context, 32003, now + 60 * 1000);
                                            return true;
                                        }

                                        // An alarm that has run for maxWakeUpMinutes ends as
                                        // missed.
                                        if (relMinutes >= fullscreenSettings.mAlarmSettings.maxWakeUpMinutes) {
                                            addLog(context, "", "calling stopwakeup from wakeup maxWakeUpMinutes");
                                            stopWakeup(true);
                                            break;
                                        }

                                        // Low-battery mode: only the sound runs, rising from 0 to
                                        // the final volume over ten tenths (one minute) from when
                                        // it started. Light, vibration and auto snooze are
                                        // skipped.
                                        if (batteryToLowWait) {
                                            setVolume = Tools.interpolateWithClipping(relTenthMinutes, soundStartedMinutesMul10, 10, 0.0F, fullscreenSettings.mAlarmSettings.soundFinalVolume);
                                            break;
                                        } else if (batteryToLow) {
                                            soundManager.startSound(context, 0, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context),  fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                            soundStartedMinutesMul10 = relTenthMinutes;
                                            batteryToLowWait = true;
                                            eventLogger.logEvent("my_low_bat",null);
                                            Tools.debugLogger.addLog("",getString(R.string.battery_to_low_notify));
                                            break;
                                        }

                                        //------- AutoSnooze
                                        else if (fullscreenSettings.mAlarmSettings.snoozeAutoEnabled && snoozePossible() &&
                                                (!snoozedBefore && relMinutes >= fullscreenSettings.mAlarmSettings.snoozeAutoTime ||
                                                        fullscreenSettings.mAlarmSettings.snoozeAutoEnabled && snoozedBefore && relMinutes >= snoozeEndedRelMinutes + fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount) + fullscreenSettings.mAlarmSettings.snoozeAutoTime)) {
                                            addLog(context, "", "auto snooze");
                                            // "fullOnly" forces a full snooze; any other mode asks
                                            // for a soft one.
                                            transitToSnooze(!fullscreenSettings.mAlarmSettings.snoozeModes.equals("fullOnly"));
                                            break;
                                        }

                                        //-------- Controlling light
                                        if (fullscreenSettings.mAlarmSettings.lightActive) {
                                            int thisLightStartMinutes, thisLightRampDurationMinutes;
                                            float thisLightStartAlpha;
                                            int thisLightStartBrightness;
                                            // After a snooze that ended past the light start, the
                                            // ramp restarts at the snooze end from the recorded
                                            // alpha and brightness, using the post-snooze ramp
                                            // length.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.lightStartMinutes) {
                                                thisLightStartMinutes = snoozeEndedRelMinutes;
                                                thisLightRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                                thisLightStartAlpha = snoozeEndedAlpha;
                                                thisLightStartBrightness = snoozeEndedBrightness;
                                            } else {
                                                thisLightStartMinutes = fullscreenSettings.mAlarmSettings.lightStartMinutes;
                                                thisLightRampDurationMinutes = fullscreenSettings.mAlarmSettings.lightRampDurationMinutes;
                                                thisLightStartAlpha = fullscreenSettings.mAlarmSettings.lightStartAlpha;
                                                thisLightStartBrightness = fullscreenSettings.mAlarmSettings.lightStartBrightness;
                                            }

                                            // The start point is recorded once, on the first pass
                                            // at or past the start minute.
                                            if (relMinutes >= thisLightStartMinutes && !lightStarted) {
                                                lightStarted = true;
                                                lightStartedMinutesMul10 = relTenthMinutes;
                                                lastAlreadyMax = false;
                                            }
                                            adjustAlphaAndBrightness(relTenthMinutes, relMinutes,  lightStartedMinutesMul10 , thisLightStartMinutes, thisLightRampDurationMinutes, thisLightStartAlpha, thisLightStartBrightness, fullscreenSettings.mAlarmSettings.lightFinalAlpha, fullscreenSettings.mAlarmSettings.lightFinalBrightness,fullscreenSettings.mAlarmSettings.lightUseFlashlight,fullscreenSettings.mAlarmSettings.flashLightCameraId,mAppSettings.lightUseBrightness,fullscreenSettings.mAlarmSettings.lightFinalPulse,fullscreenSettings.mAlarmSettings.lightFinalPulseInterval,fullscreenSettings.mAlarmSettings.lightFinalPulseAlpha);
                                        }

                                        //------- Controlling sound
                                        if (fullscreenSettings.mAlarmSettings.soundActive) {

                                            int thisSoundStartMinutes, thisSoundRampDurationMinutes;
                                            float thisSoundStartVolume;
                                            //If the sound was stopped by a snooze, it should now be restarted with the ramp after the snooze.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.soundStartMinutes) {
                                                thisSoundStartMinutes = snoozeEndedRelMinutes;
                                                thisSoundRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                                thisSoundStartVolume = snoozeEndedVolume;
                                            } else {
                                                thisSoundStartMinutes = fullscreenSettings.mAlarmSettings.soundStartMinutes;
                                                thisSoundRampDurationMinutes = fullscreenSettings.mAlarmSettings.soundRampDurationMinutes;
                                                thisSoundStartVolume = 0;
                                            }

                                            if (relMinutes >= thisSoundStartMinutes) {


                                                // The player may already be playing, for example
                                                // after a soft snooze that kept the sound. Then it
                                                // continues, and only the ramp start is reset.
                                                if (!soundStarted && !deactivateMediaPlayer) {
                                                    soundStarted = true;
                                                    soundStartedOnce = true;
                                                    if (!soundManager.isPlaying()) {
                                                        //The sound is started silently; the volume ramp below raises it.
                                                        soundProviderIndex = getRequiredSoundProviderIndex(relMinutes);
                                                        soundManager.startSound(context, 0, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                                        addLog(context, "soundManager", "startSound: ");
                                                    }
                                                    soundStartedMinutesMul10 = relTenthMinutes;
                                                }

                                                // Example: start volume 0, final 1, a 10-minute ramp
                                                // started at tenth 0, and tenth 50 give about 0.5.
                                                setVolume = Tools.interpolateWithClipping(relTenthMinutes, soundStartedMinutesMul10, thisSoundRampDurationMinutes * 10, thisSoundStartVolume, fullscreenSettings.mAlarmSettings.soundFinalVolume);
                                            }
                                        }

                                        //---------- Controlling vibration
                                        if (fullscreenSettings.mAlarmSettings.vibrationActive) {

                                            int thisVibrationStartMinutes, thisVibrationRampDurationMinutes;
                                            // Vibration restarts after a snooze the same way as
                                            // light and sound, using the post-snooze ramp length.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.vibrationStartMinutes) {
                                                thisVibrationStartMinutes = snoozeEndedRelMinutes;
                                                thisVibrationRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                            } else {
                                                thisVibrationStartMinutes = fullscreenSettings.mAlarmSettings.vibrationStartMinutes;
                                                thisVibrationRampDurationMinutes = fullscreenSettings.mAlarmSettings.vibrationRampDurationMinutes;
                                            }

                                            if (relMinutes >= thisVibrationStartMinutes) {
                                                if (!vibrationStarted) {
                                                    vibrationStarted = true;
                                                    vibrationStartedMinutesMul10 = relTenthMinutes;
                                                    lastVibration = 0;
                                                }

                                                //Intervals
                                                vibrationCurrentIntervalSeconds = Tools.interpolateWithClipping(relTenthMinutes, vibrationStartedMinutesMul10, thisVibrationRampDurationMinutes * 10, fullscreenSettings.mAlarmSettings.vibrationStartIntervalSeconds, fullscreenSettings.mAlarmSettings.vibrationFinalIntervalSeconds);
                                                Log.d("VibrationInterval", String.format("%d", vibrationCurrentIntervalSeconds));

                                                //Length
                                                vibrationCurrentLengthMilliseconds = Tools.interpolateWithClipping(relTenthMinutes, vibrationStartedMinutesMul10, thisVibrationRampDurationMinutes * 10, fullscreenSettings.mAlarmSettings.vibrationStartLengthMilliseconds, fullscreenSettings.mAlarmSettings.vibrationFinalLengthMilliseconds);
                                                Log.d("VibrationLength", String.format("%d", vibrationCurrentLengthMilliseconds));

                                                if (now - lastVibration > vibrationCurrentIntervalSeconds * 1000) {
                                                    addLog(context, "vibrate", "vibrate " + vibrationCurrentLengthMilliseconds);
                                                    vibrator.vibrate(vibrationCurrentLengthMilliseconds);
                                                    lastVibration = now;
                                                }

                                            }
                                        }

                                        break;
                                    }
                                    case SNOOZE: {

                                        // A snooze also ends the alarm once maxWakeUpMinutes is
                                        // reached.
                                        if (relMinutes >= fullscreenSettings.mAlarmSettings.maxWakeUpMinutes) {
                                            addLog(context, "", "calling stopwakeup from snooze maxWakeUpMinutes");
                                            stopWakeup(true);
                                            break;
                                        }

                                        // During a snooze the light is off, or at the snooze alpha
                                        // and brightness while quick light is on.
                                        if (fullscreenSettings.mAlarmSettings.lightActive) {
                                            if (!quickLight) {
                                                setMainFrameAlpha = 0;
                                            } else {
                                                setMainFrameAlpha = fullscreenSettings.mAlarmSettings.snoozeAlpha;
                                            }
                                            if (mAppSettings.lightUseBrightness) {
                                                if (!quickLight) {
                                                    setBrightness = 0;
                                                } else {
                                                    setBrightness = fullscreenSettings.mAlarmSettings.snoozeBrightness;
                                                }
                                            }
                                        }
                                        // At the snooze end, or when the battery runs low, the
                                        // wake-up resumes. The current light, brightness and
                                        // volume targets become the starting points of the
                                        // post-snooze ramps.
                                        if (now > getSnoozeFinishTime() || batteryToLow) {
                                            transitFromSnoozeToWakeup();
                                            snoozeEndedRelMinutes = relMinutes;
                                            snoozeEndedAlpha = setMainFrameAlpha;
                                            snoozeEndedBrightness = setBrightness;
                                            snoozeEndedVolume = setVolume;
                                        }

                                        break;
                                    }
                                }
                            }

                            if (anAlarmOrSleepIsActive()) {

                                // Example: light start 0 and a 30-minute ramp give an index of
                                // about 20 at minute 15 (tenth 150).
                                if (anAlarmIsActive() && fullscreenSettings.mAlarmSettings.lightActive) {
                                    //The light ramp is mapped onto the sun image indices 39 down to 0.
                                    setSunImageIndex = Tools.interpolateWithClipping(relTenthMinutes, fullscreenSettings.mAlarmSettings.lightStartMinutes * 10, fullscreenSettings.mAlarmSettings.lightRampDurationMinutes * 10, 39, 0);
                                } else if (aSleepIsActive() && getCurrentFallHandler().fallLightActive) {
                                    // Sleeps move the image the other way, from 14 towards 39.
                                    setSunImageIndex = setSunImageIndexForFallSettings(getCurrentFallHandler());
                                }

                            }

                            // Cleared every pass; it is raised again only when a new image step is
                            // taken.
                            sunImageNeedsUpdate = false;
                            if (sunImageIndex != setSunImageIndex) {
                                sleepTime = Math.min(sleepTime, 100);

                                if (updatingSunImage && now <= updatingSunImageStartTime + 1000) {
                                    //The previous sun image update is still pending
                                } else {
                                    // One step per update, so the sun passes through every image
                                    // in between.
                                    sunImageIndex = Tools.controlInt(sunImageIndex, setSunImageIndex, 1);

                                    // Outside alarms and sleeps the sun alpha follows the index:
                                    // 39 gives 0 and 0 gives 1. In the night clock this applies
                                    // only with the lamp off and the icons hidden.
                                    if (!anAlarmOrSleepIsActive()) {
                                        if (mode!=Mode.NIGHT_CLOCK || (!lampOn && !iconFrameVisible)) {
                                            setSunAlpha = (39 - sunImageIndex) / 39f;
                                        }
                                        calcSetInfoAlpha();
                                    }
                                    sunImageNeedsUpdate = true;
                                    updatingSunImageStartTime = now;
                                    updatingSunImage = true;
                                }
                            }

                            /*-------------- Transition animation -----------------*/
                            updateMainFrameAlphaValue = mainFrame.getAlpha();
                            updateSunAlphaValue = sun.getAlpha();
                            boolean mainFrameChanging = Math.abs(updateMainFrameAlphaValue - setMainFrameAlpha) > 0.01;
                            boolean sunChanging = Math.abs(updateSunAlphaValue - setSunAlpha) > 0.01;
                            boolean sunTransparent = Math.abs(updateSunAlphaValue) < 0.01;
                            boolean infoAlphaChanging = Math.abs(infoAlpha - setInfoAlpha) > 0.01;
                            // Fade order. While the sun is visible but heading to 0 (sunZero), the
                            // main frame and info fades wait. While the main frame is invisible
                            // but should appear (colorZero), the sun fade waits. So the sun fades
                            // out before the night view brightens, and the colour layer appears
                            // before the sun changes.
                            boolean sunZero = !sunTransparent && setSunAlpha == 0;
                            boolean colorZero = Math.abs(updateMainFrameAlphaValue) < 0.01 && setMainFrameAlpha > 0.01;

                            if (infoAlphaChanging && !sunZero) {
                                updateInfoAlpha = true;
                                // Step per pass is soundMaxChangeSpeed/255; example: 10 gives
                                // about 0.04, so a full fade from 0 to 1 takes about 26 passes.
                                float lightSpeed = mAppSettings.soundMaxChangeSpeed / 255f;
                                if (sunTransparent) {
                                    //Because the sun is transparent, the speed does not have to be limited.
                                    lightSpeed = 99999;
                                }
                                infoAlpha = Tools.controlFloat(infoAlpha, setInfoAlpha, lightSpeed);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            if (mainFrameChanging && !sunZero) {
                                updateMainFrameAlpha = true;
                                float lightSpeed = mAppSettings.soundMaxChangeSpeed / 255f;
                                if (sunTransparent) {
                                    //Because the sun is transparent, the speed does not have to be limited.
                                    lightSpeed = 99999;
                                }

                                updateMainFrameAlphaValue = Tools.controlFloat(updateMainFrameAlphaValue, setMainFrameAlpha, lightSpeed);
                                Log.d("setMainFrameAlpha", "updateMainFrameAlphaValue: " + updateMainFrameAlphaValue + " setMainFrameAlpha: " + setMainFrameAlpha + " mode:"+mode);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            if (sunChanging && !colorZero) {
                                updateSunAlpha = true;
                                float lightSpeed = mAppSettings.soundMaxChangeSpeed / 255f;

                                updateSunAlphaValue = Tools.controlFloat(updateSunAlphaValue, setSunAlpha, lightSpeed);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            // Entering the full night screen needs a complete refresh, because the
                            // clock format and icons switch to the night settings; otherwise only
                            // the texts are updated.
                            if (nightModeScreenActive() && !lastNightModeScreenActive) {
                                //When switching to the night mode screen, a complete update takes place.
                                //Otherwise, only the UI is updated.
                                updateFromSettings(false,false,false);
                            } else {
                                updateUI();
                            }
                            lastNightModeScreenActive = nightModeScreenActive();
                            /*------------------------------------*/

                            if (mAppSettings.lightUseBrightness && brightnessManager.brightnessIsControlled()) {

                                int phoneBrightness = brightnessManager.getBrightness();
                                if (phoneBrightness != setBrightness) {
                                    int newBrightness = Tools.controlInt(phoneBrightness, setBrightness, mAppSettings.lightMaxChangeSpeed);
                                    brightnessManager.setBrightness(newBrightness);
                                    sleepTime = Math.min(sleepTime, 100);
                                }
                            }

                            // true while the player volume is still being moved towards setVolume
                            boolean volumeChanging=false;
                            if (soundManager.isPlaying()) {
                                if (deactivateMediaPlayer) {
                                    setVolume = 0;
                                }
                                // Volume moves by at most 8/255 per pass. Once it is at the target
                                // and a stop was requested, the player is stopped and the request
                                // cleared.
                                if (Math.abs(currentAudioPlayerVolume - setVolume) > 0.01) {
                                    Log.d("Volume", String.format("%f",setVolume));
                                    currentAudioPlayerVolume = Tools.controlFloat(currentAudioPlayerVolume, setVolume, 8 / 255f);
                                    soundManager.setVolume(currentAudioPlayerVolume);
                                    sleepTime = Math.min(sleepTime, 100);
                                    volumeChanging=true;
                                } else {
                                    if (deactivateMediaPlayer) {
                                        addLog(context, "soundManager", "stop");
                                        int stopResponse = soundManager.stop();
                                        if (stopResponse==-1) {
                                            if (Tools.notifyExceptionFixed()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Tools.sendExceptionWithAllInfos(context, new Exception(), "Sound playing but mediaPlayer is null", "", alarmManagement, mAppSettings, anAlarmOrSleepIsActive());
                                                    }
                                                });
                                            }
                                        }
                                        deactivateMediaPlayer = false;
                                    }
                                }
                            } else {
                                if (deactivateMediaPlayer) {
                                    deactivateMediaPlayer = false;
                                    addLog(context, "soundManager", "deactivated was not active");
                                }
                            }

                            // When the sound ramp ends and soundChangeFinal is set, the provider
                            // switches to index 1. The old sound's playlist advances and a playing
                            // sound fades out first. On a later pass with the player stopped, the
                            // final sound starts at the current setVolume.
                            if (anAlarmIsActive()) {
                                int newProviderIndex = getRequiredSoundProviderIndex(relMinutes);
                                if (soundProviderIndex != newProviderIndex) {
                                    if (fullscreenSettings.mAlarmSettings.soundChangeFinal) {
                                        Tools.checkPlayListIncrement(fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), Tools.getSettings(context), false, mAppSettings.isUnlocked(mAppSettings.PRODUCT_ALARM.productId, Tools.getSettings(context)));

                                        if (soundManager.isPlaying()) {
                                            if (!deactivateMediaPlayer) {
                                                deactivateMediaPlayer = true;
                                            }
                                        } else {
                                            soundProviderIndex = newProviderIndex;
                                            soundManager.startSound(context, setVolume, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                        }
                                    }
                                }
                            }

                            // Marks the pass as done, so pauseThread can return even before the
                            // worker sees the pause flag. The loop ends only when a stop was
                            // requested and no volume fade is running.
                            threadPaused = true;
                            return !(stopThreadRequest && !volumeChanging);
    }


    /**
     * Snooze end = wake time + min(snooze start minute + snooze length for this count,
     * snoozePossibleMinutes). Example: wake 07:00, a snooze at minute 10 and a length of 9 give
     * 07:19. With a start at minute 25 and a cap of 30, it gives 07:30.
     */
    private long getSnoozeFinishTime() {
        return fullscreenSettings.wakeUpTime + Math.min(
                snoozeStartedMinutes + fullscreenSettings.mAlarmSettings.snoozeLengthWithoutRise(snoozeCount),
                fullscreenSettings.mAlarmSettings.snoozePossibleMinutes) * 60 * 1000;
    }

    /**
     * Opens the system screen that grants brightness changes when the helper finds it is needed;
     * the result returns as ASK_WRITE_PERMISSION.
     */
    void checkDeviceBrightnessChangeAllowed() {
        Tools.grantIntentIfUsesAnyDeviceBrightnessNotAllowed(this, alarmManagement, mAppSettings, new GrantIntentListener() {
            @Override
            public void intentIfNeeded(boolean needed, Intent intent) {
                if (needed)
                    startActivityForResult(intent, ASK_WRITE_PERMISSION);
            }
        });
    }

    /**
     * The lamp turns on inside the callback of showFirstUserInfo, so it may happen after this
     * method returns. The order inside matters: lampOn first, so setBrightnessValues picks the
     * lamp alpha, then brightness control, the wake lock and a refresh.
     */
    void turnLampOn() {
        Tools.showFirstUserInfo(context, "softLightTip", context.getString(R.string.soft_light),
                context.getString(R.string.soft_light_tips), new ListenerEvent() {
                    @Override
                    public void onEvent() {
                        eventLogger.logEvent("my_soft_light", softLightEventParameters());
                        lampOn = true;
                        setBrightnessValues();
                        storeAndSetBrightness(mAppSettings.lightBrightness);
                        wakeupDeviceAndScreen(false, true);
                        updateFromSettings(false, false, false);
                    }
                });
    }

    void restoreBrightnessIfControlled() {
        if (brightnessManager.brightnessIsControlled())
            brightnessManager.uncontrolBrightness();
    }

    Bundle softLightEventParameters() {
        Bundle bundle = new Bundle();
        bundle.putInt("infoAlpha", Math.round(mAppSettings.lightAlpha * 100));
        return bundle;
    }

    /**
     * Logs sessions longer than 15 seconds, returns to the idle targets, hands the brightness
     * back, and drops the wake lock when nothing else needs the screen.
     */
    void turnLampOff() {
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - softLightStartTime) > 15)
            eventLogger.logEvent("my_soft_light_over", softLightEventParameters());
        softLightStartTime = 0L;
        lampOn = false;
        setIdleStandardValues();
        restoreBrightnessIfControlled();
        if (!someOneNeedsScreenOn())
            clearWakeupDeviceAndScreen(false);
        updateFromSettings(false, false, false);
    }

    /**
     * Toggles soft light outside alarms and sleeps. Any exception is reported with full details
     * instead of being thrown.
     */
    public void onLightBulb(View v) {
        if (anAlarmOrSleepIsActive())
            return;
        addLog(context, "", "onLightBulb");
        try {
            pauseThread();
            if (lampOn) {
                turnLampOff();
            } else {
                softLightStartTime = System.currentTimeMillis();
                turnLampOn();
            }
            resumeThreadFromPause();
        }
        catch (Exception e) {
            Tools.sendExceptionWithAllInfos(context, e, "onLightBulb", "", alarmManagement, mAppSettings, false);
        }
    }

    /**
     * Opens a settings screen after the ad. In the night clock the night sound is faded out first,
     * since settings may change it. onActivityResult reloads everything on return.
     */
    public void onSettingsFor(final int requestCode, final Class<?> subActivityClass, final InAppInfo mInAppInfo) {
        if (anAlarmOrSleepIsActive())
            return;
        if (mode == Mode.NIGHT_CLOCK)
            FullscreenActivity.this.anyNightClockSoundOff(false);
        doAds(new ListenerEvent() {
            @Override
            public void onEvent() {
                eventLogger.logEvent("my_settings", null);
                addLog(context, "", "onSettings");
                BaseSettingsData settingsData = new BaseSettingsData();
                settingsData.mAlarmManagement = alarmManagement;
                settingsData.mAppSettings = mAppSettings;
                settingsData.mFullscreenSettings = fullscreenSettings;
                settingsData.mInAppInfo = mInAppInfo;
                BaseSettingsFragment.openSubSettings(FullscreenActivity.this, settingsData, requestCode, subActivityClass);
            }
        });
    }

    public void onSettings(View v) {
        onSettingsFor(SHOW_SETTINGS, AppSettingsActivity.class, null);
    }
    /**
     * Elapsed time since the nap started, in six-second steps and in minutes, drives the fall
     * light and sound.
     */
    private void powerNapThread() {
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) (currentTime - fallStartedTime) / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        int elapsedMinutes = elapsedSeconds / 60;
        adjustFallHandlerLightAndSound(mAppSettings.powerNapFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
    }
    /**
     * Adds the quick sleep settings to the bundle and logs a separate quick-sleep event when quick
     * sleep is on.
     */
    Bundle quickSleepEventParameters(Bundle bundle) {
        bundle.putString("quickSleepOn", String.valueOf(sleepMode == SLEEP_MODE_QUICK));
        if (sleepMode == SLEEP_MODE_QUICK) {
            bundle.putInt("quickStartBreathsPerMinute", getCurrentFallHandler().fallQuickStartBreathsPerMinute);
            bundle.putInt("quickEndBreathsPerMinute", getCurrentFallHandler().fallQuickEndBreathsPerMinute);
            bundle.putString("quickPlaySound", String.valueOf(getCurrentFallHandler().fallQuickPlaySound));
            bundle.putString("quickAutostart", String.valueOf(getCurrentFallHandler().fallQuickAutostart));
            bundle.putString("quickSetup", String.valueOf(getCurrentFallHandler().fallQuickSetup));
            eventLogger.logEvent("my_quicksleep_on", null);
        }
        return bundle;
    }

    /**
     * Builds the analytics bundle for a finished sleep: duration, light and sound ramps with
     * alphas and volumes in percent, the sound name and the sleep variant.
     */
    private Bundle fallHandlerEventParameters(FallSettingsHandler handler) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", handler.fallDuration);
        bundle.putString("lightActive", String.valueOf(handler.fallLightActive));
        if (handler.fallLightActive) {
            bundle.putInt("lightStartMinutes", handler.fallLightStartMinutes);
            bundle.putInt("lightEndMinutes", handler.fallLightEndMinutesFromDuration);
            bundle.putInt("lightStartAlpha", Math.round(handler.fallLightStartAlpha * 100));
            bundle.putInt("lightFinalAlpha", Math.round(handler.fallLightFinalAlpha * 100));
        }
        bundle.putString("soundActive", String.valueOf(handler.fallSoundActive));
        if (handler.fallSoundActive) {
            bundle.putInt("soundStartMinutes", handler.fallSoundStartMinutes);
            bundle.putInt("soundEndMinutes", handler.fallSoundEndMinutesFromDuration);
            bundle.putInt("soundStartVolume", Math.round(handler.fallSoundStartVolume * 100));
            bundle.putInt("soundFinalVolume", Math.round(handler.fallSoundFinalVolume * 100));
            bundle.putString("soundName", prepareEventLogSoundName(handler.soundProviderHandler));
        }
        bundle.putInt("sleepMode", sleepMode);
        bundle = quickSleepEventParameters(bundle);
        return bundle;
    }

    /**
     * Only timers that ran longer than five minutes are logged.
     */
    private void sleepTimerOverLoggerEvent() {
        if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - fallStartedTime) > 5)
            eventLogger.logEvent("my_sleep_timer_over2", fallHandlerEventParameters(mAppSettings.sleepTimerFallSettingsHandler));
    }

    /**
     * Per-pass sleep timer logic. Before the wake time it runs the fall light and sound. After it,
     * it ends the timer according to sleepTimerWhenFinished.
     */
    private void sleepTimerThread() {
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) (currentTime - fallStartedTime) / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        int elapsedMinutes = elapsedSeconds / 60;
        if (currentTime >= fullscreenSettings.sleepWakeUpTime) {

            boolean stopFall = false;
            // "displayOff": with fall light on, the wake lock is released and the sound faded, and
            // the timer stops when the screen turns off; without fall light it stops at once. The
            // light and sound steps keep running while it waits.
            if (mAppSettings.sleepTimerWhenFinished.equals("displayOff")) {
                if (!waitingDisplayOff) {
                    sleepTimerOverLoggerEvent();
                    if (mAppSettings.sleepTimerFallSettingsHandler.fallLightActive) {
                        addLog(context, "", "waiting for display off");
                        clearWakeupDeviceAndScreen(false);
                        deactivateMediaPlayer = true;
                    } else {
                        addLog(context, "", "stopping sleep timer");
                        stopSleepTimer();
                    }
                    waitingDisplayOff = true;
                    stopFall = true;
                }
                adjustFallHandlerLightAndSound(mAppSettings.sleepTimerFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
            } else if (mAppSettings.sleepTimerWhenFinished.equals("nightMode")) {
                stopFall = true;
                sleepTimerOverLoggerEvent();
                addLog(context, "", "switching to night mode");
                stopSleepTimer();
                turnNightClockOn();
            } else if (mAppSettings.sleepTimerWhenFinished.equals("returnMain")) {
                stopFall = true;
                sleepTimerOverLoggerEvent();
                addLog(context, "", "stopping sleep timer");
                stopSleepTimer();
            }
            if (stopFall) {
                addLog(context, "", "calling stopFall from fall duration over. currentTime:" + currentTime +
                        " wakeUpTime:" + fullscreenSettings.sleepWakeUpTime +
                        " remainingTime:" + fallRemainingTimeText);
            }
        }
        else
            adjustFallHandlerLightAndSound(mAppSettings.sleepTimerFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
    }

    /**
     * Fall length in whole minutes, plus one, minus the ramp start and the minutes kept free
     * before the end; never below 0. Example: a start at 22:00:30 and an end at 22:30:00 give 29+1
     * = 30, and with start 5 and end 10 the ramp lasts 15 minutes.
     */
    private int getFallRampDurationMinutes(int rampStartMinute, int rampDurationFromEndMinutes) {
        long totalFallDuration = (fullscreenSettings.sleepWakeUpTime - fallStartedTime) / 1000 / 60 + 1;
        return (int) Math.max(0, totalFallDuration - rampDurationFromEndMinutes - rampStartMinute);
    }

    /**
     * One pass of the fall effects. It ramps the main frame alpha (brightness is left alone). It
     * plays and ramps the plain timer sound, or drives the quick sleep breathing circle and breath
     * sounds, or picks and ramps the meditation sound.
     */
    private void adjustFallHandlerLightAndSound(
            FallSettingsHandler fallSettingsHandler,
            int elapsedTenSeconds,
            int elapsedMinutes,
            long currentTimeMillis) {
        if (fallSettingsHandler.fallLightActive) {
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallLightStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallLightStartMinutes,
                    fallSettingsHandler.fallLightEndMinutesFromDuration);
            adjustAlphaAndBrightness
                    (elapsedTenSeconds,
                    elapsedMinutes,
                    rampStartTenSeconds,
                    fallSettingsHandler.fallLightStartMinutes,
                    rampDurationMinutes,
                    fallSettingsHandler.fallLightStartAlpha,
                    0,
                    fallSettingsHandler.fallLightFinalAlpha,
                    0,
                    false, "", false, false, 0, 0);
        }
        // Plain timer sound only: not in quick sleep or meditation, and not while the quick sleep
        // setup is open.
        if (fallSettingsHandler.fallSoundActive
                && sleepMode == SLEEP_MODE_TIMER
                && !quickSleepSetupShown) {
            if (!soundStarted && !deactivateMediaPlayer) {
                soundStarted = true;
                soundStartedOnce = true;
                if (!soundManager.isPlaying()) {
                    soundManager.startSound(context, fallSettingsHandler.fallSoundStartVolume,
                            true, mAppSettings.soundUseSystemVolume, false,
                            fallSettingsHandler.soundProviderHandler.getSoundProvider(context),
                            AudioManager.STREAM_MUSIC, false);
                    addLog(context, "soundManager", "startSound: ");
                }
            }
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallSoundStartMinutes * 10;
            // The duration here is in tenth-minute counts, matching rampStartTenSeconds.
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallSoundStartMinutes,
                    fallSettingsHandler.fallSoundEndMinutesFromDuration) * 10;
            setVolume = Tools.interpolateWithClipping(elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes, fallSettingsHandler.fallSoundStartVolume,
                    fallSettingsHandler.fallSoundFinalVolume);
        }
        if (sleepMode == SLEEP_MODE_QUICK) {
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallQuickStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallQuickStartMinutes,
                    fallSettingsHandler.fallQuickEndMinutesFromDuration) * 10;
            // Breath span in milliseconds from breaths per minute; example: 10 per minute gives 6
            // seconds, 6000 ms. Volume follows the same ramp.
            long breathTimeSpan = Math.round(1000 * Tools.interpolateWithClipping((long) elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes, 60.f / fallSettingsHandler.fallQuickStartBreathsPerMinute,
                    60.f / fallSettingsHandler.fallQuickEndBreathsPerMinute));
            float quickSleepVolume = Tools.interpolateWithClipping((long) elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes,
                    fallSettingsHandler.fallQuickStartVolume, fallSettingsHandler.fallQuickFinalVolume);

            long breathCount = 0;
            if (lastBreathIn) {
                // The circle fills from 0 to 100 while breathing in and empties while breathing
                // out. Example: 6000 ms and 60 % out give a 2400 ms in-phase, so 1200 ms in shows
                // 50.
                long breathInMillis = Math.max(1, breathTimeSpan * (100 - fallBreathOutPhasePercent) / 100);
                breathCount = Math.min((currentTimeMillis - lastBreathActionTime) * 100 / breathInMillis, 100);
            } else {
                long breathOutMillis = Math.max(1, breathTimeSpan * fallBreathOutPhasePercent / 100);
                breathCount = 100 - Math.min((currentTimeMillis - lastBreathActionTime) * 100 / breathOutMillis, 100);
            }
            // Screenshot mode replaces the time-based value with the fixed frame index.
            if (Tools.SCREENSHOT) {
                if (quickSleepScreenshotIndex < 50) {
                    breathCount = quickSleepScreenshotIndex * 100 * 2 / 100;
                    lastBreathIn = true;
                } else {
                    breathCount = (100 - quickSleepScreenshotIndex) * 100 * 2 / 100;
                lastBreathIn = false;
                }
            }
            quickSleepCircle.setPercentage((int)breathCount);

            sleepTime = Math.min(sleepTime, 100);

            // The phase flips when its share of the span has passed, and the matching breath sound
            // plays if allowed.
            if (lastBreathIn && currentTimeMillis - lastBreathActionTime > Math.max(1, breathTimeSpan * (100 - fallBreathOutPhasePercent) /100) ||
                !lastBreathIn && currentTimeMillis - lastBreathActionTime > Math.max(1, breathTimeSpan * fallBreathOutPhasePercent /100))
            {
                if (!Tools.SCREENSHOT) {
                    lastBreathIn = !lastBreathIn;
                    lastBreathActionTime = currentTimeMillis;
                    int soundResourceId = lastBreathIn ?
                            Tools.getRawResource(context, "breathin") :
                            Tools.getRawResource(context, "breathout");
                    // mAppSettings.soundUseSystemVolume is passed on only for the first breath
                    // sound of the sleep.
                    if (!deactivateMediaPlayer && fallSettingsHandler.fallQuickPlaySound) {
                        soundManager.start(quickSleepVolume, false, mAppSettings.soundUseSystemVolume &&
                                        quickSleepFirstSound, false, soundResourceId, null,
                                Tools.getRawResource(context, "breathin"),
                                AudioManager.STREAM_MUSIC, false);
                        quickSleepFirstSound = false;
                    }
                }
            }
        }
        // The "relax" sound plays first. Once it has started and the player is no longer playing,
        // the choice becomes "sleep", and it stays "sleep" after that. A change fades out the old
        // sound, and the new one starts on a later pass.
        if (sleepMode == SLEEP_MODE_MEDITATION) {
            int meditationCurrentSound = Tools.getRawResource(context, "relax");
            if (soundStarted && meditationSound == meditationCurrentSound &&
                    (SoundManager.mediaPlayer == null || !SoundManager.mediaPlayer.isPlaying()))
                meditationCurrentSound = Tools.getRawResource(context, "sleep");
            if (meditationSound == Tools.getRawResource(context, "sleep"))
                meditationCurrentSound = Tools.getRawResource(context, "sleep");
            if (meditationSound != meditationCurrentSound) {
                deactivateMediaPlayer = true;
                soundStarted = false;
                meditationSound = meditationCurrentSound;
            }
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallMeditationStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallMeditationStartMinutes,
                    fallSettingsHandler.fallMeditationEndMinutesFromDuration) * 10;
            setVolume = Tools.interpolateWithClipping((long) elapsedTenSeconds, rampStartTenSeconds,
                    rampDurationMinutes, fallSettingsHandler.fallSoundStartVolume,
                    fallSettingsHandler.fallSoundFinalVolume);

            if (!soundStarted && !deactivateMediaPlayer) {
                soundStarted = true;
                soundStartedTime = currentTimeMillis;
                soundManager.start(setVolume, meditationCurrentSound == Tools.getRawResource(context, "sleep"), mAppSettings.soundUseSystemVolume &&
                                meditationCurrentSound == Tools.getRawResource(context, "relax"), false,
                        meditationCurrentSound, null,
                        meditationCurrentSound, AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    /**
     * Maps the fall light ramp onto sun images 14 to 39, measured in six-second steps since the
     * sleep started.
     */
    private int setSunImageIndexForFallSettings(FallSettingsHandler fallSettingsHandler) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - fallStartedTime;
        int elapsedSeconds = (int) elapsedTime / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        return Tools.interpolateWithClipping(elapsedTenSeconds,
                fallSettingsHandler.fallLightStartMinutes * 10,
                getFallRampDurationMinutes(
                        fallSettingsHandler.fallLightStartMinutes,
                        fallSettingsHandler.fallLightEndMinutesFromDuration) * 10,
                14, 39);
    }

    /**
     * The night clock with hidden icons uses the night info alpha; everything else uses the
     * general one.
     */
    public void calcSetInfoAlpha() {
        setInfoAlpha = mAppSettings.infoAlpha;
        if (mode == Mode.NIGHT_CLOCK && !iconFrameVisible)
            setInfoAlpha = mAppSettings.nightModeHandler.infoAlphaNightMode;
    }
    /**
     * Index 1 (the final sound) from the end of the sound ramp on when soundChangeFinal is set,
     * else 0. Example: start 5 and ramp 10 give 1 from minute 15.
     */
    private int getRequiredSoundProviderIndex(int minutesSinceWakeUp) {
        int index = 0;
        int soundRampEndMinutes = fullscreenSettings.mAlarmSettings.soundStartMinutes + fullscreenSettings.mAlarmSettings.soundRampDurationMinutes;
        if (minutesSinceWakeUp >= soundRampEndMinutes && fullscreenSettings.mAlarmSettings.soundChangeFinal) {
            index = 1;
        }
        return index;
    }

    /**
     * True when no alarm runs yet, a start time is set and has passed, alarm settings exist, and
     * the wake time is less than maxWakeUpMinutes behind.
     */
    private boolean needToStartWakeup(long timePassedSince1970) {
        int minutesSinceWakeUp = (int) (timePassedSince1970 - fullscreenSettings.wakeUpTime) / 1000 / 60;
        return mode != Mode.WAKEUP && mode != Mode.SNOOZE &&
                fullscreenSettings.wakeUpStartTime != 0 &&
                timePassedSince1970 >= fullscreenSettings.wakeUpStartTime &&
                fullscreenSettings.mAlarmSettings != null &&
                minutesSinceWakeUp < fullscreenSettings.mAlarmSettings.maxWakeUpMinutes;
    }

    private boolean blackAndSilent() {
        return fullscreenSettings.mAlarmSettings != null && fullscreenSettings.mAlarmSettings.alarmActive &&
                (!fullscreenSettings.mAlarmSettings.soundActive || !soundStarted || setVolume == 0F) &&
                (!fullscreenSettings.mAlarmSettings.vibrationActive || !vibrationStarted) &&
                fullscreenSettings.mAlarmSettings.lightActive && lightStarted && setBrightness == 0;
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hides the action bar now and applies the low-profile system flags after UI_ANIMATION_DELAY.
     */
    private void hide() {
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        mVisible = false;
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Shows the system bars now and the action bar after UI_ANIMATION_DELAY, cancelling a pending
     * hide step.
     */
    private void show() {
        // Show the system bar
        mainFrame.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;

        // Schedule a runnable to show the action bar after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    /**
     * A snooze is possible when the alarm allows snoozing, the alarm is still inside its snooze
     * window and count, the next snooze has some length, the battery is not low, no snooze is
     * running, and more than two seconds have passed since the wake-up started.
     */
    boolean snoozePossible() {

        long time = System.currentTimeMillis();
        int minutesTime = (int) (time - fullscreenSettings.wakeUpTime) / 1000 / 60;
        int virtualWithoutRise = fullscreenSettings.mAlarmSettings.snoozeLengthWithoutRise(snoozeCount + 1);
        int virtualWithRise = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount + 1);
        addLog(context, "snooze", "snoozeLengthWithoutRise: " + virtualWithoutRise);
        addLog(context, "snooze", "rampDurationMinutesAfterSnooze: " + virtualWithRise);

        return fullscreenSettings.mAlarmSettings.snoozePossible &&
                minutesTime <= fullscreenSettings.mAlarmSettings.snoozePossibleMinutes &&
                snoozeCount < fullscreenSettings.mAlarmSettings.snoozePossibleTimes &&
                virtualWithoutRise + virtualWithRise > 0 &&
                !batteryToLow && mode != Mode.SNOOZE &&
                time - fullscreenSettings.wakeUpStartTime > 2000
                ;
    }

    /**
     * Enters a snooze. It resets to idle values first, raises the count, sets quick light for a
     * soft snooze, sets the snooze volume, turns off the alarm flashlight, and schedules a system
     * alarm for the snooze end.
     */
    void transitToSnooze(boolean softSnoozeRequested) {

      addLog(context, "Lifecycle", "transitToSnooze: " + softSnoozeRequested);
      this.softSnoozeRequested = softSnoozeRequested;
      transitToIdle(false);

      mode = Mode.SNOOZE;
      snoozeCount++;

      addLog(context, "snooze", "snoozeCount: " + snoozeCount);

      int minutesNow = (int) (System.currentTimeMillis() - fullscreenSettings.wakeUpTime) / 1000 / 60;
      // A soft snooze keeps the screen awake with quick light; a full one releases it below.
      setQuickLight(softSnoozeRequested, true, false);
      snoozeStartedMinutes = minutesNow;
      addLog(context, "snooze", "setting snoozeStartedMinutes to " + snoozeStartedMinutes);
      setVolume = fullscreenSettings.mAlarmSettings.soundSnoozeVolume;
      // A full snooze or a zero snooze volume fades the sound out; a soft snooze keeps playing at
      // the snooze volume.
      if (setVolume == 0 || !softSnoozeRequested ) deactivateMediaPlayer = true;

      if (fullscreenSettings.mAlarmSettings.lightUseFlashlight) setFlashLight(context, fullscreenSettings.mAlarmSettings.flashLightCameraId, false);
      if (!softSnoozeRequested) clearWakeupDeviceAndScreen(false);

      scheduleSnoozeAlarm();
    }

    /**
     * Schedules the system alarm for the snooze end under id 32002 and stores that id under
     * "snoozeAlarm".
     */
    void scheduleSnoozeAlarm() {
        long snoozeTime = getSnoozeFinishTime();
        alarmManagement.scheduleSystemAlarm(context, 32002, snoozeTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        addLog(context, "snooze", "schedule: " + snoozeTime + " " +
                simpleDateFormat.format(snoozeTime));

        SharedPreferences shp = Tools.getSettings(context);
        SharedPreferences.Editor edit = shp.edit();
        edit.putInt("snoozeAlarm",32002);
        edit.commit();
    }

    /**
     * Leaves the snooze. The started markers are cleared so that light, sound and vibration record
     * new starts, and the screen is woken with the alarm's light setting.
     */
    void transitFromSnoozeToWakeup() {
        addLog(context, "snooze", "transitFromSnoozeToWakeup");
        snoozedBefore = true;
        clearStartedStates();
        mode = Mode.WAKEUP;
        wakeupDeviceAndScreen(true, fullscreenSettings.mAlarmSettings.lightActive);
    }

    public void setIconFrameVisibility() {
        Tools.setVisibility(iconFrame, iconFrameVisible);
        Tools.setVisibility(iconTopFrame, iconFrameVisible);
    }

    /**
     * Sets quick light. With suppressUserInteraction the wake lock follows it: screen on when on,
     * released when off. With mayAutoDeactivate it turns off again after 20 seconds.
     */
    void setQuickLight(boolean setOn, boolean suppressUserInteraction, boolean mayAutoDeactivate) {
        addLog(context, "", "setQuickLight " + setOn);
        quickLight = setOn;
        if ( suppressUserInteraction ) {
            if (quickLight) wakeupDeviceAndScreen(true, true);
            else clearWakeupDeviceAndScreen(false);
        }
        if ( quickLight && mayAutoDeactivate ) quickLightAutoOffHandler.postDelayed(quickLightOff, 20000);
    }

    /**
     * Offset that centres the clock info frame inside the info frame.
     */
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

    /**
     * Smallest info frame side: the shorter screen side minus a screen fraction of 150.
     */
    public int getClockInfoCircleSize() {
        return Math.min(metrics.widthPixels, metrics.heightPixels) - Tools.screenFraction(150, metrics);
    }

    /**
     * Interpolates from the circle size at scale 0 to the full info frame at 1. Example: circle
     * 900 and width 1080 give 990 at 0.5. The height starts at 70 % of the circle: 630 with a
     * height of 1700 gives 1165 at 0.5.
     */
    public int getClockInfoWidthForScale(float sunScale) {
        int minScaleSize = getClockInfoCircleSize();
        return Math.round(minScaleSize + (infoFrame.getWidth() - minScaleSize) * sunScale);
    }

    public int getClockInfoHeightForScale(float sunScale) {
        int minScaleSize = getClockInfoCircleSize() * 7 / 10;
        return Math.round(minScaleSize + (infoFrame.getHeight() - minScaleSize) * sunScale);
    }

    /**
     * Resizes the clock info frame for the given zoom and centres it on both axes.
     */
    public void clockInfoScale(float sunFraction) {
        ViewGroup.LayoutParams lp = clockInfoFrame.getLayoutParams();
        lp.width = getClockInfoWidthForScale(sunFraction);
        lp.height = getClockInfoHeightForScale(sunFraction);

        clockInfoFrame.setLayoutParams(lp);
        centerClockInfo(true, true);
    }

    /**
     * Back to the smallest layout with one line per text, on the UI thread.
     */
    public void resetClockInfoFrame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clockInfoScale(0);
                setClockInfoMaxLines(1);
            }
        });
    }

    /**
     * Chooses the alpha targets. In the night clock with icons shown, the sun stays visible and
     * the frame uses the lamp alpha or the moon alpha. With icons hidden, the sun goes to 0, the
     * frame to 1 and immersive mode is forced. Elsewhere the sun is visible and the frame uses the
     * lamp alpha or offAlpha.
     */
    public void setBrightnessValues() {

      if ( mode == Mode.NIGHT_CLOCK ) {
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

    /**
     * Replaces any pending icon hide. A new hide is posted after five seconds only when nothing is
     * active, the icons are visible and auto-hide is on.
     */
    public void scheduleAutoHideIfNeeded() {
        clearAutoHideSchedules();
        if (!anAlarmOrSleepIsActive()) {
            if ( iconFrameVisible && mAppSettings.autoHideButtons) mHideHandler.postDelayed(hideIconFrame, 5000);
        }
    }

    /**
     * Screen tap. Outside alarms and sleeps it toggles the icons; hiding them in the night clock
     * also turns off the lamp and flashlight. In sleeps and alarms it may toggle quick light and
     * forwards "screen_touch" to the snooze and stop settings.
     */
    public void onInfoFrame(View view) {
      if ( Tools.SCREENSHOT ) {
          prepareScreenshot();
      } else {
        addLog(context, "InfoFrame","onInfoFrame mode: " + mode);
        pauseThread();
        if ( !anAlarmOrSleepIsActive() ) {
          iconFrameVisible = !iconFrameVisible;
          setIconFrameVisibility();
          if ( mode == Mode.NIGHT_CLOCK && !iconFrameVisible) {
            if ( lampOn ) turnLampOff();
            if ( flashLightOn ) switchFlashLightOff();
          }
          setBrightnessValues();
        }

        scheduleAutoHideIfNeeded();
        quickLightAutoOffHandler.removeCallbacks(quickLightOff);

        switch (mode) {
            case POWER_NAP:
            case SLEEP_TIMER:
              // In a sleep, a tap turns quick light on only when the current light is below quick
              // light level, and turns it off when it is on.
              if ( quickLight || currentLightLessThanQuicklight()) setQuickLight(!quickLight, false, true);
              checkUserAction("screen_touch");
              break;
            case IDLE:
                break;
            case WAKEUP:
              // During a wake-up a tap toggles quick light, unless the tap is set to snooze and a
              // snooze is possible.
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

    /**
     * True when the target alpha or brightness is below the quick light values.
     */
    private boolean currentLightLessThanQuicklight() {
        return setMainFrameAlpha < mAppSettings.offAlpha || setBrightness  < brightnessManager.getStoredBrightness() ;
    }

    /**
     * True in any non-idle mode or while soft light is on.
     */
    public boolean someOneNeedsScreenOn() {
        return mode != Mode.IDLE || mode == Mode.NIGHT_CLOCK || lampOn;
    }

    /**
     * Turns the flashlight off and drops the wake lock when nothing else needs the screen.
     */
    public void switchFlashLightOff() {
        flashLightOn = false;
        if ( !someOneNeedsScreenOn() ) clearWakeupDeviceAndScreen(false);
        setFlashLight(context, mAppSettings.flashLightCameraId, false);
        updateFromSettings(false, false, false);
    }

    /**
     * Keeps the screen awake with a dim lock while the flashlight is on.
     */
    public void switchFlashLightOn() {
        flashLightOn = true;
        wakeupDeviceAndScreen(false, true);
        setFlashLight(context, mAppSettings.flashLightCameraId, true);
        updateFromSettings(false, false, false);
    }

    /**
     * In the separate app this button offers the full app; otherwise it toggles the flashlight
     * outside alarms and sleeps and logs sessions longer than 15 seconds.
     */
    public void onFlashLight(View view) {
        if (Tools.isSeperateApp()) {
            addLog(context, "", "onDownload");
            Tools.showDownloadFullAppDialog(context, Tools.getNeedMoreFeaturesDownloadFullAppSummary(context));
        } else {
            if (anAlarmOrSleepIsActive()) return;
            addLog(context, "", "onLightBulb");
            pauseThread();
            if ( flashLightOn ) {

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

    /**
     * Clearing these lets the next wake-up pass record new ramp starts; quick light is switched
     * off too.
     */
    public void clearStartedStates() {
        lightStarted = false;
        vibrationStarted = false;
        quickLight = false;
        soundStarted = false;
    }

    public void wakeupDeviceAndScreen(final boolean setFullScreen, final boolean activateLight) {
        Log.d("wake","wakeupDeviceAndScreen: wakeIsHeld:" + wake.isHeld());
        // The old lock is released first; a failed release is logged and the new lock is still
        // acquired.
        if ( wake.isHeld() ) {
            Log.d("wake","wake.release");
            try {
                wake.release();
            } catch ( RuntimeException e) {
                Tools.debugLogger.addException(e);
            }
        }

        // Without light only the CPU is kept awake; otherwise the screen is woken up too
        int lockPriority = PowerManager.PARTIAL_WAKE_LOCK;
        // With light: an alarm takes a bright screen lock, or the full lock when keyboardLight is
        // set; other modes take a dim screen lock.
        if ( activateLight ) {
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
        wake = powerManager.newWakeLock(lockPriority, WAKE_LOCK_TAG);

        addLog(context, "wake", "wake.acquire");
        // Acquired without a timeout; clearWakeupDeviceAndScreen or the next call releases it.
        wake.acquire();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The window flags dismiss the keyguard, turn the screen on and keep it on when
                // light is wanted, and set full screen when asked.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                if ( activateLight ) {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (setFullScreen)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (setFullScreen) {
                    forceFullscreen();
                    shouldBeFullscreen = true;
                }
            }
        });
    }

    /**
     * Releases the wake lock and clears the full-screen, keep-on, turn-on and keyguard flags. With
     * restoreUIvisiblity the system bars are shown again.
     */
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
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        });
    }
    /**
     * Shows the alarm or sleep view. It clears the started markers, optionally takes brightness
     * control, hides the icons, resets the sound provider to the first one, wakes the screen,
     * refreshes, and then shows the note and the unlock slider if a slider action is configured.
     */
    public void displayAlarmMode(final String note, boolean storeBrightness, final boolean activateLight) {
        Tools.debugLogger.addLog("","displayAlarmMode");
        clearStartedStates();
        if (storeBrightness) brightnessManager.storeAndControlBrightness();
        iconFrameVisible = false;
        soundProviderIndex = 0;

        wakeupDeviceAndScreen(true, activateLight);
        updateFromSettings(false, false, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!note.isEmpty()) {
                    mNotifyText.setText(note);
                } else {
                    mNotifyText.setText("");
                }

                setVisibilityNotifyFrame2AndSeekBar(true);
                // The slider shows only when it can stop or snooze the alarm.
                Tools.setVisibility(mUnlock,mAppSettings.alarmOffBy.contains("slider_on_screen") ||
                        mAppSettings.snoozeBy.contains("slider_on_screen"));
                setIconFrameVisibility();

                Tools.debugLogger.addLog("","setting seekBar and notifyFrame2 to visible nf2:" +
                        String.valueOf(notifyFrame2.getVisibility()==View.VISIBLE) +
                        " sb:" +  String.valueOf(mUnlock.getVisibility()==View.VISIBLE) +
                        " if:" +  String.valueOf(iconFrame.getVisibility()==View.VISIBLE)
                );

                adManager.checkNewAdNeeded(!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, Tools.getSettings(context)));
            }
        });
    }

    /**
     * External sounds are logged as "extern" instead of their name.
     */
    String prepareEventLogSoundName(SoundProviderHandler soundProviderHandler) {
        if (soundProviderHandler.soundProviderType == SoundProviderHandler.SoundProviderType.EXTERN) {
            return "extern";
        } else return soundProviderHandler.soundName;
    }


    /**
     * Checks again when four minutes have passed since the last check, or at once when checkNow is
     * set.
     */
    public void updateBatteryStatus(long now, boolean checkNow) {
        if ((TimeUnit.MILLISECONDS.toMinutes(now - batteryToLowCheckTime) >= 4L) ||
                checkNow) {
            batteryToLow = batteryToLow();
            batteryToLowCheckTime = now;
        }
    }

    /**
     * Low means not charging and below batteryLowPercentage. Example: level 15 of scale 100 gives
     * 15, which is low with a setting of 20. Missing or zero values count as not low.
     */
    public boolean batteryToLow() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus == null) return false;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (level == -1 || scale == -1 || scale == 0 || status == -1) return false;
        double scaled = level / (double)scale;
        boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        if (charging) return false; //a charging battery is never reported as low
        int lowerLevel = (int)(scaled * 100.0);
        if (lowerLevel < mAppSettings.batteryLowPercentage) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Adds the alarm's settings to an analytics bundle: repeat profile, limits, snooze values if
     * snoozing is allowed, light, sound and vibration ramps if active, and the morning show
     * options. Volumes are sent in percent.
     */
    public void addWakeupEvents(Bundle params) {
        params.putString("repeatProfile", fullscreenSettings.mAlarmSettings.repeatProfile);
        params.putInt("maxWakeUpMinutes", fullscreenSettings.mAlarmSettings.maxWakeUpMinutes);
        params.putInt("wakeUpHour", fullscreenSettings.mAlarmSettings.wakeUpHour);
        params.putInt("maxMinutes", fullscreenSettings.mAlarmSettings.maxWakeUpMinutes);
        params.putString("snoozePossible", String.valueOf(fullscreenSettings.mAlarmSettings.snoozePossible));
        if (fullscreenSettings.mAlarmSettings.snoozePossible) {
            params.putInt("snoozeLength", fullscreenSettings.mAlarmSettings.snoozeLengthMinutes);
            params.putInt("snoozePossibleMinutes", fullscreenSettings.mAlarmSettings.snoozePossibleMinutes);
            params.putInt("snoozePossibleTimes", fullscreenSettings.mAlarmSettings.snoozePossibleTimes);
            params.putInt("snoozeShortenMinutes", fullscreenSettings.mAlarmSettings.snoozeShortenMinutes);
            params.putInt("snoozeBrightness", fullscreenSettings.mAlarmSettings.snoozeBrightness);
            params.putInt("rampMinutesAfter", fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze);
        }
        params.putString("lightActive", String.valueOf(fullscreenSettings.mAlarmSettings.lightActive));
        if (fullscreenSettings.mAlarmSettings.lightActive) {
            params.putInt("lightStartMinutes", fullscreenSettings.mAlarmSettings.lightStartMinutes);
            params.putInt("lightRampMinutes", fullscreenSettings.mAlarmSettings.lightRampDurationMinutes);
            params.putInt("lightFinalBrightness", fullscreenSettings.mAlarmSettings.lightFinalBrightness);
            params.putString("lightUseFlashlight", String.valueOf(fullscreenSettings.mAlarmSettings.lightUseFlashlight));
        }
        params.putString("soundActive", String.valueOf(fullscreenSettings.mAlarmSettings.soundActive));
        if (fullscreenSettings.mAlarmSettings.soundActive) {
            params.putInt("soundStartMinutes", fullscreenSettings.mAlarmSettings.soundStartMinutes);
            params.putInt("soundRampMinutes", fullscreenSettings.mAlarmSettings.soundRampDurationMinutes);
            params.putInt("soundFinalVolume", Math.round(fullscreenSettings.mAlarmSettings.soundFinalVolume*100));
            params.putInt("soundSnoozeVolume", Math.round(fullscreenSettings.mAlarmSettings.soundSnoozeVolume*100));
            params.putString("soundChangeFinal", String.valueOf(fullscreenSettings.mAlarmSettings.soundChangeFinal));
            params.putString("soundName", prepareEventLogSoundName(fullscreenSettings.mAlarmSettings.soundProviderHandler[0]));
            if (fullscreenSettings.mAlarmSettings.soundChangeFinal) {
                params.putString("soundName2", prepareEventLogSoundName(fullscreenSettings.mAlarmSettings.soundProviderHandler[1]));
            }
        }
        params.putString("vibrationActive", String.valueOf(fullscreenSettings.mAlarmSettings.vibrationActive));
        if (fullscreenSettings.mAlarmSettings.vibrationActive) {
            params.putInt("vibStartMinutes", fullscreenSettings.mAlarmSettings.vibrationStartMinutes);
            params.putInt("vibRampMinutes", fullscreenSettings.mAlarmSettings.vibrationRampDurationMinutes);
            params.putInt("vibStartIntSeconds", fullscreenSettings.mAlarmSettings.vibrationStartIntervalSeconds);
            params.putInt("vibFinalIntSeconds", fullscreenSettings.mAlarmSettings.vibrationFinalIntervalSeconds);
            params.putInt("vibStartLength", fullscreenSettings.mAlarmSettings.vibrationStartLengthMilliseconds);
            params.putInt("vibFinalLength", fullscreenSettings.mAlarmSettings.vibrationFinalLengthMilliseconds);
        }
        params.putString("showInfo", String.valueOf(fullscreenSettings.mAlarmSettings.showInfo));
        params.putString("lightOnAfter", String.valueOf(fullscreenSettings.mAlarmSettings.lightOnAfterWakeup));
        params.putString("weatherAnimation", String.valueOf(fullscreenSettings.mAlarmSettings.weatherAnimation));
        params.putString("showGoodMorning", String.valueOf(fullscreenSettings.mAlarmSettings.showGoodMorning));
        params.putString("showCountdowns", String.valueOf(fullscreenSettings.mAlarmSettings.showCountdowns));
        params.putString("showWorkout", String.valueOf(fullscreenSettings.mAlarmSettings.showWorkout));
        params.putString("autoStartWorkout", String.valueOf(fullscreenSettings.mAlarmSettings.autoStartWorkout));
    }

    /**
     * Starts the wake-up. It broadcasts the start, logs an on-time start once, checks the battery,
     * ends any other activity, switches to WAKEUP and shows the alarm view. The worker ramps take
     * over from there.
     */
    public void startWakeup() {

        addLog(context, "wake", "startWakeup ");

        Intent intent = new Intent(Tools.getGooglePackageName() + ".startWakeup");
        context.sendBroadcast(intent);

        long now = System.currentTimeMillis();
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - fullscreenSettings.wakeUpStartTime);
        // On time means within two minutes of the start time; it is logged once per alarm.
        if (diffMinutes <= 2 && !fullscreenSettings.startedOnTime) {
            fullscreenSettings.startedOnTime = true;

            //log Event
            Bundle params = new Bundle();
            addWakeupEvents(params);
            eventLogger.logEvent("my_wakeup", params);

        } else {
            addLog(context, "wake", "alarm was late! " + "wakeUpStartTime:" + fullscreenSettings.wakeUpStartTime + " diffMinutes:" + diffMinutes + " min");
        }

        updateBatteryStatus(now, true);
        batteryToLowWait = false;

        // For a power nap alarm, transitToIdle gets true, so the nap ends without requesting a
        // thread stop.
        transitToIdle(fullscreenSettings.powerNapAlarm);
        mode = Mode.WAKEUP;
        // With the display off, the main frame alpha is set to 0 at once instead of fading.
        if (!Tools.displayIsOn(powerManager)) {
            updateMainFrameAlphaValue = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMainFrameAlpha(updateMainFrameAlphaValue);
                }
            });
        }
        snoozeCount = 0;
        soundStartedOnce = false;

        // Brightness is stored and controlled only when the app uses brightness and the alarm has
        // light; the screen light stays off when the battery is low.
        boolean activateLight = (mAppSettings.lightUseBrightness) &&
                fullscreenSettings.mAlarmSettings.lightActive;
        displayAlarmMode(fullscreenSettings.mAlarmSettings.alarmText, activateLight,
                fullscreenSettings.mAlarmSettings.lightActive && !batteryToLow);
    }

    /**
     * Hides the alarm view. It fades out the sound, hands the brightness back, shows the icons,
     * refreshes with the given scheduling flags, and releases the wake lock with the system bars
     * restored.
     */
    public void undisplayAlarmMode(boolean nextAlarmEvenIfNotMissed, boolean missedAlarm) {
        Tools.debugLogger.addLog("", "undisplayAlarmMode");
        deactivateMediaPlayer = true;
        restoreBrightnessIfControlled();
        iconFrameVisible = true;
        updateFromSettings(nextAlarmEvenIfNotMissed, missedAlarm, false);
        clearWakeupDeviceAndScreen(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.debugLogger.addLog("", "setting seekBar and notifyFrame2 to invisible and progress 0");
                setVisibilityNotifyFrame2AndSeekBar(false);
                mNotifyText.setText("");
                Tools.setVisibility(mUnlock, false);
                mUnlock.setProgress(0);
                setIconFrameVisibility();
            }
        });
    }

    /**
     * Ends the wake-up. It broadcasts the stop, records whether the alarm was late, returns to
     * idle, turns a shift into a skip where needed, switches off a one-time alarm, turns off the
     * flashlight, advances the playlist, hides the view and may stop the worker.
     */
    public void stopWakeup(boolean missedAlarm) {

        addLog(context, "stopWakeup", "stopWakeup: snoozedBefore " + snoozedBefore);

        Intent intent = new Intent(Tools.getGooglePackageName() + ".stopWakeup");
        context.sendBroadcast(intent);

        this.stopWakeupMissedAlarm = missedAlarm;
        snoozedBefore = false;
        alarmWasLate = !fullscreenSettings.startedOnTime;

        transitToIdle(false);
        if (!fullscreenSettings.powerNapAlarm) {
            if (!fullscreenSettings.mAlarmSettings.noRepeat()) {
                //wakeup time was shifted, then update skip time stamp and reset shift minutes
                if (mAppSettings.shiftMinutes < 0) {
                    mAppSettings.skipTimeStamp = getSkippedTimeFromShiftMinutes();
                }
            }
            mAppSettings.shiftMinutes = 0;
        }
        // A one-time alarm that has rung is switched off and saved.
        if (fullscreenSettings.mAlarmSettings.noRepeat() && (fullscreenSettings.mAlarmSettingsIndex >= 0)) {
            fullscreenSettings.mAlarmSettings.alarmActive = false;
            Tools.saveAlarmSettings(context, alarmManagement, fullscreenSettings.mAlarmSettings,
                    fullscreenSettings.mAlarmSettingsIndex);
        }
        if (fullscreenSettings.mAlarmSettings.lightUseFlashlight) {
            setFlashLight(context, fullscreenSettings.mAlarmSettings.flashLightCameraId, false);
        }

        if (soundStartedOnce) { //increment playList here
            SoundProvider soundProvider = fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context);
            SharedPreferences settings = Tools.getSettings( context);
            AppSettings appSettings = mAppSettings;
            Tools.checkPlayListIncrement(soundProvider, settings, false, appSettings.isUnlocked(appSettings.PRODUCT_ALARM.productId, Tools.getSettings(context)));
        }
        undisplayAlarmMode(true, this.stopWakeupMissedAlarm);
        stopThreadIfNotVisible();
    }

    /**
     * The worker is asked to stop only when the window lacks focus or the screen is off.
     */
    void stopThreadIfNotVisible() {
        if (!mHasFocus || !powerManager.isScreenOn()) requestStopThread();
    }

    /**
     * Restores a main frame target saved earlier, if any, and resets the sentinel to -1.
     */
    void restoreSetAlpha() {
        if (onStopAlpha >= 0) {
            setMainFrameAlpha = onStopAlpha;
            addLog(context, "setMainFrameAlpha", "restoreSetAlpha: setMainFrameAlpha restoring "+onStopAlpha);
            onStopAlpha = -1f;
        } else addLog(context, "setMainFrameAlpha", "restoreSetAlpha: no value to restore");
        addLog(context, "", "current setSunAlpha "+setSunAlpha);
    }

    /**
     * Saves the target only once, so a second call cannot overwrite the first saved value with 0.
     */
    void saveSetAlphaAndSetZero() {
        //only save, if not already done
        if (onStopAlpha == -1f) {
            onStopAlpha = setMainFrameAlpha;
            addLog(context, "setMainFrameAlpha", "saveSetAlphaAndSetZero: setMainFrameAlpha set to 0, saving "+onStopAlpha);
        } else addLog(context, "setMainFrameAlpha", "saveSetAlphaAndSetZero: setMainFrameAlpha set to 0 " +
                "but current alpha not saved because already set");
        setMainFrameAlpha = 0;
        addLog(context, "", "current setSunAlpha "+setSunAlpha);
    }

    @Override
    protected void onResume() {

        addLog(context, "Lifecycle", "onResume: wake.isHeld:"+wake.isHeld());

        if (mSensorManager != null) {
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();

        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            Log.d("", "AlarmManStart");
            getIntent().putExtra("AlarmManStart", false);
        }

        Tools.unscheduleAnySnoozeAlarm(context, alarmManagement);

        long now = System.currentTimeMillis();
        if (anAlarmIsActive()) {
            if ((fullscreenSettings == null) || (fullscreenSettings.mAlarmSettings == null)) {
                if (Tools.notifyExceptionFixed()) {
                    Tools.sendExceptionDebugLogger(context, new Exception(""), "Crash OnResume", true);
                    Tools.showMessage("App is not working properly any more. " +
                            "Please swipe away and restart it.", context);
                }
                return;
            }
            if (!fullscreenSettings.mAlarmSettings.lightActive) restoreSetAlpha();
            // Coming back during a snooze turns quick light on with the screen awake.
            if ((mode == Mode.SNOOZE) && !quickLight) {
                setQuickLight(true, true, false);
                addLog(context, "onResume", "from snooze, setting quicklight");
            } else {
                wakeupDeviceAndScreen(true, (fullscreenSettings.mAlarmSettings.lightActive));
                addLog(context, "onResume", "waking up device and screen");
            }
        } else if (aSleepIsActive()) {
            addLog(context, "onResume", " sleep is active");
            if (getCurrentFallHandler().fallLightActive) {
                wakeupDeviceAndScreen(true, getCurrentFallHandler().fallLightActive);
            }
            // A sleep returning to the screen gets quick light if its light is below that level.
            if (!quickLight && currentLightLessThanQuicklight()) {
                setQuickLight(true, false, true);
            }

        } else {
            // Idle, or an alarm without light: any saved main frame alpha is restored.
            if (!needToStartWakeup(now) || ((fullscreenSettings.mAlarmSettings != null) &&
                    !fullscreenSettings.mAlarmSettings.lightActive)) {
                if (!needToStartWakeup(now)) addLog(context, "onResume", " no need to start wakeup");
                if (fullscreenSettings.mAlarmSettings != null)
                    if (!fullscreenSettings.mAlarmSettings.lightActive)
                        addLog(context, "onResume", "light active false");
                restoreSetAlpha();
            }
        }

        Log.d("Brightness", "brighnessWasControlled "+brightnessWasControlled+" restoreBrightness:"+restoreBrightness+" mode:"+mode);
        if (brightnessWasControlled) {
            brightnessManager.controlBrightness();
            brightnessWasControlled = false;
        }

        resumeThread();
    }

    @Override
    protected void onPause() {
        addLog(context, "Lifecycle", "onPause: hasWindowFocus "+hasWindowFocus());

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        super.onPause();
    }

    /**
     * Screen off or loss of focus. With the screen-off button set to snooze only: an alarm snoozes
     * if possible, a finished "displayOff" timer stops, and other states drop the wake lock or
     * request a thread stop. Otherwise the action goes through checkUserAction. Brightness control
     * is released in both cases.
     */
    void onScreenOffOrFocusOff(boolean isRelatedToAlpha) {
        pauseThread();

        if (isRelatedToAlpha && lampOn) turnLampOff();

        if (mAppSettings.snoozeBy.contains("screen_off_button") &&
                !mAppSettings.alarmOffBy.contains("screen_off_button")) {
            if (anAlarmIsActive()) {
                clearWakeupDeviceAndScreen(false);
                if (snoozePossible()) {
                    Log.d("onScreenOffOrFocusOff","onScreenOffOrFocusOff: transit to snooze");
                    transitToSnooze(false);
                    requestStopThread();
                } else if (mode == Mode.WAKEUP) {
                    // No snooze left: a system alarm is scheduled five seconds ahead under id
                    // 32003.
                    long alarmTime = System.currentTimeMillis() + 5 * 1000L;
                    alarmManagement.scheduleSystemAlarm(context, 32003, alarmTime);
                }
            } else if (aSleepIsActive()) {
                if ((mode == Mode.SLEEP_TIMER) && waitingDisplayOff) stopSleepTimer();
                else {
                    clearWakeupDeviceAndScreen(false);
                }
            } else requestStopThread();
        } else {
            checkUserAction("screen_off_button");
            if ((mode == Mode.SLEEP_TIMER) && waitingDisplayOff) stopSleepTimer();
        }

        // Remembered so that onResume takes brightness control again.
        brightnessWasControlled = brightnessManager.brightnessIsControlled();
        addLog(context, "Brightness", "onScreenOffOrFocusOff: brightnessWasControlled " + brightnessWasControlled + " restoreBrightness:" + restoreBrightness + " mode:" + mode+" wake.isHeld:"+wake.isHeld());
        if (brightnessWasControlled) {
            brightnessManager.uncontrolBrightness();
        }

        resumeThreadFromPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        addLog(context, "Lifecycle", "onWindowFocusChanged: " + hasFocus);

        Intent intent = new Intent(Tools.getGooglePackageName() + ".onWindowsFocusChanged");
        intent.putExtra("hasFocus", hasFocus);
        context.sendBroadcast(intent);

        mHasFocus = hasFocus;
        if (mHasFocus) {
            if (shouldBeFullscreen) mainFrame.setSystemUiVisibility(UI_OPTIONS);
            if (showAdWhenHasFocus) showAdWhileHasFocus();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void forceFullscreen() {
        mainFrame.setSystemUiVisibility(UI_OPTIONS);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pauseThread();
        long tNow = System.currentTimeMillis();
        if(requestCode==ASK_WRITE_PERMISSION)
        {
            BrightnessManager.checkAllowed(this);
        }
        else if(requestCode==WAKEUP_SHOW && !anAlarmIsActive() && !needToStartWakeup(tNow) && resultCode==RESULT_OK)
        {
            afterMorningShowFinished();
        }
        else if(requestCode==SINGLE_SHOW && !anAlarmIsActive() && !needToStartWakeup(tNow) && resultCode==RESULT_OK)
        {
            mAppSettings.getSettings(Tools.getSettings(context));
            doPromotions(new ListenerEvent() {
                @Override
                public void onEvent() {
                }
            });
        }
        else if(requestCode==QUICK_SLEEP_SETUP && !anAlarmIsActive())
        {
            soundStarted=false;
            if(resultCode==RESULT_OK && aSleepIsActive() && sleepMode!=SLEEP_MODE_QUICK)
            {
                // The setup screen returns edited settings, which replace mAppSettings.
                mAppSettings=(AppSettings)data.getSerializableExtra("appSettings");
                turnQuickSleepOn();
            }
            quickSleepSetupShown=false;
        }
        else if(requestCode==SHOW_SETTINGS || requestCode==CHOOSE_SLEEP_TIMER_SETTINGS || requestCode==CHOOSE_POWER_NAP_SETTINGS || requestCode==CHOOSE_NIGHT_MODE_SETTINGS || requestCode==CHOOSE_WEATHER_SETTINGS)
        {
            //load and apply settings again
            mAppSettings.getSettings(Tools.getSettings(context));
            // A new AlarmManagement is built from the saved preferences, since the alarm list may
            // have changed.
            alarmManagement=new AlarmManagement();
            alarmManagement.init(context);
            alarmManagement.getSettings(Tools.getSettings(context),this.context);
            // Keeps the running alarm's settings while an alarm is active.
            if(!anAlarmIsActive())
            {
                Tools.getSavedNextAlarmSettings(context,alarmManagement,fullscreenSettings,mAppSettings);
            }
            updateFromSettings(false,false,false);

            if(mode==Mode.NIGHT_CLOCK && !anAlarmIsActive())
            {
                anyNightClockSoundOn();
            }

            // After a successful choice the chooser flag is stored and the feature is started
            // again, now skipping the chooser in chooseMenu.
            if(!needToStartWakeup(tNow) && !anAlarmOrSleepIsActive())
            {
                if(requestCode==SHOW_SETTINGS)
                {
                    doPromotions(null);
                }
                else if(requestCode==CHOOSE_SLEEP_TIMER_SETTINGS && resultCode==RESULT_OK)
                {
                    putChooseValue("chooseSleepTimer");
                    onSleepTimer(null);
                }
                else if(requestCode==CHOOSE_POWER_NAP_SETTINGS && resultCode==RESULT_OK)
                {
                    putChooseValue("choosePowerNap");
                    onPowerNap(null);
                }
                else if(requestCode==CHOOSE_NIGHT_MODE_SETTINGS && resultCode==RESULT_OK)
                {
                    putChooseValue("chooseNightMode");
                    onNightClock(null);
                }
                else if(requestCode==CHOOSE_WEATHER_SETTINGS && resultCode==RESULT_OK)
                {
                    putChooseValue("chooseWeather");
                    onWeather(null);
                }
            }
        }
        else if(requestCode==901)
        {
            mAppSettings.getSettings(Tools.getSettings(context));
        }
        scheduleAutoHideIfNeeded();
        resumeThreadFromPause();
    }


    /**
     * Marks a chooser as done, so chooseMenu skips it from now on.
     */
    private void putChooseValue(String key)
    {
        SharedPreferences.Editor editor=Tools.getSettings(context).edit();
        editor.putBoolean(key,true);
        editor.apply();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * Only sets the flag; the worker ends after its next pass in which no volume fade runs.
     */
    protected void requestStopThread()
    {
        stopThreadRequest=true;
        addLog(context,"MainThread","Thread stop requested");
    }

    @Override
    protected void onDestroy() {
        addLog(context,"Lifecycle","OnDestroy");
        soundManager.stopPlayingForDestroy();
        if(wake.isHeld())
        {
            Log.d("wake","wake.release");
            wake.release();
        }

        Intent onDestroyIntent=new Intent(Tools.getGooglePackageName()+".onDestroy");
        context.sendBroadcast(onDestroyIntent);

        requestStopThread();
        unregisterReceiver(screenOnOff);
        unregisterReceiver(powerConnection);
        unregisterReceiver(timeZoneChanged);
        super.onDestroy();
    }

    /**
     * Outside alarms and sleeps, shows the weather after an ad and the chooser.
     */
    public void onWeather(View view) {
        addLog(context,"","onWeather");
        if(anAlarmOrSleepIsActive()) return;
        doAds(new ListenerEvent() {
            @Override
            public void onEvent()
            {
                chooseMenu(context, "chooseWeather", WeatherChooseActivity.class, CHOOSE_WEATHER_SETTINGS,mAppSettings.PRODUCT_WEATHER,new ListenerEvent() {
                    @Override
                    public void onEvent() {
                        showWakeupShow(false,Tools.createWeatherShowData(mAppSettings));
                    }
                });
            }
        });


    }

    /**
     * Each tap moves the skip point one alarm further: first past the next alarm, then past the
     * one after. When the alarm after the skipped one falls on neither of the first two alarm
     * days, the skip is cleared. Start times subtract getMinStartMinutes. Any shift is cleared.
     */
    public void onSkip(View view) {
        if(anAlarmOrSleepIsActive()) return;
        pauseThread();
        long currentTime=System.currentTimeMillis();
        // Work from the unshifted time.
        currentTime=currentTime-TimeUnit.MINUTES.toMillis(mAppSettings.shiftMinutes);
        // Nothing to skip without an active alarm in the list (index -1).
        if (fullscreenSettings.mAlarmSettings!=null && alarmManagement.getNextActiveAlarmIndex(currentTime, false,-1,0) >= 0) {
            int index = alarmManagement.getNextActiveAlarmIndex(currentTime, false,-1,0);
            AlarmSettings alarmSettings = alarmManagement.alarmSettingsList.get(index);
            long nextAlarmTime = alarmSettings.getNextStartTime(currentTime, mAppSettings.shiftMinutes) - alarmSettings.getMinStartMinutes()*60*1000;
            long secondAlarmTime=nextAlarmTime;
            // find the first alarm that is not on the same day as the next one
            while(Tools.sameDay(nextAlarmTime,secondAlarmTime))
            {
                int i=alarmManagement.getNextActiveAlarmIndex(secondAlarmTime, false,-1,0);
                if (i<0) break;
                secondAlarmTime=alarmManagement.alarmSettingsList.get(i).getNextStartTime(secondAlarmTime,0)-alarmManagement.alarmSettingsList.get(i).getMinStartMinutes()*60*1000;
            }
            // A skip point in the past counts as now.
            if(mAppSettings.skipTimeStamp < currentTime) mAppSettings.skipTimeStamp = currentTime;
            int toSkipIndex=alarmManagement.getNextActiveAlarmIndex(mAppSettings.skipTimeStamp,false,-1,0);
            // No alarm after the skip point: skipping starts again from now.
            if (toSkipIndex<0) toSkipIndex=alarmManagement.getNextActiveAlarmIndex(mAppSettings.skipTimeStamp=currentTime,false,-1,0);
            AlarmSettings toSkipAlarmSettings=alarmManagement.alarmSettingsList.get(toSkipIndex);
            long toSkipAlarmTime=toSkipAlarmSettings.getNextStartTime(mAppSettings.skipTimeStamp,mAppSettings.shiftMinutes)-toSkipAlarmSettings.getMinStartMinutes()*60*1000;
            // If the alarm after the skipped one falls on neither of the first two alarm days,
            // skipping has passed both and is cleared to 0. Otherwise the skip point moves to the
            // skipped alarm's start, so the next tap skips one more.
            int afterSkipIndex=alarmManagement.getNextActiveAlarmIndex(toSkipAlarmTime,false,-1,0);
            if(afterSkipIndex>=0)
            {
                long afterSkipAlarmTime=alarmManagement.alarmSettingsList.get(afterSkipIndex).getNextStartTime(toSkipAlarmTime,0) - alarmManagement.alarmSettingsList.get(afterSkipIndex).getMinStartMinutes()*60*1000;
                if (!Tools.sameDay(afterSkipAlarmTime,nextAlarmTime) && !Tools.sameDay(afterSkipAlarmTime,secondAlarmTime)) mAppSettings.skipTimeStamp=0;
                else mAppSettings.skipTimeStamp=toSkipAlarmTime;
            }
            // A skip resets any shift.
            mAppSettings.shiftMinutes = 0;
            updateFromSettings(true, false, false);
        }

        scheduleAutoHideIfNeeded();
        resumeThreadFromPause();
    }

    /**
     * Shifts the next alarm by the given minutes and reschedules; nothing happens without alarm
     * settings or during an alarm or sleep.
     */
    public void onShiftChange(int shiftMinutesChange)
    {
        if(anAlarmOrSleepIsActive()) return;
        pauseThread();
        if(fullscreenSettings.mAlarmSettings!=null) {
            mAppSettings.shiftMinutes += shiftMinutesChange;
            updateFromSettings(true, false, false);
        }
        scheduleAutoHideIfNeeded();
        resumeThreadFromPause();
    }

    public void onForward(View view) {
        onShiftChange(SHIFT_MINUTES);
    }

    @Override
    public void onBackPressed()
    {
        addLog(context,"Lifecycle","onBackPressed: ");
        addLog(context,"","calling pauseThread");
        pauseThread();
        addLog(context,"","thread should be paused now");
        if(anAlarmIsActive())
        {
            wakeupShowAlarmSettings=fullscreenSettings.mAlarmSettings;
            addLog(context,"","calling stopwakeup from onBackPressed");
            stopWakeup(false);
            addLog(context,"","return from stopwakeup");
        }
        addLog(context,"","calling resumeThreadFromPause");
        resumeThreadFromPause();
        addLog(context,"","returning from resumeThreadFromPause");
        super.onBackPressed();
    }

    /**
     * Moves back at most five minutes, and at most one minute more than remains before the start
     * time. Example: with a start 2 minutes 30 seconds away, the shift is -3.
     */
    public void onBackward(View view) {
        long tNow= System.currentTimeMillis();
        onShiftChange((int)-Math.min(SHIFT_MINUTES,TimeUnit.MILLISECONDS.toMinutes(fullscreenSettings.wakeUpStartTime - tNow)+1));
    }

    /**
     * Shows the countdown tip once, then the countdown show, after an ad.
     */
    public void onCountdowns(View view)
    {
        if(anAlarmOrSleepIsActive()) return;
        doAds(new ListenerEvent() {
            @Override
            public void onEvent() {
                Tools.showFirstUserInfo(context,"CountdownTip",context.getString(R.string.countdowns),
                        context.getString(R.string.countdown_tips)+"\n\n"+context.getString(R.string.configure_countdowns),
                        new ListenerEvent() {
                            @Override
                            public void onEvent() {
                                eventLogger.logEvent("my_countdowns",null);
                                addLog(context, "", "onCountdowns");
                                showWakeupShow(false, Tools.createCountdownShowData(mAppSettings));
                            }
                        });
            }
        });
    }

    boolean anAlarmIsActive()
    {
        if(mode== Mode.WAKEUP || mode==Mode.SNOOZE) return true;
        return false;
    }

    boolean aSleepIsActive()
    {
        if(mode== Mode.POWER_NAP || mode==Mode.SLEEP_TIMER) return true;
        return false;
    }

    boolean anAlarmOrSleepIsActive()
    {
        return anAlarmIsActive() || aSleepIsActive();
    }

    /**
     * The flashlight is switched on the UI thread, so the worker can call this directly.
     */
    public void setFlashLight(final Context context, final String cameraId, final boolean on)
    {
        addLog(context,"","setFlashLight: "+(on?"on":"off"));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flashLight.setFlashLight(context,cameraId,on);
            }
        });
    }

    /**
     * When the given sleep runs without its unlock, opens the premium screen and reports true.
     */
    public boolean fiveMinutesFallHandlerLockHandled(Mode mode,InAppInfo mInAppInfo)
    {
        if(FullscreenActivity.mode==mode && !mAppSettings.isUnlocked(mInAppInfo.productId,Tools.getSettings(context)))
        {
            BaseSettingsData baseSettingsData=new BaseSettingsData();
            baseSettingsData.mAppSettings=mAppSettings;
            baseSettingsData.mInAppInfo=mInAppInfo;
            BaseSettingsFragment.openSubSettings(this,baseSettingsData,901,PremiumPreferenceActivity.class);
            return true;
        }
        return false;
    }


    /**
     * Adds five minutes to the running sleep, or opens the premium screen when the sleep is
     * locked. The first press per sleep is logged.
     */
    public void onPlusFiveMinutes(View view)
    {
        if(!aSleepIsActive()) return;
        pauseThread();

        if(fiveMinutesFirstTime)
        {
            fiveMinutesFirstTime=false;
            eventLogger.logEvent("my_plus_five",null);
        }

        if(mode==Mode.POWER_NAP && !mAppSettings.isUnlocked(mAppSettings.PRODUCT_POWER_NAP.productId,Tools.getSettings(context)))
        {
            BaseSettingsData baseSettingsData=new BaseSettingsData();
            baseSettingsData.mAppSettings=mAppSettings;
            baseSettingsData.mInAppInfo=mAppSettings.PRODUCT_POWER_NAP;
            BaseSettingsFragment.openSubSettings(this,baseSettingsData,901,PremiumPreferenceActivity.class);
        }
        else if(fiveMinutesFallHandlerLockHandled(Mode.SLEEP_TIMER,mAppSettings.PRODUCT_SLEEP_TIMER)) {}
        else if(fiveMinutesFallHandlerLockHandled(Mode.POWER_NAP,mAppSettings.PRODUCT_POWER_NAP)) {}
        else {
            // 300000 ms is five minutes; a power nap also moves its alarm start and reschedules.
            fullscreenSettings.sleepWakeUpTime += 300000;
            if (mode == Mode.POWER_NAP) {
                fullscreenSettings.sleepWakeUpStartTime += 300000;
                updateFromSettings(true, false, false);
            }
        }
        resumeThreadFromPause();
    }

    /**
     * Switches between the plain timer and meditation; from quick sleep it does nothing. Leaving
     * meditation fades its sound so that the timer sound can start again.
     */
    public void onMeditation(View view)
    {
        if(!aSleepIsActive()) return;
        pauseThread();

        if(meditationFirstTime)
        {
            meditationFirstTime=false;
            eventLogger.logEvent("my_meditation",null);
        }

        if (sleepMode == SLEEP_MODE_TIMER)
        {
            sleepMode = SLEEP_MODE_MEDITATION;
            meditationSound=0;
        }
        else if (sleepMode == SLEEP_MODE_MEDITATION)
        {
            sleepMode = SLEEP_MODE_TIMER;
            deactivateMediaPlayer = true;
            soundStarted = false;
        }

        updateFromSettings(false,false,false);
        resumeThreadFromPause();
    }

    /**
     * Starts each sleep in plain timer mode, then auto-starts quick sleep or meditation when set,
     * quick sleep first.
     */
    public void initQuickSleepAndMeditation()
    {
        sleepMode = SLEEP_MODE_TIMER;
        quickSleepSetupShown = false;
        if(getCurrentFallHandler().fallQuickAutostart) {
            onQuickSleep(null);
        }
        else if(getCurrentFallHandler().fallMeditationAutostart) {
            onMeditation(null);
        }
    }

    /**
     * Enters quick sleep: the breathing starts with a breath out, because lastBreathIn is false
     * and the time is 0, and the previous sound fades out.
     */
    public void turnQuickSleepOn() {
        SharedPreferences prefs=Tools.getSettings(context);
        String productId=getCurrentFallProduct().productId;
        sleepMode=SLEEP_MODE_QUICK;
        lastBreathActionTime = 0;
        lastBreathIn = false;
        deactivateMediaPlayer = true;

        Bundle params=new Bundle();
        quickSleepEventParameters(params);
        eventLogger.logEvent("my_quicksleep",params);

        updateFromSettings(false, false, false);
        if (Tools.SCREENSHOT) quickSleepScreenshotIndex = (quickSleepScreenshotIndex+1) % quickSleepScreenshots;
    }

    /**
     * Leaves quick sleep for plain timer mode, or enters it directly or through the setup screen,
     * whose result returns as QUICK_SLEEP_SETUP.
     */
    public void onQuickSleep(View view) {
        if (sleepMode == SLEEP_MODE_QUICK) {
            sleepMode = SLEEP_MODE_TIMER;
            deactivateMediaPlayer = true;
            soundStarted=false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNotifyText.setText(getCurrentFallHandler().fallText);
                }
            });
            updateFromSettings(false,false,false);
        } else {
            if(getCurrentFallHandler().fallQuickSetup) {
                Intent intent = new Intent(this, QuickSleepSetup.class);
                intent.putExtra("appSettings", mAppSettings);
                intent.putExtra("isPowerNap",mode==Mode.POWER_NAP);
                intent.putExtra("brightness", mAppSettings.infoAlpha);
                quickSleepSetupShown = true;
                // The sound fades out while the setup screen is open.
                deactivateMediaPlayer = true;
                startActivityForResult(intent, QUICK_SLEEP_SETUP);
            }
            else
            {
                turnQuickSleepOn();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys can stop or snooze an alarm and still change the volume.
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) checkUserAction("volume_button");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the running alarm or sleep. A stopped alarm may turn on soft light and then goes
     * through the ad and morning show flow.
     */
    public void userActionStopAlarmOrTimer()
    {
        addLog(context,"","alarm deactivation using slider");
        addLog(context,"","calling pauseThread");
        pauseThread();
        addLog(context,"","thread should be paused now");
        if(anAlarmIsActive())
        {
            wakeupShowAlarmSettings=fullscreenSettings.mAlarmSettings;
            addLog(context,"","calling stopwakeup from onStopTrackingTouch");
            stopWakeup(false);
            addLog(context,"","return from stopwakeup");
            if(wakeupShowAlarmSettings.lightOnAfterWakeup) turnLampOn();
            addLog(context,"","calling afterWakeupStoppedManually");
            afterWakeupStoppedManually();
        }
        else if(mode==Mode.POWER_NAP) stopPowerNap(false);
        else if(mode==Mode.SLEEP_TIMER) stopSleepTimer();
        addLog(context,"","calling resumeThreadFromPause");
        resumeThreadFromPause();
        addLog(context,"","returning from resumeThreadFromPause");
    }

    public void userActionSnooze()
    {
        // Paused like a stop, so the worker cannot see the idle step inside transitToSnooze and
        // start the wake-up again.
        pauseThread();
        // WAKEUP with a snooze possible enters a snooze. In SNOOZE, unless it is "softOnly", the
        // action toggles quick light instead.
        if(mode==Mode.WAKEUP && snoozePossible()) {
            transitToSnooze(!fullscreenSettings.mAlarmSettings.snoozeModes.equals("fullOnly"));
        }
        else if(mode==Mode.SNOOZE && !fullscreenSettings.mAlarmSettings.snoozeModes.equals("softOnly"))
        {
            setQuickLight(!quickLight,true,false);
            // Turning quick light off during a snooze also fades out any playing alarm sound.
            if(fullscreenSettings.mAlarmSettings.soundActive && !quickLight && soundManager.isPlaying()) deactivateMediaPlayer = true;
        }
        resumeThreadFromPause();
    }

    /**
     * An action in both lists stops first and then snoozes, and each call pauses the worker on its
     * own.
     */
    void checkUserAction(String action)
    {
        if(mAppSettings.alarmOffBy.contains(action)) userActionStopAlarmOrTimer();
        if(mAppSettings.snoozeBy.contains(action)) userActionSnooze();
    }

    public void prepareScreenshot()
    {
    }

    /**
     * Outside alarms and sleeps, shows the workout after an ad.
     */
    public void onWorkout(View view)
    {
        if(anAlarmOrSleepIsActive()) return;
        doAds(new ListenerEvent() {
            @Override
            public void onEvent() {
                eventLogger.logEvent("my_workout",null);
                addLog(context,"","onWorkout");
                showWakeupShow(false,Tools.createWorkoutShowData(mAppSettings));
            }
        });
    }
}
