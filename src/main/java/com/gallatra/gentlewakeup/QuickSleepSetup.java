/*
 * Screen where the user taps once per breath to measure a breathing rate. The AppSettings arrive
 * serialized in the launching intent, and the measured rates are written into the power nap or
 * sleep timer fall settings, chosen by the "isPowerNap" extra. onStart then returns the edited
 * settings to the caller as the activity result.
 */
package com.gallatra.gentlewakeup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

public class QuickSleepSetup extends AppCompatActivity{

    AppSettings appSettings;
    boolean isPowerNap;

    float brightness;                   //alpha of main frame
    View timeOfDayMainFrame;

    ArrayList<Long> breathLengths = new ArrayList<>(0);
    long lastBreathTime = -1;

    TextView measuredBreaths;
    TextView start_explain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quicksleep_setup);

        // The "appSettings" extra must be present, because the brightness default on the next line
        // reads offAlpha from it.
        appSettings = (AppSettings)getIntent().getSerializableExtra("appSettings");

        brightness = getIntent().getFloatExtra("brightness", appSettings.offAlpha);
        isPowerNap = getIntent().getBooleanExtra("isPowerNap", false);

        timeOfDayMainFrame = findViewById(R.id.timeOfDayMainFrame);
        measuredBreaths = findViewById(R.id.measured_breaths);
        start_explain = findViewById(R.id.start_explain);

        timeOfDayMainFrame.setAlpha(brightness);

        Tools.getSettings(this);

        updateUI();
    }

    /**
     * A first tap without a measured interval yet shows the waiting text instead of the rate.
     */
    private void updateUI(){
        if (lastBreathTime > 0 && breathLengths.size() == 0)
            measuredBreaths.setText(R.string.waiting_second_breath);
        else
            measuredBreaths.setText(String.format("%d %s", getCurrentFallHandler().fallQuickStartBreathsPerMinute, getString(R.string.breaths_per_minute)));

        start_explain.setText(String.format(getString(R.string.start_explain), getCurrentFallHandler().fallQuickEndBreathsPerMinute, getCurrentFallHandler().fallDuration));
    }

    /**
     * Every read and write of the breathing rates goes through this, so one screen can edit either
     * mode's settings.
     */
    public FallSettingsHandler getCurrentFallHandler(){
        if (isPowerNap)
            return appSettings.powerNapFallSettingsHandler;
        else
            return appSettings.sleepTimerFallSettingsHandler;
    }

    public InAppInfo getCurrentFallProduct(){
        if (isPowerNap)
            return appSettings.PRODUCT_POWER_NAP;
        else
            return appSettings.PRODUCT_SLEEP_TIMER;
    }

    public void onDetermineBreath(View v){
        long now = System.currentTimeMillis();

        // A gap over 20 seconds discards the old taps and starts a new measurement.
        if (lastBreathTime > 0 && now - lastBreathTime > 20000){
            lastBreathTime = -1;
            breathLengths.clear();
        }

        if (lastBreathTime < 0)
            lastBreathTime = System.currentTimeMillis();
        else {
            // Only the last 10 intervals are kept, so the rate follows recent breathing.
            if (breathLengths.size() >= 10)
                breathLengths.remove(0);
            breathLengths.add(now - lastBreathTime);

            long total = 0;
            for (long breathLength : breathLengths)
                total += breathLength;

            // Average rate from the kept intervals, clamped to 1..40; e.g. three 4000 ms intervals
            // give 3*60000/12000 = 15 per minute.
            getCurrentFallHandler().fallQuickStartBreathsPerMinute =
                    Math.min(Math.max((int)(breathLengths.size()*60*1000/total), 1), 40);

            // Target end rate is half the start rate in integer math, at least 1; 15 gives 7.
            getCurrentFallHandler().fallQuickEndBreathsPerMinute =
                    Math.max((int)(getCurrentFallHandler().fallQuickStartBreathsPerMinute/2), 1);

            lastBreathTime = now;
        }
        updateUI();

    }

    /**
     * Sends the launching intent back with the edited settings so the caller receives the new
     * rates.
     */
    public void onStart(View v){
        Intent i = getIntent();
        i.putExtra("appSettings", appSettings);
        setResult(RESULT_OK, i);
        finish();
    }

    public void onSurvey(View v){
        Tools.openURL(this, "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link");
    }
}
