// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting, not served by any registry here).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** A series of bars drawn in one colour. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public List<BarEntry> getValues() {
        return entries;
    }

    public String getLabel() {
        return label;
    }
}
