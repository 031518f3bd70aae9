package com.gallatra.gentlewakeup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.ListenerDecision;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity {

    /**
     * These fields are static, so all instances share them and they survive activity recreation
     * while the process lives.
     */
    public enum Mode{ SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP}
    public static Mode mode;
    public static boolean lampOn = false;
    public static boolean flashLightOn = false;

    private boolean mVisible;

    private TextView mTimeText;
    private TextView mDateText;
    private TextView mStartMinutesText;

    private TextView mNextAlarmText;

    ImageViewWithDrawEvent sun;

    private ImageView mSettings;
    View mainFrame;

    View infoFrame;
    View clockInfoFrame;

    View iconTopFrame;
    View iconFrame;


    private ImageView mWeather;
    private ImageView mAlarm;
    private ImageView mLightBulb;
    private ImageView mWorkout;
    private ImageView mFlashLight;

    private ImageView mSkip;
    private ImageView mForward;
    private ImageView mBackward;
    private ImageView mCountdowns;
    private ImageView mNightClock;
    private ImageView mSleepTimer;
    private ImageView mMask;
    private ImageView mMeditation;
    private ImageView mQuickSleepButton;
    private ImageView mPlug;

    private TextView mNotifyText;
    View notifyFrame;
    View notifyFrame2;

    //GUI
    private TextView mTimeLeftNextAlarm;
    private TextView mFallRemainingTime;
    private TextView skippedTime;
    private Button mPlusFiveMinutes;

    private View mNextLayout;
    private View mRemainingAndSkippedLayout;

    private View mDateLayout;
    private View mStartMinutesLayout;

    View mainFrameSeekBar;
    View infoFrameSeekBar;

    private SeekBar mUnlock;

    private BreathCircle quickSleepCircle;

    //Managers
    AppSettings mAppSettings;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();

    AlarmSettings wakeupShowAlarmSettings;
    AdManager adManager = new AdManager();
    BrightnessManager brightnessManager;
    AlarmManagement alarmManagement;
    FlashLight flashLight;

    public FirebaseAnalytics eventLogger;

    Context context;

    boolean mHasFocus;
    boolean showAdWhenHasFocus;
    ListenerEvent adEvent;
    ListenerEvent promotionEvent;

    int setSunImageIndex;
    float setMainFrameAlpha;
    boolean updatingSunImage;

    PowerManager.WakeLock wake;
    PowerManager powerManager;

    BroadcastReceiver screenOnOff;
    BroadcastReceiver powerConnection;
    BroadcastReceiver timeZoneChanged;

    //simple data
    String nextAlarmText;
    DisplayMetrics metrics;
    boolean slideValueDetected;
    boolean alarmWasLate;
    long fallStartedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, the wake-up show settings and the on-time flag are restored from the
        // bundle. Without a bundle they keep their defaults of null and false.
        if (savedInstanceState != null) {
            wakeupShowAlarmSettings = (AlarmSettings) savedInstanceState.getSerializable("wakeupShowAlarmSettings");
            fullscreenSettings.startedOnTime = savedInstanceState.getBoolean("startedOnTime", false);
        }

        context = this;
        addLog(this, "Lifecycle", "onCreate: savedInstanceState:" + (savedInstanceState == null? false:true));


        setContentView(R.layout.activity_fullscreen);


        Tools.migration(context, this);
        Tools.setInitialAppVersionAndDate(context, Tools.getSettings(context));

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
        // These are the default sound names, taken from entries 1, 0 and 1 of
        // soundNaturalSleepEntries. The array must hold at least two entries.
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
        // The strike-through flag is OR-ed in so the paint flags already on the view are kept.
        skippedTime.setPaintFlags(skippedTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        quickSleepCircle = findViewById(R.id.quick_sleep_circle);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The main frame and the slider frame are scaled by the same fraction of the display
        // metrics, so they keep matching sizes.
        Tools.scaleViewAndChildren(mainFrame, Tools.scaleFraction(metrics));
        Tools.scaleViewAndChildren(mainFrameSeekBar, Tools.scaleFraction(metrics));

        sun.onDrawEvent = new ListenerEvent() {
            @Override
            public void onEvent() {
                // The sun view clears this flag once it has actually drawn, which marks the
                // pending image update as done.
                updatingSunImage = false;
            }
        };

        setVisibilityNotifyFrame2AndSeekBar(false);


        // the slide only counts if it passed the middle range before reaching the end
        mUnlock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress from 2 to 69 marks that the thumb really travelled through the middle.
                // A value of 0 or 1 is ignored, so a small jitter at the start does not count.
                if (progress > 1 && progress < 70)
                    slideValueDetected = true;

                // Reaching 70 or more without passing the middle snaps the bar back to 0. A tap or
                // jump straight to the far end therefore never unlocks.
                if (progress >= 70 && !slideValueDetected)
                    seekBar.setProgress(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each new touch starts unarmed, so a middle value seen during an earlier drag
                // cannot unlock a later one.
                slideValueDetected = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // An unlock needs both a release at 90 or more and a middle value seen during this
                // drag. Progress of 70 to 89 at release only resets the bar.
                if (seekBar.getProgress() >= 90 && slideValueDetected) {
                    checkUserAction("slider_on_screen");
                    // The bar is reset before returning so it is back at the start.
                    // slideValueDetected stays set here, but the next onStartTrackingTouch clears
                    // it.
                    seekBar.setProgress(0);
                    return;
                }

                seekBar.setProgress(0);
                slideValueDetected = false;
            }
        });

        brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
        // Lets the activity appear above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, instead of only
        // keeping it on.
        wake = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.gallatra.workout:my_wakelock_tag");

    }


    private void setVisibilityNotifyFrame2AndSeekBar(boolean visible) {
        Tools.setVisibility(notifyFrame2, visible);
        Tools.setVisibility(mUnlock, visible);
    }

    private void setMainFrameAlpha(float alpha) {
        mainFrame.setAlpha(alpha);
        // The slider never fades below sliderMinAlpha, so it stays reachable while the main frame
        // dims. For example, alpha 0.1 with a minimum of 0.3 gives the slider 0.3 and the frame
        // 0.1.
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
                // With no weather, greeting or countdowns enabled, the show is skipped and the
                // flow goes straight to the post-show steps. wakeupShowAlarmSettings must be
                // non-null when this runs.
                if (   !wakeupShowAlarmSettings.weatherAnimation
                        && !wakeupShowAlarmSettings.showGoodMorning
                        && !wakeupShowAlarmSettings.showCountdowns)
                    afterMorningShowFinished();
                else {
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

    public void promotionsFinished() {
        // The stored event runs at most once. It is cleared afterwards, so a repeated call does
        // nothing.
        if (promotionEvent != null)
            promotionEvent.onEvent();
        promotionEvent = null;
    }


    public void infoLateOrMissedAlarm(final Context context, final ListenerDecision listenerDecision) {

        if (alarmWasLate) {
            final SharedPreferences settings = Tools.getSettings(context);


            //Analytics: dev issue measurement
            Bundle b = new Bundle();
            b.putString("alarmWasLate", String.valueOf(alarmWasLate));
            b.putString("AlarmSupressionFound", String.valueOf(Tools.alarmKillerFound(context)));
            b.putString("checkedAlarmSupression", String.valueOf(settings.getBoolean("checkedAlarmKiller", false)));
            b.putString("needsOverlayPermission", String.valueOf(Tools.needsOverlayPermission(context)));
            b.putString("OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            b.putString("Brand", Build.BRAND);
            b.putString("MODEL", Build.MODEL);
            b.putString("DEVICE", Build.DEVICE);
            b.putString("MANUFACTURER", Build.MANUFACTURER);
            b.putString("Version", Tools.getAppVersionName(context) + " (" + Tools.getAppVersionCode(context) + ")");
            eventLogger.logEvent("my_late", b);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.alarm_late_text);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // True tells the caller a dialog was shown, which stops the rest of
                            // the promotion chain.
                            listenerDecision.onDecided(true);
                        }
                    });
            builder.setNeutralButton(R.string.website,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Tools.openURL(context, "http://vendor.example/app-support/?Display_FAQ=395");
                            listenerDecision.onDecided(true);
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // The flag is cleared after showing, so the dialog and analytics event appear once per
            // late alarm.
            alarmWasLate = false; //just once
        }
        else
            listenerDecision.onDecided(false);
    }

    //first the late alarm info, then notification killers, then app promotion
    public void doPromotions(ListenerEvent promotionEvent) {
        this.promotionEvent = promotionEvent;


        final SharedPreferences settings = Tools.getSettings(context);
        final Activity activity = this;

        // When a stored exception report is sent, the other promotions are skipped this round.
        if (Tools.sendAnyStoredException(this)) {
            promotionsFinished();
        }
        else
            infoLateOrMissedAlarm(context, new ListenerDecision() {
                @Override
                public void onDecided(boolean decided) {
                    // Each stage runs only if the one before showed nothing. Whichever branch is
                    // taken, promotionsFinished is reached exactly once.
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

    public void doAds(ListenerEvent adEvent) {
        // The event is stored so it can fire after an ad that is shown later.
        this.adEvent = adEvent;

        SharedPreferences settings = Tools.getSettings(context);

        // Without the no-ads unlock, the ad waits until the window has focus. Once the product is
        // unlocked, the event fires at once.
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

    public void promotionAndAds(ListenerEvent event) {
        // Promotions always finish before the ad step starts.
        doPromotions(new ListenerEvent() {
            @Override
            public void onEvent() {
                doAds(event);
            }
        });
    }

    public void showAdWhileHasFocus() {
        SharedPreferences settings = Tools.getSettings(context);
        // The flag is cleared first so later focus gains do not show the ad again.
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
                    // A package that cannot be launched makes this fail. The exception is caught
                    // below and shown to the user.
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(wakeupShowAlarmSettings.startApp);
                    context.startActivity(LaunchIntent);
                } catch (Exception e) {
                    Tools.showMessage("Sorry but I could not launch your start app. Please check alarm settings.", context);
                    Tools.debugLogger.addLog("", "Exception launching" + wakeupShowAlarmSettings.startApp  + e.getMessage());
                }

                // The settings are cleared only after the promotion chain completes, so the check
                // above still sees them.
                wakeupShowAlarmSettings = null;
            }
        });
    }

    //-------------views and app state----------------------


    void setIdleStandardValues() {
        // The sun image index is reset before the brightness values are applied. The mode switches
        // to IDLE last.
        setSunImageIndex = 0;
        setBrightnessValues();
        mode = Mode.IDLE;
    }



    void transitToIdle(boolean userInitiated) {
        // Every mode check here must run before setIdleStandardValues overwrites mode with IDLE.
        // Otherwise nothing would be stopped.
        if (mode == Mode.NIGHT_CLOCK)
            turnNightClockOff();
        if (mode == Mode.POWER_NAP) {
            if (userInitiated){
                // The minutes are truncated. A nap of 5 min 59 s gives 5 and is not logged, while
                // 6 min 0 s gives 6 and is.
                long fallTillNowInMillis = System.currentTimeMillis() - fallStartedTime;
                long fallTillNowInMinutes = TimeUnit.MILLISECONDS.toMinutes(fallTillNowInMillis);
                // only power naps longer than five minutes are logged
                if (fallTillNowInMinutes > 5) {
                    Bundle params = fallHandlerEventParameters(mAppSettings.powerNapFallSettingsHandler);
                    addWakeupEvents(params);
                    eventLogger.logEvent("my_power_nap_over", params);
                }
            }
            // The nap is stopped whether or not the event was logged.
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

}
