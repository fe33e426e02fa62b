/*
 * Shows a live line chart of temperature data for the device that MainActivity currently has
 * selected, and keeps it fresh with a runnable that re-posts itself on the chart every 100 ms.
 * onCreateView sets up the chart once, attaches the model's graph data and starts that loop. Each
 * tick rescales the Y axis, bounds the visible X window and reapplies the probe limit lines from
 * the model. The chartScrolled and xMinRange fields are shared by the loop and the gesture
 * listener: zooming or dragging back stops the view following the newest entry, and panning to
 * within 5 X units of the end resumes it.
 */
package com.draverio.iCelsius2.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.EntryTime;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphFragment extends Fragment {
    private LineChart graphView;
    /**
     * Smallest visible X span, applied on each tick; a pinch zoom sets it to 20, while finishing
     * set-up or panning back to the end sets it to 300.
     */
    private int xMinRange = 20;

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        setSharedElementReturnTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        // The cast is kept because both this method and addLimitLines, on every tick, ask the
        // activity for the current device model.
        activity = (MainActivity) getActivity();

        graphView = view.findViewById(R.id.graph_lineChart);
        initializeGraph();

        // The device is looked up by the activity's current MAC address and connection type; if
        // there is none, the chart keeps no data and both tick methods return early.
        ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
        if(model != null) {
            setGraphLineData(model);
        }

        // Posting to the chart queues the first tick on the view's thread; each tick then
        // schedules the next one itself.
        graphView.post(updateGraphRunnable);

        return view;
    }
    /**
     * True while the user has moved away from the newest data, so invalidateGraph leaves the
     * viewport alone instead of jumping to the end.
     */
    private boolean chartScrolled = false;

    private final Runnable updateGraphRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateGraph();
            addLimitLines();
            // Re-posting with a 100 ms delay gives about ten refreshes a second for as long as the
            // posts keep running.
            graphView.postDelayed(this, 100);
        }
    };

    /**
     * Works out the Y bounds, tells the chart its data changed, and caps the visible window at
     * between xMinRange and 500 X units; in follow mode it also moves to the end.
     */
    private void invalidateGraph() {
        if(graphView.getData() == null) return;
        updateYAxisLabels(graphView.getLineData());
        graphView.setMaxVisibleValueCount(1);
        graphView.notifyDataSetChanged();

        // Limits the visible range so not all data is plotted at once
        graphView.setVisibleXRangeMaximum(500f);
        graphView.setVisibleXRangeMinimum(xMinRange);

        if(!chartScrolled) {
            // Moves view to the latest value
            graphView.notifyDataSetChanged();
            // The view moves only when there are more than 501 entries, once the data can no
            // longer fit in the 500-unit window; smaller sets stay where they are.
            if(graphView.getData().getEntryCount() > 501){
                graphView.moveViewToX(graphView.getData().getEntryCount());
            }
        }
    }

    /**
     * Puts the model's probe lines on the left axis, probe 1 in slot 0 and probe 2 in slot 1 for
     * dual devices, replacing each slot by index so repeated ticks don't pile up copies.
     */
    private void addLimitLines(){
        if(graphView.getData() == null) return;
        ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
        if(model == null) return;

        LimitLine probe1 = model.getProbeLine1();
        // With no line for probe 1 nothing is applied, and any lines already on the axis stay as
        // they are.
        if(probe1 == null) return;

        if(graphView.getAxisLeft().getLimitLines().size() > 0) {
            graphView.getAxisLeft().getLimitLines().set(0, probe1);
        } else {
            graphView.getAxisLeft().getLimitLines().add(probe1);
        }

        if(model.isDual()) {
            LimitLine probe2 = model.getProbeLine2();
            // A missing probe 2 line leaves slot 0 updated and anything in slot 1 unchanged.
            if(probe2 == null) return;

            if(graphView.getAxisLeft().getLimitLines().size() > 1) {
                graphView.getAxisLeft().getLimitLines().set(1, probe2);
            } else {
                graphView.getAxisLeft().addLimitLine(probe2);
            }
        }
    }

    /**
     * Forces the Y axis to span at least 5 units, centred on the data. For example, min 20 and max
     * 22 give vdiff 2 and offset 1.5, so the axis runs from 18.5 to 23.5; a span of 5 or more goes
     * back to automatic bounds.
     */
    private void updateYAxisLabels(LineData lineData) {
        float vdiff = lineData.getYMax() - lineData.getYMin();
        YAxis leftAxis = graphView.getAxisLeft();
        if (vdiff < 5) {
            float offset = (5 - (lineData.getYMax() - lineData.getYMin())) / 2f;
            float yMax = lineData.getYMax() + offset;
            float yMin = lineData.getYMin() - offset;

            leftAxis.setAxisMaximum(yMax);
            leftAxis.setAxisMinimum(yMin);
        } else {
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
        }
    }
    /**
     * Empties up to two data sets and the limit lines, then gives the chart a new empty LineData
     * and clears it.
     */
    private void clearGraph() {
        if (graphView.getData() != null) {
            if(graphView.getData().getDataSetCount() > 0) {
                graphView.getData().getDataSetByIndex(0).clear();
                if(graphView.getData().getDataSetCount() > 1) {
                    graphView.getData().getDataSetByIndex(1).clear();
                }
            }
            graphView.getAxisLeft().getLimitLines().clear();
            graphView.getData().clearValues();
            graphView.setData(new LineData());
            graphView.clearValues();
            graphView.clear();
        }
    }

    private void setGraphLineData(ICelsiusModel model) {
        // add the datas
        graphView.setData(model.getGraphData());
    }

    /**
     * One-time set-up of touch handling, legend and axes. Zooming works on X only, and the method
     * ends by turning follow mode on with a 300-unit minimum window.
     */
    private void initializeGraph() {
        // Enable touch
        graphView.setDragEnabled(true);
        graphView.setScaleEnabled(true);
        graphView.setScaleXEnabled(true);
        graphView.setScaleYEnabled(false);

        graphView.setDrawGridBackground(true);
        graphView.setPinchZoom(true);

        // This later call wins, so no grid background is drawn.
        graphView.setDrawGridBackground(false);

        graphView.setOnChartGestureListener(new OnChartGestureListener() {
            // False only while a gesture is in progress; onChartTranslate treats a drag as leaving
            // follow mode only during that time.
            private boolean scrollEnded = true;

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                scrollEnded = false;
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                scrollEnded = true;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // Zooming drops the minimum window to 20, so the user can zoom in closer than the
                // 300 used while following.
                xMinRange = 20;
                // Stops following the latest value once the user zooms
                if (!chartScrolled) {
                    chartScrolled = true;
                }
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                try {
                    // The view counts as scrolled back when its right edge is more than 5 units
                    // short of the newest X; for example, X max 800 with highest visible 790
                    // qualifies, but only a positive dX during an active gesture turns follow mode
                    // off.
                    if (graphView.getHighestVisibleX() < graphView.getLineData().getXMax() - 5) {
                        if (dX > 0 && !scrollEnded) {
                            chartScrolled = true;
                        }
                    } else {
                        // Near the end: follow the latest value again
                        chartScrolled = false;
                        LineData data = graphView.getLineData();
                        // Back at the end: follow mode is on again, the 300-unit minimum is
                        // restored and the view jumps to the entry count.
                        xMinRange = 300;
                        if (data != null) {
                            graphView.moveViewToX(data.getEntryCount());
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from the chart lookups is printed and goes no further, so the
                    // gesture callback returns normally.
                    ex.printStackTrace();
                }
            }
        });


        // LineChart Legend
        graphView.getLegend().setEnabled(true);
        graphView.getLegend().setDrawInside(true);
        graphView.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        graphView.getLegend().setForm(Legend.LegendForm.CIRCLE);
        graphView.getLegend().setTextColor(Color.BLACK);
        // LineChart Description
        Description desc = new Description();
        desc.setText("");
        graphView.setDescription(desc);

        //X Axis
        XAxis xAxis = graphView.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The label value is cut down to an entry index, and the time is read from that
                // entry's data object as an EntryTime. Set 0 is tried first, then set 1 if the
                // index is past the end of set 0. If neither has the index, or the lookup throws,
                // the default EntryTime("C") is formatted instead.
                int index = (int) value;
                EntryTime entryTime = new EntryTime("C");
                try {
                    if (graphView.getData() != null && graphView.getData().getDataSetCount() > 0) {
                        // Falls back to the second data set when the index is beyond the first one
                        if(graphView.getData().getDataSetByIndex(0).getEntryCount() > index){
                            entryTime = (EntryTime) graphView.getData().getDataSetByIndex(0).getEntryForIndex((int) value).getData();
                        } else if (graphView.getData().getDataSetCount() > 1){
                            // If DataSet.size > 1
                            if((graphView.getData().getDataSetByIndex(1).getEntryCount() > index)){
                                entryTime = (EntryTime) graphView.getData().getDataSetByIndex(1).getEntryForIndex((int) value).getData();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return dateFormat.format(new Date(entryTime.getTime()));
            }
        });
        xAxis.setLabelCount(3);

        YAxis leftAxis = graphView.getAxisLeft();
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Rounds to one decimal before the default formatting, so 21.46 becomes 21.5.
                return super.getFormattedValue((float) (Math.round(value * 10.0) / 10.0));
            }
        });
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularity(1f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setDrawLabels(true);
        // Forces exactly six evenly spaced labels across whatever range updateYAxisLabels sets.
        leftAxis.setLabelCount(6, true);
        leftAxis.setSpaceTop(20);
        YAxis rightAxis = graphView.getAxisRight();
        rightAxis.setEnabled(false);
        chartScrolled = false;
        xMinRange = 300;
    }
}
