// Stand-in for MPAndroidChart's YAxis: value axis with head room above the data and label granularity.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }

    private float spaceTop = 10f;
    private float granularity = 1f;
    private boolean granularityEnabled;

    /** Percent of the data range left empty above the highest value. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setGranularity(float granularity) {
        // Unlike MPAndroidChart, this does not enable granularity, and getGranularity gives 0
        // until it is enabled.
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /** Smallest step between unforced labels. */
    public float getGranularity() {
        return granularityEnabled ? granularity : 0f;
    }
}
