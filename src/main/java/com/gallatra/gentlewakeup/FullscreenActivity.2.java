package com.gallatra.gentlewakeup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.ClockInfoHandler;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.PowerNapChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SleepTimerChooseActivity;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Locale;

public class FullscreenActivity extends AppCompatActivity {
	Context context;
	public FirebaseAnalytics eventLogger;
	AppSettings mAppSettings;
	DisplayMetrics metrics; //used to scale images
	PowerManager.WakeLock wake;

	long fallStartedTime; //time the current fall-asleep started

	private TextView mDateText;
	private TextView mFallRemainingTime;
	private TextView mNextAlarmText;
	private TextView mNotifyText;
	private TextView mStartMinutesText;
	private TextView mTimeLeftNextAlarm;
	private TextView mTimeText;
	private TextView skippedTime;
	ImageViewWithDrawEvent sun;
	int sunImageIndex;
	boolean waitingDisplayOff;

	private final Handler hideIconFrameHandler = new Handler();
	private Button mPlusFiveMinutes;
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
	private final Handler quickLightAutoOffHandler = new Handler();
	private final Runnable quickLightOff = new Runnable() {
		@Override
		public void run() {
			// The delayed off only acts if quick light is still on, so a manual switch-off
			// beforehand is left alone.
			if (quickLight) {
				setQuickLight(false,false,false);
			}
		}
	};
	AdManager adManager = new AdManager();
	boolean soundStartedOnce = false;
	FullscreenSettings fullscreenSettings = new FullscreenSettings();

	//Modes
	public enum Mode {
		SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP,
	}
	public static Mode mode;
	int sleepMode; //in-mode submode, 0 when none is active

	boolean pauseThread;
	boolean fiveMinutesFirstTime;
	boolean meditationFirstTime;
	boolean quickSleepFirstSound;

