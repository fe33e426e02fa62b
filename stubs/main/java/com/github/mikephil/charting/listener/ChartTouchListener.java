// Stand-in for MPAndroidChart's ChartTouchListener: only its ChartGesture kinds, which LineChart reports.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, X_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
