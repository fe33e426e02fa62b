// Stand-in for MPAndroidChart's Legend: one marker and label per data set, drawn inside the chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    public enum LegendVerticalAlignment { TOP, BOTTOM }

    public enum LegendForm { SQUARE, CIRCLE }

    private boolean enabled = true;
    private boolean drawInside;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendForm form = LegendForm.SQUARE;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Stored only: the stand-in always draws the legend inside the chart area.
    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
