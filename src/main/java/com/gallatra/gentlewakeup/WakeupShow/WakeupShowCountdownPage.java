/*
 * Fragment page that shows countdowns from WakeupShowData and keeps their images current. It shows
 * all of them in compact view, otherwise one or three per page chosen by page position.
 * onCreateView inflates one view per shown countdown, tags it with its list index, then calls
 * updateCountersRun. That method redraws each countdown through Tools.setCountDownUI and reposts
 * itself for the earliest next trigger time reported. In the select modes a tap returns the chosen
 * index to the calling activity; otherwise it switches the shown countdown.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.Tools.CountDownUIHandler;
import com.gallatra.gentlewakeup.Tools.FlowLayout;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.Calendar;

public class WakeupShowCountdownPage extends WakeupShowBasePage {

    TextView titleText;
    View timeOfDayMainFrame;
    FlowLayout countdownListLayout;
    /**
     * Earliest next trigger time reported during one update pass, or -1 when none was reported.
     */
    long minNextTriggerTime;


    /**
     * Compared with wakeupShowData.requestCode to decide whether the compact toggle is saved to
     * the app settings.
     */
    final int SINGLE_SHOW = 4;



    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.wakeupshow_countdown_viewpager, container, false);

        // Without init there is no activity or data to build from, so the bare layout is returned.
        if (mActivity == null) {
            return rootView;
        }

        titleText = (TextView) rootView.findViewById(R.id.titleText);
        timeOfDayMainFrame = rootView.findViewById(R.id.timeOfDayMainFrame);
        countdownListLayout = (FlowLayout)rootView.findViewById(R.id.countdownListLayout);



        Tools.scaleViewAndChildren(timeOfDayMainFrame, Tools.scaleFraction(metrics));

        // The empty-list checks below run afterwards and replace this title when there is nothing
        // to select.
        if (selectMode()) {
            titleText.setText(R.string.select_your_countdown);
        }

        // An empty show list gets a different message when the app settings do define countdowns
        // than when there are none at all.
        if (wakeupShowData.countdownListHandler.countdownList.size() == 0) {
            if (mAppSettings.countdownListHandler.countdownList.size() > 0) {
                titleText.setText(R.string.no_counters_memorial_day);
            } else {
                titleText.setText(R.string.no_counters_defined);
            }
        } else {

            final int numCounters = getNumCounters();
            for (int i = 0; i < numCounters; ++i) {
                final int pos = getPos(i);

                final View oneCountdownView = inflater.inflate(
                        R.layout.image_countdown, rootView, false);
                oneCountdownView.setPadding(50, 0, 50, 50);
                Tools.scaleViewAndChildren(oneCountdownView, Tools.scaleFraction(metrics));
                // The tag holds the countdown's list index, which the click handler reads back. On
                // page 1 in triple mode the three views get 3, 4 and 5.
                oneCountdownView.setTag(pos);
                countdownListLayout.addView(oneCountdownView);

                oneCountdownView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectMode()) {
                            Intent data = new Intent();
                            data.putExtra("selectAnswer", (int) v.getTag());
                            // The caller reads the chosen index from "selectAnswer".
                            mActivity.setResult(Activity.RESULT_OK, data);
                            mActivity.finish();
                        } else {
                            // change the countdown shown on this page
                            if (wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_NO) {
                                mWakeupShowCallback.changeCountdown((int)v.getTag());
                            }
                        }

                    }
                });

            }

            // First draw, which also schedules the next refresh.
            updateCountersRun();
        }


        return rootView;

    }
    private boolean selectMode() {
        return wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_SINGLE
                || wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_TRIPLE;
    }
    /**
     * Compact view shows the whole list. Triple select shows up to three per page; for example, 7
     * countdowns on page 2 give min(3, 7-6) = 1. Every other case shows one.
     */
    private int getNumCounters() {
        if (wakeupShowData.countdownCompactView) {
            return wakeupShowData.countdownListHandler.countdownList.size();
        } else {
            return wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_TRIPLE ? Math.min(3,wakeupShowData.countdownListHandler.countdownList.size()-position*3) : 1;
        }
    }
    /**
     * Maps a view slot to a list index. Compact view uses i itself, and triple select uses
     * position*3+i (page 2, slot 0 gives 6). Otherwise it returns the page position.
     */
    private int getPos(int i) {
        if (wakeupShowData.countdownCompactView) {
            return i;
        } else {
            int pos = position;
            if (wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_TRIPLE) {
                pos = position*3+i;
            }
            return pos;
        }
    }


    @Override
    public int getPresentationTime() {
        return wakeupShowData.countdownsPresentDuration;
    }

    @Override
    public void onCompactButtonClicked() {
        super.onCompactButtonClicked();
        Tools.debugLogger.addLog("Countdown","compactButton clicked");
        mWakeupShowCallback.onSubShowPrepareEndMultiCall();
        // Toggled after the prepare call and before onSubShowEnd(0) reports the end to the
        // callback.
        wakeupShowData.countdownCompactView = !wakeupShowData.countdownCompactView;
        // The new choice is written to the app settings and saved only for a single show.
        if (wakeupShowData.requestCode == SINGLE_SHOW) {
            mAppSettings.countdownListHandler.countdownCompactView = wakeupShowData.countdownCompactView;
            Tools.saveAppSettings(mContext, mAppSettings);
        }
        mWakeupShowCallback.onSubShowEnd(0);

    }

    @Override
    public boolean hasCompactButton() {
        // The compact and activity buttons are both hidden while a countdown is being selected.
        return wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_NO;
    }

    @Override
    public boolean hasActivityButton() {
        return wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_NO;
    }

    @Override
    public void onActivityButtonClicked() {
        super.onActivityButtonClicked();
        mWakeupShowCallback.addCountdown();
    }

    @Override
    public int getActivityImageId() {
        return R.drawable.plus;
    }


    @Override
    public void onDestroyView() {
        // Cancels the refresh posted by updateCountersRun so it does not run against views that
        // are gone.
        if (countdownListLayout != null)
            countdownListLayout.removeCallbacks(updateCounters);
        super.onDestroyView();
    }

    /**
     * Re-runs the update, which posts this runnable again. Refreshes continue until the view is
     * destroyed or no trigger time is reported.
     */
    Runnable updateCounters = new Runnable() {
        @Override
        public void run() {
            updateCountersRun();
        }
    };

    void updateCountersRun() {
        Calendar calendar = Calendar.getInstance();

        // Reset on each pass so a time from an earlier pass never shortens this pass's delay.
        minNextTriggerTime = -1;
        int numCounters = getNumCounters();
        for (int i = 0; i < numCounters; ++i) {
            final int pos = getPos(i);
            // Copied for the callback. The child at this index was added in the same loop order in
            // onCreateView.
            final int index = i;

            final CountdownSettings settings = wakeupShowData.countdownListHandler.countdownList.get(pos);
            Tools.setCountDownUI(mContext, calendar, settings, 0, true,
                    wakeupShowData.selectCountdown, new CountDownUIHandler() {
                        @Override
                        public void setBitmap(int picId, Bitmap bitmap) {
                            View oneCountdownView = countdownListLayout.getChildAt(index);
                            // Null when the layout has fewer children than counters, and then the
                            // bitmap is dropped.
                            if (oneCountdownView != null) {
                                ((ImageView) oneCountdownView.findViewById(picId)).setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void setNextTriggerTime(long nextTriggerTime) {
                            // Keeps the earliest time: reports of now+5000 and now+2000 ms leave
                            // now+2000.
                            if ((minNextTriggerTime == -1) || (nextTriggerTime < minNextTriggerTime)) {
                                minNextTriggerTime = nextTriggerTime;
                            }
                        }
                    });
        }

        // Only normal and preview modes refresh; the select modes draw once. The delay is measured
        // from the same calendar instant passed to setCountDownUI, so a trigger 60000 ms later
        // posts the refresh 60000 ms out.
        if ((wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_NO
                || wakeupShowData.selectCountdown == Tools.SELECT_COUNTDOWN_PREVIEW) && minNextTriggerTime != -1) {
            Log.d("", "nextUpdate: " + String.valueOf(minNextTriggerTime - calendar.getTimeInMillis()));
            countdownListLayout.postDelayed(updateCounters, minNextTriggerTime - calendar.getTimeInMillis());
        }
    }

}
