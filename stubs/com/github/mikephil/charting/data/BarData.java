// Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting, not served by any registry here).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The series of a bar chart; series at the same x are drawn over each other, in order. */
public class BarData {
    private final List<BarDataSet> dataSets;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The highest bar of all series, 0 when there is none. */
    public float getYMax() {
        float max = 0;
        for (BarDataSet set : dataSets)
            for (BarEntry e : set.getValues())
                max = Math.max(max, e.getY());
        return max;
    }
}
