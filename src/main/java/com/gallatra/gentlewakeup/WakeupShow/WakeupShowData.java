package com.gallatra.gentlewakeup.WakeupShow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListHandler;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;

/**
 * What one wake-up show presents and how: the pages (good morning, weather, workout, countdowns),
 * their presentation times in seconds, auto-slide, and the countdown selection mode. It travels
 * to WakeupShow as the intent extra "wakeupShowData" and back as its result.
 */
public class WakeupShowData implements Serializable {

    static final String EXTRA = "wakeupShowData";

    public boolean autoSlide;

    public boolean weatherAnimation;
    public int weatherPresentDuration;
    public boolean weatherCompactView;
    /** 0 = 6 h, 1 = days, 2 = 3 h, 3 = 1 h. */
    public int forecastResolution;
    public boolean showClothesSymbols;
    public int clothIndex;

    public boolean showGoodMorning;
    public String goodMorningText = "";
    public int goodMorningPresentDuration;

    public boolean showCountdowns;
    public int countdownsPresentDuration;
    public boolean countdownCompactView;
    /** One of Tools.SELECT_COUNTDOWN_*. */
    public int selectCountdown = Tools.SELECT_COUNTDOWN_NO;
    /** Style of the countdown being edited; a selection opens on the page that shows it. */
    public String countdownStyle = "";
    public CountdownListHandler countdownListHandler = new CountdownListHandler();

    public boolean showWorkout;
    public int workoutPresentDuration;
    public boolean autoStartWorkout;

    /** Alpha (0..1) of the show's layout. */
    public float brightness = 1.0f;
    /** The product the show belongs to; only then it offers its settings button. May be null. */
    public InAppInfo inAppInfo;
    /** The request code the show was started with (4 = a single show from the clock screen). */
    public int requestCode;

    public void toIntent(Intent intent) {
        intent.putExtra(EXTRA, this);
    }

    public void fromIntent(Intent intent, Context context) {
        WakeupShowData data = (WakeupShowData) intent.getSerializableExtra(EXTRA);
        if (data != null)
            copyFrom(data);
    }

    public void toSavedInstance(Bundle outState) {
        outState.putSerializable(EXTRA, this);
    }

    public void fromSavedInstance(Bundle savedInstanceState) {
        WakeupShowData data = (WakeupShowData) savedInstanceState.getSerializable(EXTRA);
        if (data != null)
            copyFrom(data);
    }

    private void copyFrom(WakeupShowData d) {
        autoSlide = d.autoSlide;
        weatherAnimation = d.weatherAnimation;
        weatherPresentDuration = d.weatherPresentDuration;
        weatherCompactView = d.weatherCompactView;
        forecastResolution = d.forecastResolution;
        showClothesSymbols = d.showClothesSymbols;
        clothIndex = d.clothIndex;
        showGoodMorning = d.showGoodMorning;
        goodMorningText = d.goodMorningText;
        goodMorningPresentDuration = d.goodMorningPresentDuration;
        showCountdowns = d.showCountdowns;
        countdownsPresentDuration = d.countdownsPresentDuration;
        countdownCompactView = d.countdownCompactView;
        selectCountdown = d.selectCountdown;
        countdownStyle = d.countdownStyle;
        countdownListHandler = d.countdownListHandler;
        showWorkout = d.showWorkout;
        workoutPresentDuration = d.workoutPresentDuration;
        autoStartWorkout = d.autoStartWorkout;
        brightness = d.brightness;
        inAppInfo = d.inAppInfo;
        requestCode = d.requestCode;
    }
}
