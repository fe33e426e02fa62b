// Stand-in for MPAndroidChart's AxisBase: the settings LineChart reads when it draws an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int labelCount = 6;
    private boolean forceLabels;
    private IAxisValueFormatter valueFormatter = new ValueFormatter() { };
    private final List<LimitLine> limitLines = new ArrayList<>();
    private Float axisMaximum, axisMinimum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels are spread evenly from the axis minimum to its maximum. */
    public void setLabelCount(int count, boolean force) {
        // Only the lower bound of 2 is kept; MPAndroidChart also caps the count at 25.
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    /** The live list: changes to it show at the next draw. */
    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void resetAxisMaximum() {
        axisMaximum = null;
    }

    public void resetAxisMinimum() {
        axisMinimum = null;
    }

    /** The fixed maximum, or null while the chart scales this end itself. */
    public Float getAxisMaximum() {
        // MPAndroidChart's getter instead returns the current maximum as a plain float, computed
        // when not fixed.
        return axisMaximum;
    }

    public Float getAxisMinimum() {
        return axisMinimum;
    }
}
