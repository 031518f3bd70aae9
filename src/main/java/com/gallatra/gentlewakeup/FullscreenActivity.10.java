package com.gallatra.gentlewakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.concurrent.TimeUnit;

/**
 * Fullscreen screen that drives alarms, snooze, sleep timer, power nap and night clock from the
 * shared static mode. Most handlers pause the worker thread while they change state and resume it
 * afterwards.
 */
public class FullscreenActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this activity. All the "is active" checks below
     * read it.
     */
    public static Mode mode;
    AlarmManagement alarmManagement;
    Context context;
    FlashLight flashLight;
    float infoAlpha;
    AppSettings mAppSettings;
    private TextView mNotifyText;
    SoundManager soundManager;
    boolean quickLight = false;
    boolean soundStarted = false;
    boolean deactivateMediaPlayer = false;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();
    int sleepMode = 0;
    boolean quickSleepSetupShown = false;
    boolean stopThreadRequest = false;
    boolean pauseThread = false;
    int quickSleepScreenshotIndex;
    int meditationSound = 0;
    long lastBreathActionTime = 0;
    boolean lastBreathIn = false;
    BroadcastReceiver screenOnOff = null;
    BroadcastReceiver powerConnection = null;
    BroadcastReceiver timeZoneChanged = null;
    PowerManager.WakeLock wake;
    boolean fiveMinutesFirstTime;
    boolean meditationFirstTime;
    public FirebaseAnalytics eventLogger;
    AlarmSettings wakeupShowAlarmSettings;

    /**
     * Request codes: 1 brightness permission, 2 and 4 shows finished, 3 quick sleep setup, 0 and 5
     * to 8 settings or choose screens, 901 premium screen. Most branches do nothing while an alarm
     * is active, so a running alarm keeps its state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The thread stays paused for the whole handler and is resumed only after the auto-hide
        // check at the end.
        pauseThread();
        long tNow = System.currentTimeMillis();
        if(requestCode==1)
        {
            BrightnessManager.checkAllowed(this);
        }
        else if(requestCode==2 && !anAlarmIsActive() && !needToStartWakeup(tNow) && resultCode==RESULT_OK)
        {
            afterMorningShowFinished();
        }
        else if(requestCode==4 && !anAlarmIsActive() && !needToStartWakeup(tNow) && resultCode==RESULT_OK)
        {
            mAppSettings.getSettings(Tools.getSettings(context));
            doPromotions(new ListenerEvent() {
                @Override
                public void onEvent() {
                }
            });
        }
        else if(requestCode==3 && !anAlarmIsActive())
        {
            soundStarted=false;
            // Only re-enters quick sleep when setup was confirmed, a sleep is still running and
            // quick sleep is not already on.
            if(resultCode==RESULT_OK && aSleepIsActive() && sleepMode!=1)
            {
                // QuickSleepSetup returns the edited settings under the same "appSettings" key
                // that onQuickSleep sends.
                mAppSettings=(AppSettings)data.getSerializableExtra("appSettings");
                turnQuickSleepOn();
            }
            quickSleepSetupShown=false;
        }
        else if(requestCode==0 || requestCode==5 || requestCode==6 || requestCode==7 || requestCode==8)
        {
            //load and apply settings again
            mAppSettings.getSettings(Tools.getSettings(context));
            // Rebuilt from preferences so alarms edited on the settings screen take effect.
            alarmManagement=new AlarmManagement();
            alarmManagement.init(context);
            alarmManagement.getSettings(Tools.getSettings(context),this.context);
            // While an alarm runs, its settings are not replaced by the saved next alarm.
            if(!anAlarmIsActive())
            {
                Tools.getSavedNextAlarmSettings(context,alarmManagement,fullscreenSettings,mAppSettings);
            }
            updateFromSettings(false,false,false);

            if(mode==Mode.NIGHT_CLOCK && !anAlarmIsActive())
            {
                anyNightClockSoundOn();
            }

            // The follow-up action runs only when the screen is idle and no wake-up is due. Its
            // choose flag is stored before the action is started again.
            if(!needToStartWakeup(tNow) && !anAlarmOrSleepIsActive())
            {
                if(requestCode==0)
                {
                    doPromotions(null);
                }
                else if(requestCode==5 && resultCode==RESULT_OK)
                {
                    putChooseValue("chooseSleepTimer");
                    onSleepTimer(null);
                }
                else if(requestCode==6 && resultCode==RESULT_OK)
                {
                    putChooseValue("choosePowerNap");
                    onPowerNap(null);
                }
                else if(requestCode==7 && resultCode==RESULT_OK)
                {
                    putChooseValue("chooseNightMode");
                    onNightClock(null);
                }
                else if(requestCode==8 && resultCode==RESULT_OK)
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

    protected void requestStopThread()
    {
        stopThreadRequest=true;
        addLog(context,"MainThread","Thread stop requested");
    }

    @Override
    protected void onDestroy() {
        addLog(context,"Lifecycle","OnDestroy");
        soundManager.stopPlayingForDestroy();
        // Release is skipped when the lock is not held, because releasing an unheld wake lock
        // throws.
        if(wake.isHeld())
        {
            Log.d("wake","wake.release");
            wake.release();
        }

        Intent onDestroyIntent=new Intent(Tools.getGooglePackageName()+".onDestroy");
        context.sendBroadcast(onDestroyIntent);

        // The thread stop is requested before the receivers are unregistered and super.onDestroy
        // runs.
        requestStopThread();
        unregisterReceiver(screenOnOff);
        unregisterReceiver(powerConnection);
        unregisterReceiver(timeZoneChanged);
        super.onDestroy();
    }

    public void onWeather(View view) {
        addLog(context,"","onWeather");
        if(anAlarmOrSleepIsActive()) return;
        doAds(new ListenerEvent() {
            @Override
            public void onEvent()
            {
                chooseMenu(context, "chooseWeather", WeatherChooseActivity.class, 8,mAppSettings.PRODUCT_WEATHER,new ListenerEvent() {
                    @Override
                    public void onEvent() {
                        showWakeupShow(false,Tools.createWeatherShowData(mAppSettings));
                    }
                });
            }
        });


    }

    public void onSkip(View view) {
        if(anAlarmOrSleepIsActive()) return;
        pauseThread();
        long currentTime=System.currentTimeMillis();
        // The current shift is taken off, so "next alarm" is computed as if it had not been
        // shifted.
        currentTime=currentTime-TimeUnit.MINUTES.toMillis(mAppSettings.shiftMinutes);
        if (fullscreenSettings.mAlarmSettings!=null) {
            int index = alarmManagement.getNextActiveAlarmIndex(currentTime, false,-1,0);
            AlarmSettings alarmSettings = alarmManagement.alarmSettingsList.get(index);
            // Start of the wake-up phase, not the alarm time itself. Example: an alarm at 7:00
            // with 30 start minutes gives 6:30.
            long nextAlarmTime = alarmSettings.getNextStartTime(currentTime, mAppSettings.shiftMinutes) - alarmSettings.getMinStartMinutes()*60*1000;
            long secondAlarmTime=nextAlarmTime;
            // find the first alarm that is not on the same day as the next one
            while(Tools.sameDay(nextAlarmTime,secondAlarmTime))
            {
                int i=alarmManagement.getNextActiveAlarmIndex(secondAlarmTime, false,-1,0);
                // A negative index means there are no more active alarms. This stops the search.
                if (i<0) break;
                secondAlarmTime=alarmManagement.alarmSettingsList.get(i).getNextStartTime(secondAlarmTime,0)-alarmManagement.alarmSettingsList.get(i).getMinStartMinutes()*60*1000;
            }
            // A skip point in the past is moved up to now.
            if(mAppSettings.skipTimeStamp < currentTime) mAppSettings.skipTimeStamp = currentTime;
            int index2=alarmManagement.getNextActiveAlarmIndex(mAppSettings.skipTimeStamp,false,-1,0);
            AlarmSettings alarmSettings2=alarmManagement.alarmSettingsList.get(index2);
            long alarmTime2=alarmSettings2.getNextStartTime(mAppSettings.skipTimeStamp,mAppSettings.shiftMinutes)-alarmSettings2.getMinStartMinutes()*60*1000;
            int index3=alarmManagement.getNextActiveAlarmIndex(alarmTime2,false,-1,0);
            // Each press moves skipTimeStamp on to the next alarm start. It resets to 0 once the
            // alarm after that falls on neither of the next two alarm days.
            if(index3>=0)
            {
                long alarmTime3=alarmManagement.alarmSettingsList.get(index3).getNextStartTime(alarmTime2,0) - alarmManagement.alarmSettingsList.get(index3).getMinStartMinutes()*60*1000;
                if (!Tools.sameDay(alarmTime3,nextAlarmTime) && !Tools.sameDay(alarmTime3,secondAlarmTime)) mAppSettings.skipTimeStamp=0;
                else mAppSettings.skipTimeStamp=alarmTime2;
            }
            // Skipping also discards any manual shift.
            mAppSettings.shiftMinutes = 0;
            updateFromSettings(true, false, false);
        }

        scheduleAutoHideIfNeeded();
        resumeThreadFromPause();
    }

    public void onShiftChange(int shiftMinutesChange)
    {
        if(anAlarmOrSleepIsActive()) return;
        pauseThread();
        long currentTime=System.currentTimeMillis();
        if(fullscreenSettings.mAlarmSettings!=null) {
            mAppSettings.shiftMinutes += shiftMinutesChange;
            updateFromSettings(true, false, false);
        }
        scheduleAutoHideIfNeeded();
        resumeThreadFromPause();
    }

    public void onForward(View view) {
        onShiftChange(5);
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

    public void onBackward(View view) {
        long tNow= System.currentTimeMillis();
        // Moves back at most 5 minutes, and no further than one minute past the wake-up start.
        // Example: a start 3.5 minutes away gives 3 + 1 = 4, so the shift is -4. A start 10
        // minutes away gives -5.
        onShiftChange((int)-Math.min(5,TimeUnit.MILLISECONDS.toMinutes(fullscreenSettings.wakeUpStartTime - tNow)+1));
    }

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

    public void setFlashLight(final Context context, final String cameraId, final boolean on)
    {
        addLog(context,"","setFlashLight: "+(on?"on":"off"));
        // Posted to the UI thread, so this returns before the light has actually changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flashLight.setFlashLight(context,cameraId,on);
            }
        });
    }

    /**
     * Returns true when the given mode is current and its product is locked. It has then opened
     * the premium screen (request 901), and the caller must not extend the time.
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
            // 300000 ms is 5 minutes.
            fullscreenSettings.sleepWakeUpTime += 300000;
            if (mode == Mode.POWER_NAP) {
                // For a power nap the wake-up start moves as well, so the wake-up phase keeps its
                // length.
                fullscreenSettings.sleepWakeUpStartTime += 300000;
                updateFromSettings(true, false, false);
            }
        }
        resumeThreadFromPause();
    }

    public void onMeditation(View view)
    {
        if(!aSleepIsActive()) return;
        pauseThread();

        if(meditationFirstTime)
        {
            meditationFirstTime=false;
            eventLogger.logEvent("my_meditation",null);
        }

        // sleepMode is 0 for none, 1 for quick sleep and 2 for meditation. While quick sleep is
        // on, this only refreshes the display.
        if (sleepMode == 0)
        {
            sleepMode = 2;
            meditationSound=0;
            Bundle params=new Bundle();
        }
        else if (sleepMode == 2)
        {
            sleepMode = 0;
            deactivateMediaPlayer = true;
            // soundStarted is cleared so a later sleep mode can start its sound again.
            soundStarted = false;
        }

        updateFromSettings(false,false,false);
        resumeThreadFromPause();
    }

    public void initQuickSleepAndMeditation()
    {
        sleepMode = 0;
        quickSleepSetupShown = false;
        // Quick sleep autostart takes precedence over meditation autostart.
        if(getCurrentFallHandler().fallQuickAutostart) {
            onQuickSleep(null);
        }
        else if(getCurrentFallHandler().fallMeditationAutostart) {
            onMeditation(null);
        }
    }

    public void turnQuickSleepOn() {
        Context c=context;
        SharedPreferences prefs=Tools.getSettings(c);
        String productId=getCurrentFallProduct().productId;
        sleepMode=1;
        lastBreathActionTime = 0;
        lastBreathIn = false;
        // Breath tracking restarts from zero each time quick sleep turns on. The media player is
        // flagged for deactivation.
        deactivateMediaPlayer = true;

        Bundle params=new Bundle();
        quickSleepEventParameters(params);
        eventLogger.logEvent("my_quicksleep",params);

        updateFromSettings(false, false, false);
        // The screenshot index cycles through 0 to 99.
        if (Tools.SCREENSHOT) quickSleepScreenshotIndex = (quickSleepScreenshotIndex+1) % 100;
    }

    public void onQuickSleep(View view) {
        if (sleepMode == 1) {
            sleepMode = 0;
            deactivateMediaPlayer = true;
            soundStarted=false;
            // The view is changed on the UI thread, whichever thread calls this.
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
                // Reset in onActivityResult for request 3, whatever the result.
                quickSleepSetupShown = true;
                deactivateMediaPlayer = true;
                startActivityForResult(intent, 3);
            }
            else
            {
                turnQuickSleepOn();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) checkUserAction("volume_button");
        // The key is still passed on, so volume keys keep their normal effect.
        return super.onKeyDown(keyCode, event);
    }

    public void userActionStopAlarmOrTimer()
    {
        addLog(context,"","alarm deactivation using slider");
        addLog(context,"","calling pauseThread");
        pauseThread();
        addLog(context,"","thread should be paused now");
        if(anAlarmIsActive())
        {
            // Saved before stopping so lightOnAfterWakeup can still be read afterwards.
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
        if(mode==Mode.WAKEUP && snoozePossible()) {
            // With "fullOnly" snooze starts without the soft light. With "softOnly" the light
            // cannot be toggled during snooze.
            transitToSnooze(!fullscreenSettings.mAlarmSettings.snoozeModes.equals("fullOnly"));
        }
        else if(mode==Mode.SNOOZE && !fullscreenSettings.mAlarmSettings.snoozeModes.equals("softOnly"))
        {
            setQuickLight(!quickLight,true,false);
            // When the quick light is switched off during snooze, any playing alarm sound is
            // flagged for deactivation too.
            if(fullscreenSettings.mAlarmSettings.soundActive && !quickLight && soundManager.isPlaying()) deactivateMediaPlayer = true;
        }
    }

    void checkUserAction(String action)
    {
        // Both lists are checked. An action listed in both first stops, then snoozes.
        if(mAppSettings.alarmOffBy.contains(action)) userActionStopAlarmOrTimer();
        if(mAppSettings.snoozeBy.contains(action)) userActionSnooze();
    }

    public void prepareScreenshot()
    {
    }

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

    /**
     * The static mode field holds one of these values. WAKEUP and SNOOZE count as alarms,
     * POWER_NAP and SLEEP_TIMER count as sleeps.
     */
    public enum Mode
    {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    }
}
