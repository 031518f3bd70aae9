/*
 * Builds the good-morning view from wakeupShowData and tells the show how long to keep it on
 * screen.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.text.DateFormat;
import java.util.Date;

/**
 * The good-morning page: the alarm's good-morning text (a default greeting when it is empty) and
 * today's date.
 */
public class WakeupShowGoodMorningPage extends WakeupShowBasePage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wakeupshow_goodmorning_viewpager, container, false);
        // Without the references from init, the inflated layout is returned unfilled, so
        // wakeupShowData and metrics are never read.
        if (mActivity == null)
            return rootView;

        // The date below uses the full date style of the default locale and is fixed when the view
        // is created.
        String text = wakeupShowData.goodMorningText;
        if (text == null || text.isEmpty())
            text = getString(R.string.good_morning_default);
        ((TextView) rootView.findViewById(R.id.goodMorningText)).setText(text);
        ((TextView) rootView.findViewById(R.id.goodMorningDate)).setText(
                DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
        // Scaling runs after the texts are set, with Tools.scaleFraction of the display metrics
        // captured in init.
        Tools.scaleViewAndChildren(rootView, Tools.scaleFraction(metrics));
        return rootView;
    }

    @Override
    public int getPresentationTime() {
        // In seconds, like every presentation time in WakeupShowData.
        return wakeupShowData.goodMorningPresentDuration;
    }
}
