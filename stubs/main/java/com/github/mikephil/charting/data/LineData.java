// Stand-in for MPAndroidChart's LineData: the data sets of a LineChart, with totals and min/max over all sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    public LineData() {
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet set) {
        if (set != null) dataSets.add(set);
    }

    /** Adds the entry to the set at the given index; an index without a set is ignored. */
    public void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) set.addEntry(e);
    }

    /** Number of entries over all sets. */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }

    /** Removes every data set. */
    public void clearValues() {
        dataSets.clear();
    }

    /** Applies to the sets already added. */
    public void setDrawValues(boolean enabled) {
        for (ILineDataSet set : dataSets) set.setDrawValues(enabled);
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) if (set.getEntryCount() > 0) min = Math.min(min, set.getXMin());
        // With no entries this and the other three getters give 0, while MPAndroidChart's
        // ChartData leaves minima at Float.MAX_VALUE and maxima at -Float.MAX_VALUE.
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) if (set.getEntryCount() > 0) max = Math.max(max, set.getXMax());
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) if (set.getEntryCount() > 0) min = Math.min(min, set.getYMin());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) if (set.getEntryCount() > 0) max = Math.max(max, set.getYMax());
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