	public void onPowerNap(View view) {
		// Taps are ignored while an alarm or a sleep is already running.
		if (anAlarmOrSleepIsActive()) {
			return;
		}
		addLog(context,"","onPowerNap");
		pauseThread();
		// Acts as a toggle: starts a nap through the optional chooser, or stops the running nap.
		if (mode!=Mode.POWER_NAP) {
			promotionAndAds(new ListenerEvent(){
				@Override
				public void onEvent() {
					chooseMenu(context, "choosePowerNap", PowerNapChooseActivity.class, 6, mAppSettings.PRODUCT_POWER_NAP, new ListenerEvent(){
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

	public void startPowerNap(){
		addLog(context,"","startPowerNap ");
		eventLogger.logEvent("my_power_nap", null);
		// The previous mode is wound down before the static mode is switched, so its state does
		// not carry over.
		transitToIdle(false);
		mode = Mode.POWER_NAP;
		soundStartedOnce=false;
		fallStartedTime = System.currentTimeMillis();
		fullscreenSettings.sleepWakeUpTime=addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.powerNapFallSettingsHandler.fallDuration);
		// The wake-up start is the fall end plus the minimum start minutes, and never earlier than
		// the next whole minute after the nap began.
		fullscreenSettings.sleepWakeUpStartTime=Math.max(addMinutesAndClipOnMinutes(fallStartedTime,0), addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.powerNapFallSettingsHandler.fallDuration +mAppSettings.powerNapWakeupSettings.getMinStartMinutes()));
		mAppSettings.powerNapWakeupSettings.alarmActive=true;
		fiveMinutesFirstTime = true;
		meditationFirstTime = true;
		quickSleepFirstSound = true;
		// A locked product shows a lock icon on the plus-five-minutes button.
		if (!mAppSettings.isUnlocked(mAppSettings.PRODUCT_POWER_NAP.productId,Tools.getSettings(context))){
			Tools.setImageForButtonWithScaleFraction(context, mPlusFiveMinutes, R.drawable.lock, 126,75,metrics);
		}
		else {Tools.clearImageForButton(mPlusFiveMinutes);}

		initQuickSleepAndMeditation();
		updateFromSettings(true,false,false);
		displayAlarmMode(mAppSettings.powerNapFallSettingsHandler.fallText, false,mAppSettings.powerNapFallSettingsHandler.fallLightActive);
	}

	// adds at least one minute and cuts off seconds and milliseconds
	public long addMinutesAndClipOnMinutes(long time, int minutesToBeAdded) {
		// Integer division floors to the whole minute before adding, e.g. 10:05:30.250 plus 20
		// gives 10:25:00.000; 0 or a negative count still adds 1 minute.
		return (((time/1000/60) + Math.max(1,minutesToBeAdded)))*1000*60;
	}

	public void stopPowerNap(boolean restart){
		addLog(context,"","stopPowerNap ");
		// The playlist only advances if sound actually played and no submode was running.
		if (soundStartedOnce) {
			if (sleepMode == 0) {
				// Mode must still be POWER_NAP here, because getCurrentFallHandler returns null in
				// any other mode; the idle reset below therefore has to come after this.
				SoundProvider soundProvider =getCurrentFallHandler().soundProviderHandler.getSoundProvider(context);
				Tools.checkPlayListIncrement(soundProvider,Tools.getSettings(context),false,mAppSettings.isUnlocked(mAppSettings.PRODUCT_POWER_NAP.productId,Tools.getSettings(context)));
			}
		}
		// Drops a pending auto-off so it cannot fire after the nap has ended.
		quickLightAutoOffHandler.removeCallbacks(quickLightOff);
		sleepMode=0;
		mAppSettings.powerNapWakeupSettings.alarmActive=false;
		undisplayAlarmMode(false,false);
		// With restart set, the idle reset is skipped so the caller can start a new nap straight
		// away.
		if (!restart){
			setIdleStandardValues();
			updateFromSettings(true,false,false);
			stopThreadIfNotVisible();
		}
	}




	// Sleep Timer
	public void onSleepTimer(View view) {
		if (anAlarmOrSleepIsActive()) {
			return;
		}
		addLog(context,"","onSleepTimer");
		pauseThread();
		if (mode!=Mode.SLEEP_TIMER) {
			promotionAndAds(new ListenerEvent(){
				@Override
				public void onEvent() {
					chooseMenu(context, "chooseSleepTimer", SleepTimerChooseActivity.class, 5, mAppSettings.PRODUCT_SLEEP_TIMER, new ListenerEvent(){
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

	public void chooseMenu(Context context, String menu,Class<?> class2,int requestcode,InAppInfo product,ListenerEvent listener){
		SharedPreferences prefs=Tools.getSettings(context);
		if (!prefs.getBoolean(menu,false)) {
			// Until the menu's flag is set, installs whose first version is 459 or lower start
			// directly; all others first open the chooser screen with the given request code.
			if (Tools.hasInitialVersion(prefs)&&(Tools.getInitialVersion(prefs)<=459)){
				listener.onEvent();
			}
			else {onSettingsFor(requestcode, class2, product);}
		}
		else {
			listener.onEvent();
		}
	}

	public void startSleepTimer(){
		addLog(context,"","startSleepTimer ");
		eventLogger.logEvent("my_sleep_timer", null);
		transitToIdle(false);
		mode = Mode.SLEEP_TIMER;
		soundStartedOnce=false;
		fallStartedTime = System.currentTimeMillis();
		fullscreenSettings.sleepWakeUpTime=addMinutesAndClipOnMinutes(fallStartedTime,mAppSettings.sleepTimerFallSettingsHandler.fallDuration);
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
		// Widgets are refreshed so they show the new sleep timer state.
		Tools.notifyWidgets(context);
	}



	public void stopSleepTimer(){
		addLog(context,"","stopSleepTimer ");
		if (soundStartedOnce) {
			if (sleepMode == 0) {
				// Same ordering as in stopPowerNap: the fall handler is looked up while mode is
				// still SLEEP_TIMER, before setIdleStandardValues.
				SoundProvider soundProvider =getCurrentFallHandler().soundProviderHandler.getSoundProvider(context);
				Tools.checkPlayListIncrement(soundProvider,Tools.getSettings(context),false,mAppSettings.isUnlocked(mAppSettings.PRODUCT_SLEEP_TIMER.productId,Tools.getSettings(context)));
			}
		}

		waitingDisplayOff=false;
		sleepMode=0;
		undisplayAlarmMode(false,false);
		setIdleStandardValues();
		stopThreadIfNotVisible();
	}

	// end Sleep Timer elements

	public FallSettingsHandler getCurrentFallHandler(){
		if (mode==Mode.SLEEP_TIMER) {return mAppSettings.sleepTimerFallSettingsHandler;}
		if (mode==Mode.POWER_NAP) {return mAppSettings.powerNapFallSettingsHandler;}
		return null;
	}

	public InAppInfo getCurrentFallProduct(){
		if (mode==Mode.SLEEP_TIMER) {return mAppSettings.PRODUCT_SLEEP_TIMER;}
		if (mode==Mode.POWER_NAP) {return mAppSettings.PRODUCT_POWER_NAP;}
		return null;
	}

	public ClockInfoHandler getCurrentClockInfoHandler() {
		if (nightModeScreenActive()) {
			return mAppSettings.nightModeHandler.nightModeClockInfoHandler;
		}
		else {
			return mAppSettings.clockInfoHandler;
		}
	}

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
		// Prevents the delayed hide from running after the activity has stopped.
		hideIconFrameHandler.removeCallbacks(hideIconFrame);
		adManager.interstitialOnStop();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateSunImage();
	}

	public void updateSunImage() {
		String orientation;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation ="l";
		}
		else {
			orientation ="p";						}
		// Locale.US keeps ASCII digits in the resource name, e.g. index 7 in landscape gives
		// "sunrisel07".
		String number = String.format(Locale.US,"%02d",sunImageIndex);
		String sun1 = "sunrise"+orientation+number;
		addLog(context,"sunrise","updateSunImage: "+sun1);
		int img = Tools.getDrawableResource(context, sun1);
		// If decoding runs out of memory, the failure is logged and the previous image stays in
		// place.
		try {
			sun.setImageResource(img);
		}
		catch (OutOfMemoryError error) {
			addLog(context,"sunrise","OutOfMemoryError: "+error.getMessage());
		}
		System.gc();
		float hue;
		float value=1f;
		// Text colour follows the image index: below 9 full red, 9 to 23 half-bright red, 24 and
		// above yellow, all at saturation 0.68.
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

}
