// Stand-in for MPAndroidChart's ValueFormatter: an axis formatter whose default label has at most one decimal.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter implements IAxisValueFormatter {
    private final DecimalFormat format = new DecimalFormat("0.#");

    public String getFormattedValue(float value) {
        // MPAndroidChart returns String.valueOf(value), so it gives "2.0" where this gives "2".
        return format.format(value);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
