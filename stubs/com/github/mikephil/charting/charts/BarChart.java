// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting, not served by any registry here):
// a view that draws the bars of its BarData, scaled to the highest bar or the axis maximum.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private BarData data;
    private float axisMaximum = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    /** Bars are scaled so that this value (or a higher bar) reaches the top. */
    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null)
            return;
        float max = Math.max(axisMaximum, data.getYMax());
        int count = 0;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getValues())
                count = Math.max(count, (int) e.getX() + 1);
        if (max <= 0 || count == 0)
            return;
        float slot = (float) getWidth() / count;
        float height = getHeight();
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                float left = e.getX() * slot + slot * 0.15f;
                canvas.drawRect(left, height - height * e.getY() / max, left + slot * 0.7f, height, paint);
            }
        }
    }
}
