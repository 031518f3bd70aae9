package com.gallatra.gentlewakeup;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.ListenerDecision;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowData;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen clock screen. It combines the alarm, sleep and night clock states with the icon and
 * info views. mode, lampOn and flashLightOn are static, so every instance of this activity shares
 * them.
 */
public class FullscreenActivity extends AppCompatActivity {
	public static Mode mode;
	public static boolean lampOn, flashLightOn;

	public enum Mode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP};
	
	Context context;
	SimpleDateFormat timeFormat;
	int dateFlags;

	View iconFrame, iconTopFrame;
	boolean iconFrameVisible;
	private SensorManager mSensorManager;
	private final SensorEventListener mSensorListener;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	int setBrightness;
	float setInfoAlpha, setMainFrameAlpha, infoAlpha;

	private ImageView mQuickSleepButton;
	private BreathCircle quickSleepCircle;
	private ImageView mMeditation;
	private ImageView mWeather;
	private ImageView mPlug;
	private ImageView mFlashLight;
	private ImageView mLightBulb;
	private ImageView mNightClock;
	private ImageView mCountdowns;
	private ImageView mMask;
	private ImageView mWorkout;
	private ImageView mSettings;
	private ImageView mSleepTimer;
	private Button mPlusFiveMinutes;
	private TextView mTimeLeftNextAlarm;
	private View mDateLayout;
	private View mNextLayout;
	private View mRemainingAndSkippedLayout;
	private View mStartMinutesLayout;
	private TextView skippedTime;

	public FirebaseAnalytics eventLogger;
	boolean isCharging;

	Thread thread;
	boolean threadPaused;

	VibratorCompatible vibrator;
	SoundManager soundManager;
	AdManager adManager = new AdManager();
	FlashLight flashLight;
	AlarmManagement alarmManagement;
	AlarmSettings wakeupShowAlarmSettings;
	AppSettings mAppSettings;
	FullscreenSettings fullscreenSettings = new FullscreenSettings();
	BrightnessManager brightnessManager;

	int sunImageIndex;

	int sleepMode;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// thread is concatenated into every log line and prints as "null" until it is assigned.
		addLog(context, "Lifecycle", "onPostCreate: savedInstanceState:" + (savedInstanceState != null));
		super.onPostCreate(savedInstanceState);

		vibrator = VibratorCompatible.getFromSystemService(context);

		SharedPreferences settings = Tools.getSettings(context);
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

		// The current field value is the default, so a missing preference keeps what the field
		// already holds.
		iconFrameVisible = settings.getBoolean("iconFrameVisible", iconFrameVisible);
		setIconFrameVisibility();
		scheduleAutoHideIfNeeded();
		Tools.setVisibility(quickSleepCircle, false);

		flashLight = FlashLight.getFlashLightInstance(context);
		// The first flash-capable camera is used. With none, the flashlight icon stays only in the
		// separate app, where it shows the download image instead.
		if (flashLight.flashSupportingCameras.size()>0) {
			mAppSettings.flashLightCameraId = flashLight.flashSupportingCameras.get(0).cameraId;
		} else Tools.setVisibility(mFlashLight, Tools.isSeperateApp());

		if (mAppSettings.lightUseBrightness) setBrightness = brightnessManager.getBrightness();
		setMainFrameAlpha(0.0f);

		// Obtain the FirebaseAnalytics instance.
		eventLogger = FirebaseAnalytics.getInstance(this);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager!=null) {
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Current and last readings both start at standard gravity, which matches a device lying
		// at rest.
		mAccel = 10.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		transitToIdle(false);
		setInfoFrameAlpha(infoAlpha = setInfoAlpha);

		if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_NOADS.productId, settings)) {
			adManager.initializeAds(this, settings);
			adManager.getInterstialAdWithUnit();
		}
		final long currentTimeMillis = System.currentTimeMillis();
		// A null receiver with ACTION_BATTERY_CHANGED only returns the sticky battery intent and
		// registers nothing. A full battery also counts as charging.
		Intent ifilter = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = ifilter.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		// The missed-alarm check uses the time captured once above, not a fresh reading.
		final boolean scheduleAfterMissedAlarm = Tools.missedAlarm(currentTimeMillis, fullscreenSettings);
		updateFromSettings(false, scheduleAfterMissedAlarm, false);

		if (getIntent().getBooleanExtra("AlarmManStart", false)) {
			addLog(context, "Lifecycle", "onPostCreate: AlarmManStart");
			// The flag is cleared so a later read of this intent no longer sees an alarm start.
			getIntent().putExtra("AlarmManStart", false);
		}

		sunImageIndex = 0;
		updateSunImage();

		Tools.checkPersonalizedAdsMessage(this, settings, mAppSettings, new ListenerEvent() {
			@Override
			public void onEvent() {
				checkOverLayPermission(new ListenerDecision() {
					@Override
					public void onDecided(boolean b) {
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

		Tools.setVisibility(mSleepTimer, !Tools.isSeperateApp());
		Tools.setVisibility(mNightClock, !Tools.isSeperateApp());
		Tools.setVisibility(mMask, !Tools.isSeperateApp());
		Tools.setVisibility(mWeather, !Tools.isSeperateApp());
		Tools.setVisibility(mLightBulb, !Tools.isSeperateApp());
		Tools.setVisibility(mCountdowns, !Tools.isSeperateApp());
		Tools.setVisibility(mWorkout, !Tools.isSeperateApp());
		clockInfoScale(0.0f);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		addLog(context, "Lifecycle", "onSaveInstanceState");
		// Only these values go into the saved state. The base class is called last, after they are
		// written.
		outState.putSerializable("wakeupShowAlarmSettings", wakeupShowAlarmSettings);
		outState.putBoolean("startedOnTime", fullscreenSettings.startedOnTime);
		brightnessManager.saveInstanceData(outState);
		super.onSaveInstanceState(outState);
	}

	void showWakeupShow(boolean fromSnooze, WakeupShowData wakeupShowData) {
		if (wakeupShowData.weatherAnimation) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("showClothesSymbols", mAppSettings.weatherSettingsHandler.showClothesSymbols);
			if (mAppSettings.weatherSettingsHandler.showClothesSymbols) bundle.putInt("clothIndex", wakeupShowData.clothIndex);
			eventLogger.logEvent("my_weather4", bundle);
		}
		int wakeUpShowType = 2;
		if (!fromSnooze)
			wakeUpShowType = 4;
		Tools.showWakeupShow(this, wakeUpShowType, mAppSettings, wakeupShowData);
	}

	public void addLog(Context context, String tag, String msg) {
		Tools.debugLogger.addLog(tag, thread + ", " + msg);
	}
	
	/**
	 * Clock infos update when nothing is active, when an active alarm has showInfo set, or when
	 * sleep icons are shown.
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
	 * The plug advice shows only in night clock mode, with charging advices on and the device not
	 * charging.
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

	private boolean showSkippedTimeText(long currentTime) {
		// A skip time still in the future, a non-zero shift or a snooze past the wake-up time each
		// bring up the skipped time.
		return (mAppSettings.skipTimeStamp > currentTime || mAppSettings.shiftMinutes != 0 || snoozeAfterWakeupTime(currentTime)) && updateClockInfos();
	}

	/**
	 * The time left is never shown while an alarm is active.
	 */
	private boolean showTimeLeft() {
		return getCurrentClockInfoHandler().showTimeLeft && !anAlarmIsActive() && updateClockInfos();
	}

	private boolean showSleepIcons() {
		return aSleepIsActive() && getCurrentFallHandler().fallShowInfo && sleepMode != 1;
	}

	private boolean showSleepRemainingTime() {
		return aSleepIsActive() && getCurrentFallHandler().fallShowInfo && updateClockInfos();
	}

	/**
	 * A shift of 15 minutes gives wakeUpTime minus 900000 ms. A negative shift gives a later time.
	 */
	long getSkippedTimeFromShiftMinutes() {
		return fullscreenSettings.wakeUpTime - TimeUnit.MINUTES.toMillis(mAppSettings.shiftMinutes);
	}

	protected void updateFromSettings(final boolean nextAlarmEvenIfNotMissed, boolean missedAlarm,
									  boolean pausedThread) {
		addLog(context, "", "updateFromSettings nextAlarmEvenIfNotMissed: "+nextAlarmEvenIfNotMissed
			+" missedAlarm: "+missedAlarm
			+" threadPaused: "+threadPaused
		);

		Tools.communicateAnyMissedAndScheduleAnyNext(context, nextAlarmEvenIfNotMissed, missedAlarm,
				alarmManagement, mAppSettings, fullscreenSettings, pausedThread);

		SharedPreferences settings = Tools.getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("iconFrameVisible", iconFrameVisible);

		// commit writes synchronously on the calling thread.
		editor.commit();

		// Examples: 24 hours with seconds gives "HH:mm:ss", as in 07:05:09. 12 hours without
		// seconds gives "h:mm a", as in 7:05 AM. No locale is passed, so the default locale
		// applies.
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

		// Dates are abbreviated and have no year. Weekday and date are each added only when
		// enabled.
		dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR;
		if (getCurrentClockInfoHandler().showDayOfWeek)
			dateFlags = dateFlags | DateUtils.FORMAT_SHOW_WEEKDAY;
		if (getCurrentClockInfoHandler().showDate)
			dateFlags = dateFlags | DateUtils.FORMAT_SHOW_DATE;

		calcSetInfoAlpha();

		// runOnUiThread runs at once when already on the UI thread and posts the block otherwise.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				float[] minutesLeftRGB = new float[3];
				boolean showAdNotNow, nightClockMode = mode == Mode.NIGHT_CLOCK;
				// showAdNotNow is true exactly in night clock mode, and it picks the night variant
				// of every icon.
				if (nightClockMode)
					showAdNotNow = true;
				else
					showAdNotNow = false;
				if (showAdNotNow) {
					minutesLeftRGB[2] = 1f;
				}
				String imageToSet;
				// The image names the opposite of the current state: a lit lamp gets "lightoff".
				imageToSet = lampOn ? "lightoff" : "lighton";
				Tools.setImageViewDayOrNight(context, mLightBulb, imageToSet, showAdNotNow);

				if (Tools.isSeperateApp()) imageToSet = "download";
				else imageToSet = flashLightOn ? "flashoff" : "flashon";
				Tools.setImageViewDayOrNight(context, mFlashLight, imageToSet, showAdNotNow);

				if (showAdNotNow) {
					Tools.setImageViewDayOrNight(context, mNightClock, "moonoff", showAdNotNow);
				} else {
					Tools.setImageViewDayOrNight(context, mNightClock, "moonon", showAdNotNow);
				}

				long currentTime = System.currentTimeMillis();
				updateSkippedIcons(currentTime);
				Tools.setImageViewDayOrNight(context, mCountdowns, "countdowns", showAdNotNow);
				Tools.setImageViewDayOrNight(context, mSleepTimer, "timer", showAdNotNow);
				Tools.setImageViewDayOrNight(context, mMask, "mask", showAdNotNow);
				Tools.setImageViewDayOrNight(context, mWorkout, "workout", showAdNotNow);
				imageToSet = "alarm_clock";
				if (Tools.isSeperateApp()) {
					imageToSet = "settings";
				}
				Tools.setImageViewDayOrNight(context, mSettings, imageToSet, showAdNotNow);
				Tools.setImageViewDayOrNight(context, mWeather, "cloud", showAdNotNow);

				// With no flash camera id, the icon is hidden except in the separate app.
				if (mAppSettings.flashLightCameraId.isEmpty()) Tools.setVisibility(mFlashLight, Tools.isSeperateApp());
				Tools.setExistence(mNextLayout, showNextAlarmTextes());
				// The outer layout exists whenever either of its two texts does.
				Tools.setExistence(mRemainingAndSkippedLayout, showSkippedTimeText(currentTime) || showTimeLeft());
				// The date layout also holds the plug, so it stays while the plug advice applies
				// even if the date is off.
				Tools.setExistence(mDateLayout, !hidePlug() || showDateTextString());
				Tools.setExistence(mStartMinutesLayout, showStartMinutesText());
				Tools.setExistence(skippedTime, showSkippedTimeText(currentTime));
				Tools.setExistence(mTimeLeftNextAlarm, showTimeLeft());
				// The plug is only hidden here, never made visible.
				if (hidePlug()) Tools.setVisibility(mPlug, false);
				Tools.setVisibility(mPlusFiveMinutes, showSleepIcons() && !Tools.isSeperateApp());
				Tools.setVisibility(mMeditation, showSleepIcons() && !Tools.isSeperateApp() && sleepMode != 1);

				if (sleepMode == 1) mQuickSleepButton.setImageResource(R.drawable.quicksleepoff);
				else mQuickSleepButton.setImageResource(R.drawable.quicksleepon);
				// The quick-sleep button is hidden in sleep mode 2. The breathing circle appears
				// only in sleep mode 1.
				Tools.setVisibility(mQuickSleepButton, aSleepIsActive() && !Tools.isSeperateApp() && sleepMode != 2);
				Tools.setVisibility(quickSleepCircle, aSleepIsActive() && sleepMode == 1);

				if (sleepMode == 2) mMeditation.setImageResource(R.drawable.meditation_n);
				else mMeditation.setImageResource(R.drawable.meditation);

				iconFrame.setAlpha(mAppSettings.infoAlpha);
				iconTopFrame.setAlpha(mAppSettings.infoAlpha);
			}
		});
		updateUI();
	}

}
