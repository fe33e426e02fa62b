// Stand-in for MPAndroidChart's LineChart: a plain View that draws its LineData as polylines over a scrollable, zoomable x window.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Kept for its settings but never drawn; MPAndroidChart's LineChart shows a right y axis by
     * default.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * Null until set, so no description shows; MPAndroidChart starts with an enabled "Description
     * Label".
     */
    private Description description;
    private OnChartGestureListener gestureListener;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private boolean dragEnabled = true, scaleEnabled = true, scaleXEnabled = true, scaleYEnabled = true, pinchZoom;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private int maxVisibleValueCount = 100;
    private float visibleXRangeMaximum = Float.MAX_VALUE, visibleXRangeMinimum;
    /** Visible x span chosen by zooming; NaN shows as much as the range limits allow. */
    private float window = Float.NaN;
    private float lowestVisibleX = -Float.MAX_VALUE;
    private final RectF content = new RectF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private MotionEvent currentEvent;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // No entry is highlighted, unlike MPAndroidChart, which highlights the touched
                // value by default.
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only reported; MPAndroidChart also zooms in around the tap by default.
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags pan x only and stop on release; MPAndroidChart pans both axes when zoomed
                // and glides on after a fling.
                if (!dragEnabled || scaleGestures.isInProgress() || data == null || content.width() <= 0) return false;
                lastGesture = ChartGesture.DRAG;
                // A finger moving right (negative distance) shows older data: the content moves by +dX.
                lowestVisibleX += distanceX * visibleWindow() / content.width();
                invalidate();
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled || !scaleXEnabled || data == null || detector.getPreviousSpanX() <= 0) return false;
                float factor = detector.getCurrentSpanX() / detector.getPreviousSpanX();
                float old = visibleWindow();
                window = old / factor;
                // Zooms about the window's middle; MPAndroidChart zooms about the pinch's focus
                // point.
                lowestVisibleX += (old - visibleWindow()) / 2f;
                lastGesture = ChartGesture.X_ZOOM;
                invalidate();
                if (gestureListener != null) gestureListener.onChartScale(currentEvent, factor, 1f);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, lastGesture);
        }
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public LineData getLineData() {
        return data;
    }

    /**
     * Only redraws, as ranges are recomputed at each draw; MPAndroidChart's version recalculates
     * axes and legend but does not redraw.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Empties the data's sets; the chart keeps its LineData. */
    public void clearValues() {
        if (data != null) data.clearValues();
        invalidate();
    }

    /** Drops the data: getData() is null afterwards. */
    public void clear() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    // Stored only: the stand-in zooms the x axis alone.
    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /**
     * Stored only: pinching scales x alone, where MPAndroidChart's pinch zoom scales both axes.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
        invalidate();
    }

    /** Values are written next to the points only while fewer than this many are visible. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        visibleXRangeMinimum = range;
        invalidate();
    }

    /** Puts x at the left edge of the view, as far as the data reaches. */
    public void moveViewToX(float x) {
        lowestVisibleX = x;
        invalidate();
    }

    public float getHighestVisibleX() {
        if (data == null) return 0f;
        return Math.min(data.getXMax(), lowestVisible() + visibleWindow());
    }

    /** The visible x span: the zoom choice kept within the range limits and the data's span. */
    private float visibleWindow() {
        float span = data == null ? 0f : data.getXMax() - data.getXMin();
        float max = Math.min(visibleXRangeMaximum, span);
        float w = Float.isNaN(window) ? max : Math.min(window, max);
        w = Math.max(w, Math.min(visibleXRangeMinimum, span));
        if (!Float.isNaN(window)) window = w;
        return w;
    }

    private float lowestVisible() {
        float min = data.getXMin();
        lowestVisibleX = Math.max(min, Math.min(lowestVisibleX, data.getXMax() - visibleWindow()));
        return lowestVisibleX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textHeight = textPaint.getTextSize();
        float pad = 8 * density;
        content.set(getPaddingLeft() + pad, getPaddingTop() + pad, getWidth() - getPaddingRight() - pad,
                getHeight() - getPaddingBottom() - pad);
        if (data == null || data.getEntryCount() == 0 || content.width() <= 0 || content.height() <= 0) return;
        // Y range: fixed ends where the axis has them, otherwise the data plus the head room on top.
        float yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum()
                : data.getYMax() + (data.getYMax() - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
            yMin -= 1f;
        }
        int count = axisLeft.getLabelCount();
        // Labels split the range evenly rather than at the rounded intervals MPAndroidChart picks
        // when not forced.
        float step = (yMax - yMin) / (count - 1);
        if (!axisLeft.isForceLabelsEnabled()) step = Math.max(step, axisLeft.getGranularity());
        boolean yLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        if (yLabels) {
            float widest = 0;
            for (int i = 0; i < count; i++) {
                widest = Math.max(widest, textPaint.measureText(axisLeft.getValueFormatter().getFormattedValue(yMin + i * step, axisLeft)));
            }
            content.left += widest + pad / 2;
        }
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        if (xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) content.bottom -= textHeight + pad / 2;
        else if (xLabels) content.top += textHeight + pad / 2;
        if (drawGridBackground) {
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(gridBackgroundColor);
            canvas.drawRect(content, linePaint);
        }
        float lowX = lowestVisible();
        float xSpan = Math.max(visibleWindow(), 1f);
        float ySpan = yMax - yMin;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        // Y axis labels and horizontal grid lines.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(axisLeft.getTextColor());
        for (int i = 0; i < count && axisLeft.isEnabled(); i++) {
            float value = yMin + i * step;
            if (value > yMax + step / 1000f) break;
            float y = content.bottom - (value - yMin) / ySpan * content.height();
            if (axisLeft.isDrawGridLinesEnabled()) {
                linePaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (yLabels) {
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value, axisLeft), content.left - pad / 2, y + textHeight / 3, textPaint);
            }
        }
        // X axis labels and vertical grid lines, spread over the visible window.
        textPaint.setColor(xAxis.getTextColor());
        int xCount = xAxis.getLabelCount();
        for (int i = 0; i < xCount && xAxis.isEnabled(); i++) {
            float value = lowX + i * xSpan / (xCount - 1);
            float x = content.left + (value - lowX) / xSpan * content.width();
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            if (!xLabels) continue;
            String label = xAxis.getValueFormatter().getFormattedValue(value, xAxis);
            float half = textPaint.measureText(label) / 2;
            if (xAxis.isAvoidFirstLastClippingEnabled()) x = Math.max(half, Math.min(getWidth() - half, x));
            textPaint.setTextAlign(Paint.Align.CENTER);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom + pad / 2 + textHeight : content.top - pad / 2;
            canvas.drawText(label, x, y, textPaint);
        }
        canvas.save();
        canvas.clipRect(content);
        int visibleValues = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                if (x >= lowX && x <= lowX + xSpan) visibleValues++;
            }
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = content.left + (e.getX() - lowX) / xSpan * content.width();
                float y = content.bottom - (e.getY() - yMin) / ySpan * content.height();
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                linePaint.setColor(set.getColor());
                // Circles take the line colour and have no hole; MPAndroidChart uses the set's
                // circle colours and a hole by default.
                if (set.isDrawCirclesEnabled()) {
                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, 4 * density, linePaint);
                }
                if (set.isDrawValuesEnabled() && visibleValues < maxVisibleValueCount) {
                    textPaint.setColor(set.getValueTextColor());
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // Formatted by the left axis's formatter, not the data set's value formatter
                    // as in MPAndroidChart.
                    canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(e.getY(), axisLeft), x, y - pad / 2, textPaint);
                }
            }
            linePaint.setColor(set.getColor());
            // Filled in the line colour at alpha 85; MPAndroidChart uses the set's own fill colour
            // and fill alpha.
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(content.left + (set.getXMax() - lowX) / xSpan * content.width(), content.bottom);
                fill.lineTo(content.left + (set.getXMin() - lowX) / xSpan * content.width(), content.bottom);
                fill.close();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setAlpha(85);
                canvas.drawPath(fill, linePaint);
                linePaint.setAlpha(255);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            linePaint.setStrokeWidth(density);
        }
        canvas.restore();
        // Limit lines of the left axis, each with its label at the right end, above or below the line.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Only the left axis's limit lines are drawn; MPAndroidChart also draws those of the x and
        // right axes.
        for (LimitLine line : axisLeft.getLimitLines()) {
            if (line == null || line.getLimit() < yMin || line.getLimit() > yMax) continue;
            float y = content.bottom - (line.getLimit() - yMin) / ySpan * content.height();
            if (line.getLineWidth() > 0) {
                linePaint.setColor(line.getLineColor());
                linePaint.setStrokeWidth(line.getLineWidth() * density);
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            textPaint.setColor(line.getTextColor());
            // Any position but RIGHT_TOP falls below the line at the right; MPAndroidChart also
            // honours the left-side positions.
            float labelY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP ? y - pad / 2 : y + pad / 2 + textHeight;
            if (line.getLabel() != null) canvas.drawText(line.getLabel(), content.right - pad / 2, labelY, textPaint);
        }
        linePaint.setStrokeWidth(density);
        // Drawn inside the plot at its left, reading only the vertical alignment; MPAndroidChart
        // lays it out beside the plot by both alignments and orientation.
        if (legend.isEnabled()) {
            float size = textHeight * 0.8f;
            float x = content.left + pad;
            float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? content.top + pad + textHeight : content.bottom - pad;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(legend.getTextColor());
            linePaint.setStyle(Paint.Style.FILL);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                ILineDataSet set = data.getDataSetByIndex(s);
                linePaint.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.CIRCLE) canvas.drawCircle(x + size / 2, y - size / 2, size / 2, linePaint);
                else canvas.drawRect(x, y - size, x + size, y, linePaint);
                x += size + pad / 2;
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label) + pad;
            }
        }
        if (description != null && description.getText() != null && !description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(description.getText(), content.right - pad / 2, content.bottom - pad / 2, textPaint);
        }
    }
}
