// Stand-in for MPAndroidChart's LimitLine: a labelled horizontal line at a fixed value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {
    /** Where the label sits: at the right end, above or below the line. */
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private final String label;
    private int lineColor = Color.rgb(237, 91, 91);
    private float lineWidth = 2f;
    private int textColor = Color.BLACK;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        // Stored unchanged here, while MPAndroidChart clamps the width to 0.2 to 12 and keeps it
        // in pixels, so getLineWidth differs.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }
}
