/*
 * Full-screen activity that plays a sequence of pages (good morning, weather, workout, countdowns)
 * in a view pager, over the lock screen and with ads when they apply. onCreate only decides which
 * page providers to use and which page to start on. Nothing is drawn until the first window focus:
 * initShow inflates the layout and starts a chain in which each provider's init is called in turn
 * and reports back through onInitFinished. When the last provider reports, runShow builds all
 * pages, dots and the adapter. A Handler runnable then advances the pages and ends the show after
 * the last one, and reloadPages reruns the chain whenever settings or countdowns change.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.BaseCountdownData;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownBaseFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.AppCompatActivityWithPermissionProxy;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Tools.ViewPagerCustomDuration;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowCallback;
import com.gallatra.gentlewakeup.WakeupShow.Handler.WakeupShowImplementer;
import com.gallatra.gentlewakeup.Weather.WakeupShowWeather;
import com.gallatra.gentlewakeup.Workout.WakeupShowWorkout;

import java.util.ArrayList;

public class WakeupShow extends AppCompatActivityWithPermissionProxy implements WakeupShowCallback {

    public static final int SINGLE_SHOW = 4;

    public static final int CATEGORY_WORKOUTS = 10;
    public static final int WORKOUT_HISTORY = 11;

    /**
     * Reference to the activity for anonymous listeners, where "this" would mean the listener
     * itself.
     */
    final Activity activity = this;

    Context context;
    SharedPreferences settings;
    public View mainFrame;
    LinearLayout taskBar;
    public View mainLayout;
    TextView titleText;
    TextView errorText;
    LinearLayout dotsLayout;
    Button periodButton;
    ImageView compactImage;
    ImageView activityImage;
    ImageView downloadImage;
    ImageView settingsImage;

    private FrameLayout adContainerView;

    AdManager adManager = new AdManager();
    ViewPagerCustomDuration viewPager;

    /**
     * Flat list of every provider's pages, rebuilt by runShow; its indices are the pager positions
     * and the dot indices.
     */
    ArrayList<Fragment> fragmentPages;

    float animationTimeScale;
    int mAnimationCounter;
    public int mSubAnimatorCounter;
    int mSubAnimationCounter;
    /**
     * Set in initShow only when ads apply in the separate app, cleared once ads stop applying, and
     * passed to every interstitial call.
     */
    boolean interstialAdsActivated;

    AppSettings appSettings;
    /**
     * Ordered page providers; their order is the page order, and mShowIndex walks through them
     * during an init chain.
     */
    ArrayList<WakeupShowImplementer> wakeupShow;
    int mShowIndex;
    /**
     * Chooses whether onInitFinished continues the chain with reInit or with init; reset when the
     * chain ends.
     */
    boolean reInit;
    /**
     * True from the start of an init chain until its last provider reports; reloadPages and
     * onWindowFocusChanged do nothing while it is set, so two chains never overlap.
     */
    boolean waitingForInit;
    boolean weatherResponseCame;
    /**
     * The first focus gain builds the show; activity results arriving before then are ignored.
     */
    boolean windowsFocusCame;
    /**
     * Pager position selected when runShow runs: the saved position after recreation, or the
     * selected countdown's page.
     */
    int startItem;
    WakeupShowData wakeupShowData = new WakeupShowData();
    DisplayMetrics metrics = new DisplayMetrics();
    final int textSize = 40;
    /**
     * Request code for the settings screen, matched in onActivityResult.
     */
    public final int SHOW_SETTINGS = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tools.debugLogger.addLog("show","onSaveInstanceState waitingForInit:"+waitingForInit);

        // The pager exists only after the first focus, so the position is saved only once the show
        // has been built.
        if (viewPager != null)
            outState.putInt("startItem", viewPager.getCurrentItem());
        wakeupShowData.toSavedInstance(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.debugLogger.addLog("show","onCreate savedInstanceState: "+String.valueOf(savedInstanceState!=null));
        super.onCreate(savedInstanceState);

        waitingForInit = false;
        windowsFocusCame = false;
        weatherResponseCame = false;

        context = this;
        settings = Tools.getSettings(this);
        Intent intent = getIntent();

        // The caller normally passes the settings in the intent; the separate app launched on its
        // own has none and loads them from preferences instead.
        appSettings = (AppSettings)intent.getSerializableExtra("appSettings");
        if (Tools.isSeperateApp() && appSettings==null) {
            Tools.migration(context, this);

            appSettings = new AppSettings(this);
            appSettings.getSettings(settings);
            // Without an intent to read, the show data is derived from the stored settings rather
            // than restored.
            wakeupShowData = Tools.createWorkoutShowData(appSettings);

            Tools.checkPersonalizedAdsMessage(this, settings, appSettings, null);
        }
        else {
            // A fresh launch reads the show data from the intent, while recreation restores it
            // from the bundle written in onSaveInstanceState.
            if (savedInstanceState == null)
                wakeupShowData.fromIntent(intent, context);
            else
                wakeupShowData.fromSavedInstance(savedInstanceState);
        }

        // Lets the show appear over the lock screen and keeps the screen on while it plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isWeatherLocked = !appSettings.isUnlocked(appSettings.PRODUCT_WEATHER.productId,settings);

        wakeupShow = new ArrayList<>();
        FragmentManager sfm = getSupportFragmentManager();

        Tools.debugLogger.addLog("show","showGoodMorning: "+wakeupShowData.showGoodMorning+" weatherAnimation:"+wakeupShowData.weatherAnimation+" showCountdowns: "+wakeupShowData.showCountdowns);
        // Because firstTime starts true, the good-morning page is added on every creation; the
        // second condition covers it being the only page kind enabled.
        if (wakeupShowData.showGoodMorning) {
            if ( firstTime ||
                  !( wakeupShowData.weatherAnimation || wakeupShowData.showCountdowns || wakeupShowData.showWorkout)
               )
                wakeupShow.add(new WakeupShowGoodMorning(sfm));
        }

        // Providers are added in a fixed order (good morning, weather, workout, countdown), which
        // fixes the order of their pages in the pager.
        if (wakeupShowData.weatherAnimation)
            wakeupShow.add(new WakeupShowWeather(sfm, isWeatherLocked));

        if (wakeupShowData.showWorkout)
            wakeupShow.add(new WakeupShowWorkout(sfm));

        if (wakeupShowData.showCountdowns)
            wakeupShow.add(new WakeupShowCountdown(sfm));

        // With no page enabled there is nothing to show.
        if (wakeupShow.isEmpty()) {
            saveReturnData();
            finish();
            return;
        }

        mShowIndex = 0;
        startItem = 0;
        // Recreation resumes on the saved page; otherwise, when a specific countdown was chosen
        // (neither NO nor PREVIEW), the countdown provider computes that countdown's global
        // position.
        if (savedInstanceState != null)
            startItem = savedInstanceState.getInt("startItem", 0);
        else if (wakeupShowData.showCountdowns && wakeupShowData.selectCountdown!= Tools.SELECT_COUNTDOWN_NO && wakeupShowData.selectCountdown!= Tools.SELECT_COUNTDOWN_PREVIEW)
            startItem = WakeupShowCountdown.getPositionForCurrentCountdown(wakeupShowData);

        Tools.debugLogger.addLog("show","onCreate finished");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to

        if (!windowsFocusCame)
            return;

        // After settings, reload them and the workout history; if buying the no-ads product
        // removed the need for ads, the banner is removed, its container collapses and
        // interstitials stop.
        if (requestCode == SHOW_SETTINGS) {
            appSettings.getSettings(Tools.getSettings(context));
            appSettings.workoutHandler.loadWorkoutHistory(context);

            if (adContainerView != null && !hasAds()) {
                adContainerView.removeAllViews();
                adContainerView.setMinimumHeight(0);
                adContainerView = null;
            }

            if (interstialAdsActivated && !hasAds())
                interstialAdsActivated = false;

            reloadPages();
        }
        else if (requestCode == CountdownEasyActivity.CHOOSE_COUNTDOWN_SETTINGS && resultCode == RESULT_OK) {

            // A new countdown from the chooser goes to the front of the list, is saved, and the
            // pages are rebuilt so it appears.
            BaseCountdownData activityRequestData = new BaseCountdownData();
            activityRequestData.fromIntent(data, context);

            appSettings.countdownListHandler.countdownList.add(0, activityRequestData.countdownSettings);
            Tools.saveAppSettings(context, appSettings);

            reloadPages();
        }
        else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the one changeCountdown uses: the edited entry is reread from
            // preferences under the postfix key that was passed out, at the position that was
            // passed out.
            BaseCountdownData activityRequestData = new BaseCountdownData();
            activityRequestData.fromIntent(data, context);

            CountdownSettings countdownSettings = appSettings.countdownListHandler.countdownList.get(activityRequestData.position);
            countdownSettings.getSettings(settings, activityRequestData.countdownPostFix);

            Tools.saveAppSettings(context, appSettings);

            reloadPages();
        } else {
            // The user hit back on countdown settings so just update the counters
            appSettings.getSettings(Tools.getSettings(context));
            appSettings.workoutHandler.loadWorkoutHistory(context);
        }
    }

    /**
     * Does nothing while an init chain is running. Otherwise it drops the pending auto-slide step
     * and restarts the chain at the first provider through the reInit path. onInitFinished then
     * rebuilds the pages and posts the step anew.
     */
    private void reloadPages() {
        if (!waitingForInit) {
            handler.removeCallbacks(runnable);
            appSettings.getSettings(Tools.getSettings(context));

            // The countdown provider reads its list from the show data, so the freshly loaded list
            // is copied there before the chain restarts.
            wakeupShowData.countdownListHandler = appSettings.countdownListHandler;
            reInit = true;
            mShowIndex = 0;
            reInitWakeupShowImplementer();
        }
    }

    boolean firstTime = true;
    /**
     * Runs once, on the first focus gain; it binds the views, wires the buttons and ads, and ends
     * by starting the init chain.
     */
    private void initShow() {
        Tools.debugLogger.addLog("show","initShow:");

        setContentView(R.layout.wakeupshow);

        mainFrame = this.findViewById(R.id.mainFrame);
        mainLayout = findViewById(R.id.mainLayout);
        viewPager = (ViewPagerCustomDuration) this.findViewById(R.id.viewPager);
        periodButton = (Button) findViewById(R.id.periodButton);
        activityImage = (ImageView) findViewById(R.id.activityImage);
        compactImage = (ImageView) findViewById(R.id.compactImage);
        downloadImage = (ImageView) findViewById(R.id.download);
        settingsImage = (ImageView) findViewById(R.id.settingsImage);
        dotsLayout = (LinearLayout) findViewById(R.id.dotsLayout);
        titleText = (TextView)findViewById(R.id.titleText);
        errorText = (TextView)findViewById(R.id.errorText);
        taskBar = (LinearLayout) findViewById(R.id.taskBar);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scales the whole layout to the display so the fixed pixel sizes used below fit any
        // screen.
        Tools.scaleViewAndChildren(mainFrame,  Tools.scaleFraction(metrics));

        // The settings icon and its spacer exist only when in-app purchase info was passed in,
        // because the settings screen needs it.
        Tools.setExistence(settingsImage, wakeupShowData.inAppInfo!=null);
        Tools.setExistence(downloadImage, Tools.isSeperateApp() && false);
        Tools.setExistence(findViewById(R.id.settingsImageSpace), wakeupShowData.inAppInfo!=null);
        Tools.setExistence(findViewById(R.id.downloadSpace), Tools.isSeperateApp());

        dotsLayout.removeAllViews();

        mainLayout.setAlpha(wakeupShowData.brightness);

        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showDownloadFullAppDialog(context, Tools.getNeedMoreFeaturesDownloadFullAppSummary(context));
            }
        });

        settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opening settings waits behind the interstitial step; the result comes back under
                // SHOW_SETTINGS.
                showAdIfNeeded(new ListenerEvent() {
                    @Override
                    public void onEvent() {
                        BaseSettingsFragment.openSubSettings(activity, getBaseSettingsData(), SHOW_SETTINGS, AppSettingsActivity.class);
                    }
                });
            }
        });

        // Compact, period and activity buttons act on whichever page is current, so every page in
        // fragmentPages must be a WakeupShowBasePage.
        compactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WakeupShowBasePage)fragmentPages.get(viewPager.getCurrentItem())).onCompactButtonClicked();
            }
        });

        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WakeupShowBasePage)fragmentPages.get(viewPager.getCurrentItem())).onPeriodButtonClicked(periodButton);
            }
        });

        activityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WakeupShowBasePage)fragmentPages.get(viewPager.getCurrentItem())).onActivityButtonClicked();
            }
        });

        // The banner container is given a minimum height so the layout keeps room for the banner
        // before an ad arrives.
        if (hasAds()) {
            adManager.initializeAds(this, settings);

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.addView(adManager.getBannerAdView(context, getWindowManager()));

            adContainerView.setMinimumHeight(150);  // layout frame before adContainerView

            if (Tools.isSeperateApp()) {
                interstialAdsActivated = true;
                adManager.getInterstialAdWithUnit();
            }
        }

        // Started last, because the chain ends in runShow, which needs the views bound above.
        initWakeupShowImplementer();
    }

    /**
     * Settings screens opened from the show get the app settings and in-app info only; alarm
     * management and fullscreen settings stay null.
     */
    private BaseSettingsData getBaseSettingsData() {
        BaseSettingsData baseSettingsData = new BaseSettingsData();
        baseSettingsData.mAlarmManagement = null;
        baseSettingsData.mAppSettings = appSettings;
        baseSettingsData.mFullscreenSettings = null;
        baseSettingsData.mInAppInfo = wakeupShowData.inAppInfo;

        return baseSettingsData;
    }

    /**
     * Ads apply when the no-ads product is not unlocked, the first installed version is at least
     * 485 or this is the separate app, and screenshot mode is off.
     */
    private boolean hasAds() {
        return !appSettings.isUnlocked(appSettings.PRODUCT_NOADS.productId, settings)
                && (Tools.getInitialVersion(settings)>= 485 || Tools.isSeperateApp())
                && !Tools.SCREENSHOT;
    }

    private void updatePeriodButton() {

        // Maps forecastResolution 0 to 6h, 1 to days, 2 to 3h and 3 to 1h; any other value keeps a
        // blank label. For example, 2 gives a space, the 3h string and another space.
        String period = " ";
        if (wakeupShowData.forecastResolution ==1)
            period = context.getString(R.string.days);
        else if (wakeupShowData.forecastResolution ==0)
            period = context.getString(R.string._6h);
        else if (wakeupShowData.forecastResolution ==2)
            period = context.getString(R.string._3h);
        else if (wakeupShowData.forecastResolution ==3)
            period = context.getString(R.string._1h);

        period = " "+period+" ";
        periodButton.setText(period);
    }

    private void initWakeupShowImplementer() {
        // The flag is set before the call because a provider may report onInitFinished right away,
        // from inside init.
        waitingForInit = true;
        wakeupShow.get(mShowIndex).init(settings, this, this, this, appSettings, this, wakeupShowData);
    }

    private void reInitWakeupShowImplementer() {
        waitingForInit = true;
        wakeupShow.get(mShowIndex).reInit(true);
    }

    @Override
    public void onInitFinished() {
        Tools.debugLogger.addLog("show","onInitFinished Implementer:");
        // Pre-increment moves to the next provider. With three providers, reports after indices 0
        // and 1 continue the chain (1 and 2 are below 3), and the report after index 2 makes the
        // index 3, which ends it and starts the show at sub-counter 0.
        boolean needMoreInit = (++mShowIndex < wakeupShow.size());

        if (needMoreInit) {
            if (!reInit)
                initWakeupShowImplementer();
            else
                reInitWakeupShowImplementer();
        }
        else {
            waitingForInit = false;
            reInit = false;
            mShowIndex = 0;
            runShow(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        adManager.interstitialOnStart();

        if (Tools.isSeperateApp()) {
            // In the separate app, handling an incoming dynamic link may change settings, so pages
            // are rebuilt afterwards.
            Tools.handleDynamicLinks(context, this, appSettings, new ListenerEvent() {
                @Override
                public void onEvent() {
                    reloadPages();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        Tools.debugLogger.addLog("show", "onStop");
        adManager.interstitialOnStop() ;
        super.onStop();
    }

    /**
     * Maps a global pager position to a provider and its local index by subtracting the page
     * counts of the providers before it. With counts 1, 3 and 2, position 2 skips the first
     * provider (firstPosition becomes 1) and gives the second provider's page 1; a position past
     * the total returns null.
     */
    public Fragment getItemImpl(int position) {
        Tools.debugLogger.addLog("show","getItemImpl :"+position);
        int firstPosition = 0;
        Fragment res = null;
        for (int i=0; i<wakeupShow.size();++i) {
            if (position < firstPosition + wakeupShow.get(i).getCount()) {
                res = wakeupShow.get(i).getItem(position-firstPosition);
                break;
            }
            firstPosition+=wakeupShow.get(i).getCount();
        }
        return res;
    }

    boolean isWeatherLocked = true;

    public int mDuration;

    public void runShow( int subAnimatorCounter) {
        Tools.debugLogger.addLog("show","runShow:");

        mSubAnimatorCounter = subAnimatorCounter;

        // The slide duration setting is in seconds and is converted to milliseconds, with at least
        // 1 ms, so a setting of 0 gives 1.
        mDuration = Math.max(appSettings.weatherSettingsHandler.weatherSlideDuration*1000, 1);

        updatePeriodButton();

        // Builds a summary of the page counts, such as "count 1 3 2", and logs it only when it
        // differs from the last one logged.
        String counts = "count";
        int count = 0;
        for (int i=0; i<wakeupShow.size(); ++i) {
            int subcount = wakeupShow.get(i).getCount();
            counts+=" "+subcount;
            count+=subcount;
        }

        if (!counts.equals(debugCount)) {
            Tools.debugLogger.addLog("show",counts);
            debugCount = counts;
        }

        dotsLayout.removeAllViews();
        // Dots are shown only when there is more than one page.
        Tools.setExistence(dotsLayout, count > 1);

        this.fragmentPages = new ArrayList();
        for (int i=0;i<count;++i) {
            // Every page gets a dot at the same index; the tag carries that index so a tap stops
            // the auto-slide and jumps straight there without animation.
            this.fragmentPages.add(getItemImpl(i));
            ImageView dot = new ImageView(this.context);
            dot.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot));
            dotsLayout.addView(dot);
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            // Width 60 is set before scaling, so the scale applied below turns it into the right
            // size for the screen.
            params.width = 60;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dot.setLayoutParams(params);
            Tools.scaleViewAndChildren(dot, Tools.scaleFraction(metrics));
            dot.setTag(new Integer(i));
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTapped();
                    viewPager.setCurrentItem( (Integer)v.getTag(),false);
                }
            });
        }

        // The adapter only hands out the fragments already built in fragmentPages; with this
        // behaviour only the current fragment is resumed.
        PagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager(),FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            public Fragment getItem(int position) {
                return fragmentPages.get(position);
            }
            @Override
            public int getCount() {
                return fragmentPages.size();
            }};

        viewPager.setAdapter(adapter);

        viewPager.setScrollDuration(mDuration);
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTapped();
                return false;
            }
        });

        // runShow runs again after each reload, so old listeners are cleared first to avoid
        // stacking them.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                updateDotsIndicatorAndButtons(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Selects startItem without animation and sets the dots and buttons at once, because
        // onPageSelected may not fire for the initial page.
        viewPager.setCurrentItem( startItem,false);
        updateDotsIndicatorAndButtons(startItem);

        // Auto slide only when no countdown is selected
        if (((wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_NO || !wakeupShowData.showCountdowns)
                && wakeupShowData.autoSlide))
            handler.postDelayed(runnable, getMStartDelay());

        Tools.debugLogger.addLog("show","runShow end");
    }

    String debugCount = "";

    public void updateDotsIndicatorAndButtons(int position) {
        // Only the dot at position is shown selected; this depends on there being one dot per
        // page, in the same order.
        for (int i = 0; i< fragmentPages.size(); i++) {
            if ( i == position)
                ((ImageView) dotsLayout.getChildAt(i)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_s));
            else
                ((ImageView) dotsLayout.getChildAt(i)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot));
        }

        // The buttons follow the page the pager reports as current, and their icon comes from that
        // page.
        WakeupShowBasePage f = (WakeupShowBasePage) fragmentPages.get(viewPager.getCurrentItem());
        Tools.setVisibility(compactImage, f.hasCompactButton());
        Tools.setVisibility(periodButton, f.hasPeriodButton());
        Tools.setVisibility(activityImage, f.hasActivityButton());
        activityImage.setImageResource(f.getActivityImageId());
    }

    int getMStartDelay() {
        // The presentation time of the current page, given in seconds, converted to milliseconds.
        return ((WakeupShowBasePage)fragmentPages.get(viewPager.getCurrentItem())).getPresentationTime()*1000;
    }

    public final Runnable runnable =new Runnable(){
        public void run() {
            Tools.debugLogger.addLog("show","Runnable run:");
            try {
                Tools.debugLogger.addLog("show","viewPager.getCurrentItem(): "+viewPager.getCurrentItem()+" viewPager.getAdapter().getCount() "+ viewPager.getAdapter().getCount());
                // Moves one page forward with animation and schedules the next step after the
                // scroll plus the new page's presentation time. For example, a 2000 ms scroll and
                // a page showing for 5 s give 7000 ms. From the last page it ends the show with
                // -1.
                if ((viewPager.getCurrentItem()+1< viewPager.getAdapter().getCount())) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    handler.postDelayed(runnable, mDuration + getMStartDelay());
                } else {
                    onSubShowEnd(-1);
                }
            }
            catch (java.lang.NullPointerException e) {
                Tools.debugLogger.addException(e);
            }
        }
    };

    /**
     * Created while the activity is being built, so it posts to the main thread.
     */
    public Handler handler = new Handler();

    public void onSubShowPrepareEndMultiCall() {
        Tools.debugLogger.addLog("show","onSubShowPrepareEndMultiCall");

        //Could be called from object animator, runnable and from showEnd itself
        handler.removeCallbacks(runnable);
        // Safe to call more than once, and before initShow, when the pager does not exist yet.
        if (viewPager!= null) {
            viewPager.clearAnimation();
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
        }
    }

    /**
     * Sub-show 0 rebuilds the pages through reloadPages, a negative value returns the result and
     * finishes, and a positive value restarts runShow with that sub-counter. Any value other than
     * 0 also clears firstTime, which providers read through isFirstTime.
     */
    public void onSubShowEnd(int nextSubShow) {
        Tools.debugLogger.addLog("show","onSubShowEnd nextSubAnimation:"+nextSubShow);

        if (nextSubShow==0) {
            onSubShowPrepareEndMultiCall();
            reloadPages();
        }
        else {
            firstTime = false;

            onSubShowPrepareEndMultiCall();

            if (nextSubShow < 0) {
                saveReturnData();
                finish();
            } else
                runShow(nextSubShow);
        }
    }

    public void saveReturnData() {
        // The show data is returned as the result only when the calling activity has the package
        // name checked below, and only outside the separate app that has the show as main activity
        // and no clock.
        if ( (!Tools.seperateAppWithWakeupShowMainActivityAndNoClock() && getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.gallatra.workout") )
                || false) {

            Intent intent = getIntent();
            wakeupShowData.toIntent(intent);
            setResult(RESULT_OK, intent);
        }
    }


    @Override
    public void onBackPressed() {
        onSubShowPrepareEndMultiCall();  // we don't want to receive finished if this is already paused
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        saveReturnData();

        super.onBackPressed();
    }

    @Override
    public void onTapped() {
        Tools.debugLogger.addLog("show","onTapped:");

        // Any touch stops the auto-slide for the rest of this run, and manual page changes then
        // scroll quickly instead of at the slide duration.
        handler.removeCallbacks(runnable);

        viewPager.setScrollDuration(100);
    }

    @Override
    public boolean isFirstTime() {
        return firstTime;
    }

    boolean mHasFocus;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Tools.debugLogger.addLog("show","onWindowFocusChanged: hasFocus:"+hasFocus+" windowsFocusCame:"+windowsFocusCame);
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        Tools.debugLogger.addLog("show","onWindowFocusChanged: 2");


        // Ignored during an init chain, and when onCreate found no pages and is finishing.
        if (waitingForInit || wakeupShow.isEmpty())
            return;

        // Outside a chain mShowIndex is 0, so the first provider receives the focus change.
        wakeupShow.get(mShowIndex).onWindowFocusChanged(hasFocus);
        Tools.debugLogger.addLog("show","onWindowFocusChanged: 3");

        if (hasFocus) {
            // The first focus gain builds the show; later gains only check whether any provider
            // asks for a rebuild.
            if (!windowsFocusCame) {
                Tools.debugLogger.addLog("show","onWindowFocusChanged: 4");
                windowsFocusCame = true;
                initShow();
            }
            else
                checkNeedsReload();
        }

        Tools.debugLogger.addLog("show","onWindowFocusChanged: 5");

        // On every focus gain the ad manager checks whether a new interstitial is needed, and the
        // separate app may show its promotion.
        if (hasFocus) {
            adManager.checkNewAdNeeded(interstialAdsActivated);

            if (Tools.isSeperateApp())
                Tools.appPromotion(context, activity, settings, appSettings, null);
        }
        Tools.debugLogger.addLog("show","onWindowFocusChanged: end");
    }

    public void checkNeedsReload() {
        // Scans every provider, and one request is enough to rebuild the whole show, since pages
        // are numbered across all providers.
        boolean needsReload = false;
        for (int i=0;i< wakeupShow.size();++i)
            if (wakeupShow.get(i).needsReInit())
                needsReload = true;

        if (needsReload)
            reloadPages();
    }

    /**
     * Without weather data, the buttons that act on weather pages are hidden.
     */
    @Override
    public void weatherFailed() {
        Tools.setVisibility(periodButton, false);
        Tools.setVisibility(activityImage, false);
    }

    @Override
    public void setTitleText(String t) {
        titleText.setText(t);
        // The title and the task bar take the same place: a non-empty title hides the task bar,
        // while null or empty text shows the task bar.
        boolean have = t != null && !t.isEmpty();
        Tools.setExistence(titleText, have);
        Tools.setExistence(taskBar, !have);
    }

    @Override
    public void setErrorText(String t) {
        errorText.setText(t);
        Tools.setExistence(errorText, t != null && !t.isEmpty());
    }

    @Override
    public void showAdIfNeeded(ListenerEvent onClosed) {
        // Callers put the opening of the next screen inside onClosed, so it comes after the
        // interstitial step.
        adManager.showAdIfNeeded(interstialAdsActivated, onClosed);
    }

    @Override
    public void addCountdown() {
        // Opening a countdown screen stops the auto-slide as a touch does, so the show does not
        // end while that screen is open.
        onTapped();
        showAdIfNeeded(new ListenerEvent() {
            @Override
            public void onEvent() {
                final BaseCountdownData activityRequest = new BaseCountdownData();
                // An empty, unnamed countdown is handed to the chooser as the template; the result
                // is handled under CHOOSE_COUNTDOWN_SETTINGS in onActivityResult.
                activityRequest.countdownSettings = new CountdownSettings("");
                CountdownBaseFragment.openCountdownSubSettings(activity, getBaseSettingsData(), activityRequest, CountdownEasyActivity.CHOOSE_COUNTDOWN_SETTINGS, CountdownChooseActivity.class);
            }
        });
    }

    @Override
    public void changeCountdown(final int position) {
        onTapped();
        showAdIfNeeded( new ListenerEvent() {
            @Override
            public void onEvent() {
                final BaseCountdownData activityRequest = new BaseCountdownData();
                activityRequest.countdownSettings = appSettings.countdownListHandler.countdownList.get(position);
                // The postfix names the preference keys of that entry, such as
                // "countdownListIndex3" for position 3; onActivityResult uses it and the position
                // to reread the edited countdown.
                activityRequest.countdownPostFix = "countdownListIndex"+ String.valueOf(position);
                activityRequest.position = position;
                CountdownBaseFragment.openCountdownSubSettings(activity, getBaseSettingsData(), activityRequest, 1, CountdownEasyActivity.class);
            }});
    }

    @Override
    public void onPause() {
        // The banner's pause, resume and destroy calls follow the activity lifecycle.
        adManager.bannerOnPause();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        adManager.bannerOnResume();
    }

    @Override
    public void onDestroy() {
        adManager.bannerOnDestroy();
        super.onDestroy();
    }

}
