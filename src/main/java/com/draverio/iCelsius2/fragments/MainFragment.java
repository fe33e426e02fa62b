/*
 * Shows live readings of the current device from the shared Constants.ALLDEVICES store: main and
 * second-channel values, battery, sleep time, alarm limits and a scrolling line chart.
 * Self-reposting Runnables on the view's message queue drive the work: updateUI every 500 ms,
 * updateGraph every 100 ms, updateBattery and updateDevices every 5 s, updateSleepTime and
 * updateGraphRecord every second, and updateAlarm every 2 s. Chart points live in the static
 * Constants.data, which initGraph attaches and addEntry appends to. Gesture handling and the pause
 * button set chartScrolled and xMinRange, and these decide whether the view follows the newest
 * point. Alarm checks open a popup and loop an asset sound, guarded by isAlarmPlaying. Snapshot
 * and share capture the window as a bitmap after a storage-permission check.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.AlarmDataModel;
import com.draverio.iCelsius2.datamodel.GraphRecord;
import com.draverio.iCelsius2.datamodel.RecordingDataModel;
import com.draverio.iCelsius2.datamodel.RecordingImageModel;
import com.draverio.iCelsius2.interfaces.ProbeListener;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.EntryTime;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.LoadSaveBitmap;
import com.draverio.iCelsius2.utils.bluetooth.BluetoothDeviceData;
import com.draverio.iCelsius2.utils.wifi.Device;
import com.draverio.iCelsius2.utils.wifi.NetworkConnection;
import com.draverio.icblue_library.ICBlue;
import com.draverio.icblue_library.ICBlueDevice;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rm.com.clocks.ClockImageView;

public class MainFragment extends Fragment implements View.OnClickListener, ProbeListener {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult compares against them
     * to decide whether a grant continues with a snapshot or with the share dialog.
     */
    private static final int SNAPSHOT_PERMISSION_CODE = 23435;
    private static final int SHARE_PERMISSION_CODE = 23436;
    /**
     * Root view inflated in onCreateView. Most periodic runnables post themselves on it, and
     * updateGraph and updateDevices post on graphView, so removeCallbacks must be called on the
     * same view that each runnable was posted to.
     */
    private View view;
    private TextView temperatureValue, temperatureDecimalValue, sensorStatusText, highTemperatureText;
    private TextView lowTemperatureText, graphPauseButton, tempUnitText, temperature2DecimalValue, sleepTimeText, highTemperatureSymbolText, lowTemperatureSymbolText;
    private LineChart graphView;
    private ImageView probeConnectedBtn, batteryLevelImage, device2ProbeImage, recipesButton, recordAnimateImage;
    /**
     * Lines drawn at the alarm's lower and upper values. They are kept in fields so addLimitLines
     * can remove the previous pair before it adds new ones.
     */
    private LimitLine highTempLimiteLine, lowTempLimitLine;
    /**
     * Lines with a transparent colour and zero width that only print the current reading as a
     * label at the right top of the chart. addEntry replaces them in place on each graph tick.
     */
    private LimitLine probeLine1, probeLine2;

    private ConstraintLayout mainBackground;

    /**
     * Alarm sounds in the app assets, indexed by the sound selected in the alarm settings.
     */
    private final String[] alarms = {"music/alarm_1.m4v", "music/alarm_2.mp3", "music/alarm_3.mp3"};
    private MediaPlayer mediaPlayer;
    /**
     * Set while an alarm popup is open. updateAlarm skips all checks while it is true, and
     * stopAlarm, run by the popup's OK button, clears it. This keeps at most one alarm sound and
     * popup running.
     */
    private boolean isAlarmPlaying = false;

    private MainFragment mainFragment = null;
    private int probeId = 1;

    private long graphStartTime;

    private Animation animation1, animation2;

    private ClockImageView clockImageView;

    /**
     * True while the user has dragged or zoomed away from the newest data. While it is set,
     * addEntry stops moving the view to the latest X, and the pause button keeps blinking until it
     * is cleared.
     */
    private boolean chartScrolled = false;
    private TextView temperature2Value, device2ProbeNumText;

    /**
     * Minimum visible X range that addEntry applies on every tick. A pinch zoom sets it to 20, so
     * the user may zoom in as far as 20 points. Following live data sets it to 300, which, with
     * the 300 maximum, pins the window at exactly 300 points.
     */
    private int xMinRange = 20;
    private YoYo.YoYoString recordAnimateString = null;
    /**
     * Indexed by updateBattery: 0 to 3 for rising charge levels, 4 for a low battery that is not
     * charging, 5 for a zero or unknown level drawn in gray.
     */
    private int[] batteryLevelResource = {
            R.drawable.ic_battery_20,
            R.drawable.ic_battery_50,
            R.drawable.ic_battery_80,
            R.drawable.ic_battery_full,
            R.drawable.ic_battery_alert,
            R.drawable.ic_battery_unknown_black,
    };

    /**
     * Charging variants of the first four battery levels. A charging device at 1 to 20 percent
     * reuses index 0.
     */
    private int[] batteryChargingLevelResource = {
            R.drawable.ic_battery_charging_20,
            R.drawable.ic_battery_charging_50,
            R.drawable.ic_battery_charging_80,
            R.drawable.ic_battery_charging_full
    };

    /**
     * Registers with the host as a probe listener, so onProbeChange can clear the chart. The cast
     * requires the host to be MainActivity, and the registration is undone in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).addProbeChangedListener(this);
    }

    /**
     * Binds the views and wires the click listeners. The second-channel widgets stay hidden until
     * updateUI shows them. Constants.data is replaced with a fresh LineData so each new view
     * starts with an empty chart. initializeUI then configures gestures and calls initGraph, which
     * starts the updateGraph chain.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main1, container, false);
        temperatureValue = (TextView) view.findViewById(R.id.main_temperatureValue);
        temperatureDecimalValue = (TextView) view.findViewById(R.id.main_temperatureDecimalValue);
        sensorStatusText = (TextView) view.findViewById(R.id.main_sensorStatus);
        highTemperatureText = (TextView) view.findViewById(R.id.main_highTemperature);
        lowTemperatureText = (TextView) view.findViewById(R.id.main_lowTemperature);
        batteryLevelImage = (ImageView) view.findViewById(R.id.main_batteryLevelImage);
        graphView = (LineChart) view.findViewById(R.id.main_graphView);
        graphPauseButton = (TextView) view.findViewById(R.id.main_graphPauseButton);
        probeConnectedBtn = (ImageView) view.findViewById(R.id.main_probeConnectedBtn);

        view.findViewById(R.id.mainFragment_snapshot).setOnClickListener(this);
        view.findViewById(R.id.mainFragment_graph).setOnClickListener(this);
        view.findViewById(R.id.mainFragment_share).setOnClickListener(this);

        tempUnitText = (TextView) view.findViewById(R.id.main_temperatureUnitText);
        tempUnitText.setOnClickListener(this);
        temperature2DecimalValue = (TextView) view.findViewById(R.id.main_temperature2DecimalValue);
        temperature2Value = (TextView) view.findViewById(R.id.main_temperature2Value);
        device2ProbeImage = (ImageView) view.findViewById(R.id.main_device2Connected);
        device2ProbeNumText = (TextView) view.findViewById(R.id.main_connectedProbe2IdText);
        recipesButton = (ImageView) view.findViewById(R.id.main_recipesButton);
        recipesButton.setOnClickListener(this);
        recordAnimateImage = (ImageView) view.findViewById(R.id.main_recordActiveImage);

        sleepTimeText = (TextView) view.findViewById(R.id.mainfragment_sleepTimeText);
        view.findViewById(R.id.mainFragment_history).setOnClickListener(this);
        sleepTimeText.setVisibility(View.INVISIBLE);
        clockImageView = (ClockImageView) view.findViewById(R.id.mainfragment_sleepTimeClock);
        clockImageView.setOnClickListener(this);
        clockImageView.setVisibility(View.GONE);

        highTemperatureSymbolText = (TextView) view.findViewById(R.id.main_highTemperatureSymbol);
        lowTemperatureSymbolText = (TextView) view.findViewById(R.id.main_lowTemperatureSymbol);

        if (Constants.isGraphRecording) {
            onClick(recordAnimateImage);
        }

        mainBackground = (ConstraintLayout) view.findViewById(R.id.main_mainbackground);
        // A value of -1 in Helper.BACKGROUNDID means no chosen background, so the layout's own
        // background stays.
        if (Helper.BACKGROUNDID != -1) {
            mainBackground.setBackgroundResource(Helper.BACKGROUNDID);
        }

        view.findViewById(R.id.main_alarmLayout).setOnClickListener(this);
        temperature2DecimalValue.setVisibility(View.INVISIBLE);
        device2ProbeImage.setVisibility(View.INVISIBLE);
        temperature2Value.setVisibility(View.INVISIBLE);
        device2ProbeNumText.setVisibility(View.INVISIBLE);

        // Any entries left from an earlier view are dropped here. clearGraph and graphView.clear
        // then leave the chart with no data until initGraph attaches this object.
        Constants.data = new LineData();

        clearGraph();
        graphView.clear();
        mainFragment = this;
        initializeUI();
        return view;
    }

    /**
     * Starts each periodic runnable exactly once: the UI runnable immediately, the others after
     * one second, and the device refresh after five seconds. Each runnable reposts itself, so
     * posting one again here would double its rate.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(updateUI);
        view.postDelayed(updateBattery, 1000);
        view.postDelayed(updateAlarm, 1000);
        view.postDelayed(updateGraphRecord, 1000);
        view.postDelayed(updateSleepTime, 1000);
        graphView.postDelayed(updateDevices, 5000);
        Log.e("onViewCreated", "onViewCreated");
    }

    /**
     * Configures chart gestures, hides the pause button, installs the gesture listener and
     * finishes with initGraph. updateUI runs it again when the connected icon first becomes
     * visible, and updateDevices runs it when the current device's MAC address changes, so each
     * run resets the chart to live mode.
     */
    private void initializeUI() {

        graphView.setDragEnabled(true);
        graphView.setScaleEnabled(true);
        graphView.setScaleXEnabled(true);
        // Vertical zoom is off because updateYAxisLabels sets the Y range on every tick.
        graphView.setScaleYEnabled(false);
        graphView.setDrawGridBackground(true);
        graphView.setPinchZoom(true);
        graphView.setDrawGridBackground(false);
        graphView.setBackgroundResource(0);

        graphPauseButton.setOnClickListener(this);
        batteryLevelImage.setOnClickListener(this);
        graphPauseButton.setVisibility(View.INVISIBLE);

        graphView.setOnChartGestureListener(new OnChartGestureListener() {
            // True between gesture end and the next gesture start. Only translations seen while a
            // touch gesture is in progress can enter scrolled mode.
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

            // Any pinch zoom enters scrolled mode and sets xMinRange to 20, so the next addEntry
            // allows a visible window as narrow as 20 points.
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                xMinRange = 20;
                if (!chartScrolled) {
                    chartScrolled = true;
                    graphPauseButton.setVisibility(View.VISIBLE);
                    setAnimationForGraphPauseButton();
                }
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

                // A view within 5 X units of the last point counts as being at the live edge.
                // Example: XMax 800 with highest visible 790 gives 790 < 795, so a drag with dX >
                // 0 enters scrolled mode. A highest visible X of 797 instead hides the button and
                // jumps back to live data.
                if (graphView.getHighestVisibleX() < graphView.getLineData().getXMax() - 5) {
                    if (dX > 0 && !scrollEnded) {
                        chartScrolled = true;
                        graphPauseButton.setVisibility(View.VISIBLE);
                        setAnimationForGraphPauseButton();
                    }
                } else {
                    graphPauseButton.clearAnimation();
                    graphPauseButton.setVisibility(View.INVISIBLE);
                    chartScrolled = false;
                    LineData data = graphView.getLineData();
                    xMinRange = 300;

                    if (data != null) {
                        // The target is LineData.getEntryCount, the entry total over all data
                        // sets, which is at least the last X index of either set.
                        graphView.moveViewToX(data.getEntryCount());
                    }
                }
            }
        });
        initGraph();
    }

    /**
     * Dispatches clicks by view id. The pause-button case repeats the return-to-live steps of the
     * translate handler. A snapshot needs at least one device and the storage permission. The
     * share case asks for the permission first and opens the dialog directly only when it is
     * already granted.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.main_graphPauseButton:
                graphPauseButton.clearAnimation();
                graphPauseButton.setVisibility(View.INVISIBLE);
                chartScrolled = false;
                LineData data = graphView.getLineData();
                xMinRange = 300;

                if (data != null) {
                    graphView.moveViewToX(data.getEntryCount());
                }
                break;
            case R.id.mainFragment_snapshot:

                if (Constants.ALLDEVICES.getDeviceCount() > 0) {
                    if (checkForPermission(SNAPSHOT_PERMISSION_CODE)) {
                        generateSnapshot();
                    }
                }
                break;
            case R.id.mainFragment_share:
                if (checkForPermission(SHARE_PERMISSION_CODE)) {
                    openShareDialog();
                }
                break;

            case R.id.mainFragment_history:
                ((MainActivity) getActivity()).openHistoryFragment();
                break;

            case R.id.mainfragment_sleepTimeClock:
                showSleepTimeDialog();
                break;

            case R.id.main_alarmLayout:
                ((MainActivity) getActivity()).openAlarmFragment();
                break;

            case R.id.main_batteryLevelImage:
                showBatteryInfoDialog();
                break;
            case R.id.mainFragment_graph:
                ((MainActivity) getActivity()).openGraphFragment();
                break;
            // Flips the stored unit, then replaces Constants.data with the activity's converted
            // copy before initGraph reattaches it. Points already plotted then match the new unit.
            case R.id.main_temperatureUnitText:
                Helper.updateTempInCelsius(getActivity(), !Helper.TEMP_IN_CELSIUS);
                Constants.data = ((MainActivity) getActivity()).updateGraphDataToUnit(Helper.TEMP_IN_CELSIUS);
                initGraph();
                break;
            case R.id.main_recipesButton:
                ((MainActivity) getActivity()).openRecipesFragment();
            default:
                break;
        }
    }

    /**
     * Repeats the callback removal done in onDestroyView and onDestroy. Removing a runnable that
     * is not queued has no effect, so repeating it is harmless. The probe listener added in
     * onAttach is dropped here.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        view.removeCallbacks(updateUI);
        graphView.clear();
        graphView.removeCallbacks(updateGraph);
        view.removeCallbacks(updateBattery);
        view.removeCallbacks(updateGraphRecord);
        view.removeCallbacks(updateAlarm);
        view.removeCallbacks(updateSleepTime);
        graphView.removeCallbacks(updateDevices);
        Log.e("OnDetach", "OnDetach");
        ((MainActivity) getActivity()).removeProbeChangedListener(this);
    }

    /**
     * Same removal of every periodic runnable as onDestroyView, so no reposting chain survives the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        view.removeCallbacks(updateUI);
        graphView.clear();
        graphView.removeCallbacks(updateGraph);
        view.removeCallbacks(updateBattery);
        view.removeCallbacks(updateGraphRecord);
        view.removeCallbacks(updateAlarm);
        view.removeCallbacks(updateSleepTime);
        graphView.removeCallbacks(updateDevices);
        Log.e("onDestroy", "onDestroy");
    }

    /**
     * Stops all reposting chains once the view is gone. Any runnable still queued would otherwise
     * keep touching the views bound in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view.removeCallbacks(updateUI);
        graphView.clear();
        graphView.removeCallbacks(updateGraph);
        view.removeCallbacks(updateBattery);
        view.removeCallbacks(updateGraphRecord);
        view.removeCallbacks(updateAlarm);
        view.removeCallbacks(updateSleepTime);
        graphView.removeCallbacks(updateDevices);
        Log.e("onDestroyView", "onDestroyView");
    }

    /**
     * Acts only when the chart already holds at least one data set. It empties the first two sets
     * and replaces Constants.data with a new empty LineData that draws no values. Callers follow
     * with graphView.clear(), which leaves the chart without data, so the next addEntry creates
     * and attaches a fresh Constants.data and back-fills it.
     */
    private void clearGraph() {

        if (graphView.getData() != null && graphView.getData().getDataSetCount() > 0) {
            LineData data = graphView.getData();
            if (data.getDataSetCount() > 0) {
                data.getDataSetByIndex(0).clear();
                if (data.getDataSetCount() > 1) {
                    data.getDataSetByIndex(1).clear();
                }
                data.clearValues();
                Constants.data = new LineData();
                Constants.data.setDrawValues(false);
            }
        }
    }

    /**
     * Removing the pending updateGraph first keeps a single chain running, because this method
     * ends by posting it again after 200 ms. It attaches Constants.data, styles the legend and
     * axes, returns to live mode, and re-adds the alarm lines.
     */
    public void initGraph() {
        graphView.removeCallbacks(updateGraph);
        Constants.data.setDrawValues(false);
        graphView.setData(Constants.data);
        graphView.notifyDataSetChanged();
        graphView.invalidate();

        Legend l = graphView.getLegend();

        l.setEnabled(true);

        l.setDrawInside(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.WHITE);
        // Removes every line on the axis, the reading labels included. addEntry then finds
        // probeLine1 and probeLine2 missing (indexOf returns -1) and adds them again.
        if (graphView.getAxisLeft() != null) {
            graphView.getAxisLeft().removeAllLimitLines();
        }

        Description description = new Description();
        description.setText("");
        graphView.setDescription(description);

        XAxis xAxis = graphView.getXAxis();

        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // X values are entry indices. The label is the time stored in the EntryTime of the
                // entry at that index in set 0, or in set 1 when set 0 is shorter. Example: value
                // 42.7 becomes index 42. When neither set reaches the index, or a lookup throws,
                // the new EntryTime("C") made above is formatted instead.
                long milliseconds = 0;
                int index = (int) value;
                EntryTime entry = new EntryTime("C");
                try {
                    if (graphView.getData() != null && graphView.getData().getDataSetCount() > 0) {
                        if (graphView.getData().getDataSetByIndex(0).getEntryCount() > index) {
                            entry = (EntryTime) graphView.getData().getDataSetByIndex(0).getEntryForIndex(index).getData();
                        } else if (graphView.getData().getDataSetCount() > 1 && graphView.getData().getDataSetByIndex(1).getEntryCount() > index) {
                            entry = (EntryTime) graphView.getData().getDataSetByIndex(1).getEntryForIndex(index).getData();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                milliseconds = entry.getTime();
                return dateFormat.format(new Date(milliseconds));
            }
        });
        xAxis.setLabelCount(3);

        YAxis leftAxis = graphView.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(false);
        // A granularity of 1 keeps the left-axis labels at least one unit apart when zoomed.
        leftAxis.setGranularity(1f);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = graphView.getAxisRight();
        rightAxis.setEnabled(false);

        chartScrolled = false;
        // Each initialisation returns to live mode with a fixed 300-point window.
        xMinRange = 300;
        addLimitLines();
        graphView.postDelayed(updateGraph, 200);
    }

    /**
     * Removes the previous alarm lines first, so repeated calls never stack them. The chart then
     * draws only the first alarm model's active limits, and only when that model's serial number
     * matches the current device's. Lines sit behind the data: cyan for the lower limit, red for
     * the upper.
     */
    private void addLimitLines() {

        if (highTempLimiteLine != null) {
            graphView.getAxisLeft().removeLimitLine(highTempLimiteLine);
        }
        if (lowTempLimitLine != null) {
            graphView.getAxisLeft().removeLimitLine(lowTempLimitLine);
        }
        if (Constants.alarmDataModels.size() == 0) {
            return;
        }
        AlarmDataModel alarmDataModel = Constants.alarmDataModels.get(0);
        if (alarmDataModel.getSerialNumber() == Constants.ALLDEVICES.getCurrentDevice().getSerialNumber()) {

            if (alarmDataModel.isLowerLimitActive()) {

                lowTempLimitLine = new LimitLine(alarmDataModel.getLowerLimit(), "");
                lowTempLimitLine.setLineColor(Color.CYAN);
                lowTempLimitLine.setLineWidth(1f);

                graphView.getAxisLeft().setDrawLimitLinesBehindData(true);
                graphView.getAxisLeft().addLimitLine(lowTempLimitLine);
            }

            if (alarmDataModel.isUpperLimitActive()) {

                highTempLimiteLine = new LimitLine(alarmDataModel.getUpperLimit(), "");
                highTempLimiteLine.setLineWidth(1f);
                highTempLimiteLine.setLineColor(Color.RED);

                graphView.getAxisLeft().setDrawLimitLinesBehindData(true);
                graphView.getAxisLeft().addLimitLine(highTempLimiteLine);
            }
        }
    }

    /**
     * Back-fills the data set at probeNumber with copies of the current reading, so a new chart
     * starts with a full window. That set must already exist, and addEntry creates it before
     * calling. Each entry's X is the set's size at the moment of adding, so X runs on from the
     * last index. Each EntryTime receives a count-down value from the total down to 1.
     */
    private void addInitialEntry(int probeNumber, int productId) {
        LineData data = graphView.getLineData();
        if (data != null) {
            ILineDataSet set;
            set = data.getDataSetByIndex(probeNumber);
            String unit;
            if (Constants.ALLDEVICES.getTemperatureUnit().equals(getString(R.string.centigrade))) {
                unit = "C";
            } else {
                unit = "F";
            }

            float data2;
            int timeDifference = 0;

            // Here n is the entry total over all sets, and 500 + (n - 500) equals n, so the count
            // is the larger of n and 500. Example: an empty chart gives 500 entries with X 0 to
            // 499 and EntryTime values 500 down to 1. A chart holding 620 entries gives 620.
            timeDifference = Constants.data.getEntryCount();
            if (timeDifference > 500) {
                timeDifference = 500 + (timeDifference - 500);
            } else {
                timeDifference = 500;
            }

            for (int i = 0; i < timeDifference; i++) {
                if (probeNumber == 1) {
                    // These products report humidity on the second channel
                    if (productId == 102 || productId == 113 || productId == 314 || productId == 381 || productId == 382) {
                        unit = "%";
                        data2 = Constants.ALLDEVICES.getHumidity();
                        data.addEntry(new Entry(set.getEntryCount(), data2, null, new EntryTime(timeDifference - i, unit)), probeNumber);
                    } else {
                        // probeNumber is zero-based, while getTemperature takes the channel
                        // counted from 1.
                        data2 = Constants.ALLDEVICES.getTemperature(probeNumber + 1);
                        data.addEntry(new Entry(set.getEntryCount(), data2, null, new EntryTime(timeDifference - i, unit)), probeNumber);
                    }
                } else {

                    data2 = Constants.ALLDEVICES.getTemperature(probeNumber + 1);

                    data.addEntry(new Entry(set.getEntryCount(), data2, null, new EntryTime(timeDifference - i, unit)), probeNumber);
                }

            }
        }
    }

    /**
     * Called by updateGraph on every tick. It gets the chart's data or attaches a new
     * Constants.data, creates set 0 when missing, and back-fills it while it holds fewer than 500
     * entries. It then appends the channel-1 reading. An out-of-range reading adds no point, and
     * its label shows the infinity sign. Channel 2 follows the same steps for dual probes. The Y
     * axis and visible range are then refreshed.
     */
    private void addEntry(boolean isDualProbe) {
        LineData data = graphView.getData();
        if (data == null) {
            Constants.data = new LineData();
            data = Constants.data;
            graphView.setData(data);
        }
        Device currentDevice = Constants.ALLDEVICES.getCurrentDevice();
        String unit;
        if (Constants.ALLDEVICES.getTemperatureUnit().equals(getString(R.string.centigrade))) {
            unit = "C";
        } else {
            unit = "F";
        }

        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet(0);
                data.addDataSet(set);
            }

            float data2;
            // Label text is the reading followed by the device's unit text.
            String rangeOutsideMessage = Constants.ALLDEVICES.getTemperature(1) + Constants.ALLDEVICES.getTemperatureUnit();
            if (currentDevice.isTemperature1InRange()) {
                if (set.getEntryCount() < 500) {
                    addInitialEntry(0, Constants.ALLDEVICES.getCurrentDevice().getProductId());
                }
                data2 = Constants.ALLDEVICES.getTemperature(1);
                data.addEntry(new Entry(set.getEntryCount(), data2, null, new EntryTime(unit)), 0);
            }else{
                rangeOutsideMessage = DecimalFormatSymbols.getInstance().getInfinity();
            }
            // The list returned by getLimitLines is edited directly. set() swaps the label at its
            // old index without growing the list, while add is used when the previous label is
            // gone, for example after initGraph removed all lines.
            int index;
            if (probeLine1 != null) {
                index = graphView.getAxisLeft().getLimitLines().indexOf(probeLine1);
            }else{
                index = -1;
            }


            probeLine1 = new LimitLine(Constants.ALLDEVICES.getTemperature(1), rangeOutsideMessage);
            probeLine1.setLineColor(Color.TRANSPARENT);
            probeLine1.setLineWidth(0);
            probeLine1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            probeLine1.setTextColor(ColorTemplate.getHoloBlue());
            if(index != -1){
                graphView.getAxisLeft().getLimitLines().set(index, probeLine1);
            }else {
                graphView.getAxisLeft().addLimitLine(probeLine1);
            }


            if (isDualProbe) {

                int productId = Constants.ALLDEVICES.getCurrentDevice().getProductId();
                ILineDataSet set2 = data.getDataSetByIndex(1);
                if (set2 == null) {
                    set2 = createSet(1);
                    data.addDataSet(set2);
                }
                String limitLineText = "";

                if (currentDevice.isTemperature2InRange()) {
                    if (set2.getEntryCount() < 500) {
                        addInitialEntry(1, productId);
                    }
                    // The product ids listed for humidity plot humidity with a "%" EntryTime on
                    // channel 2. The others plot the second temperature in the current unit.
                    if (productId == 102 || productId == 113 || productId == 314 || productId == 381 || productId == 382) {
                        data2 = Constants.ALLDEVICES.getHumidity();

                        data.addEntry(new Entry(set2.getEntryCount(), data2, null, new EntryTime("%")), 1);
                        limitLineText = Constants.ALLDEVICES.getHumidity() + "%           ";
                    } else {
                        data2 = Constants.ALLDEVICES.getTemperature(2);
                        data.addEntry(new Entry(set2.getEntryCount(), data2, null, new EntryTime(unit)), 1);
                        limitLineText = Constants.ALLDEVICES.getTemperature(2) + Constants.ALLDEVICES.getTemperatureUnit() + "           ";
                    }
                } else {
                      limitLineText = DecimalFormatSymbols.getInstance().getInfinity();
                }
                int index2 = -1;
                if (probeLine2 != null) {

                    index2 = graphView.getAxisLeft().getLimitLines().indexOf(probeLine2);
                }

                probeLine2 = new LimitLine(Constants.ALLDEVICES.getHumidity(), limitLineText);
                probeLine2.setLineColor(Color.TRANSPARENT);
                probeLine2.setLineWidth(0);
                probeLine2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                probeLine2.setTextColor(ColorTemplate.JOYFUL_COLORS[1]);
                if(index2 != -1){

                    graphView.getAxisLeft().getLimitLines().set(index2, probeLine2);
                }else {
                    graphView.getAxisLeft().addLimitLine(probeLine2);
                }
            }

            YAxis yAxis = graphView.getAxisLeft();
            // Forces six evenly spread left-axis labels, whatever Y range updateYAxisLabels sets
            // next.
            yAxis.setLabelCount(6, true);
            updateYAxisLabels(data);
            yAxis.setSpaceTop(20);
            graphView.setMaxVisibleValueCount(0);

            graphView.notifyDataSetChanged();
            // The maximum is set before the minimum. With xMinRange at 300 both bounds are 300, so
            // the window stays at exactly 300 points. With 20, the user may zoom between 20 and
            // 300 points.
            graphView.setVisibleXRangeMaximum(300);
            graphView.setVisibleXRangeMinimum(xMinRange);
            if (!chartScrolled) {
                graphView.notifyDataSetChanged();
                // Follows the newest point only in live mode and only once the total over all sets
                // exceeds 501, which is just past the 500-entry back-fill.
                if (data.getEntryCount() > 501) {
                    graphView.moveViewToX(data.getEntryCount());
                }
            }
        }
    }

    /**
     * With autoscale on, a data span under 10 is padded equally above and below to exactly 10.
     * Example: YMin 20 and YMax 24 give a pad of (10 - 4) / 2 = 3, so the axis runs from 17 to 27.
     * A wider span resets to the chart's own range. Without autoscale, Bluetooth devices use their
     * reported lower and higher range, and other devices use 0 to 250. In Fahrenheit, both sets of
     * bounds are converted and rounded.
     */
    private void updateYAxisLabels(LineData data) {
        if (Helper.GRAPH_AUTOSCALE) {
            if (data.getYMax() - data.getYMin() < 10) {

                YAxis yAxis = graphView.getAxisLeft();
                float newMax = (10 - (data.getYMax() - data.getYMin())) / 2;
                float max = data.getYMax() + newMax;
                float min = data.getYMin() - newMax;
                yAxis.setAxisMaximum(max);
                yAxis.setAxisMinimum(min);
            } else {
                YAxis yAxis = graphView.getAxisLeft();
                yAxis.resetAxisMaximum();
                yAxis.resetAxisMinimum();
            }
        } else {
            YAxis yAxis = graphView.getAxisLeft();
            if (Constants.ALLDEVICES.getCurrentDevice() instanceof BluetoothDeviceData) {
                BluetoothDeviceData btData = (BluetoothDeviceData) Constants.ALLDEVICES.getCurrentDevice();
                ICBlueDevice icBlueDevice = btData.getIcBlueDevice();
                float minLimit = icBlueDevice.getLowerRange();
                float maxLimit = icBlueDevice.getHigherRange();
                if (!Helper.TEMP_IN_CELSIUS) {
                    minLimit = (float) Math.round(Helper.convertToFahrenhiet(minLimit));
                    maxLimit = (float) Math.round(Helper.convertToFahrenhiet(maxLimit));
                }
                yAxis.setAxisMinimum(minLimit);
                yAxis.setAxisMaximum(maxLimit);

            } else {
                float maxRange = 250;
                float minRange = 0;
                if (!Helper.TEMP_IN_CELSIUS) {

                    maxRange = (float) Math.round(Helper.convertToFahrenhiet(maxRange));
                    minRange = (float) Math.round(Helper.convertToFahrenhiet(minRange));
                }
                yAxis.setAxisMaximum(maxRange);
                yAxis.setAxisMinimum(minRange);
            }
        }
    }

    /**
     * Builds a left-axis bezier line labelled "Probe 1" or "Probe 2". It is holo blue for index 0
     * and the second JOYFUL colour otherwise, the same colours as the reading labels in addEntry.
     * Circles, fill and highlight lines are off.
     */
    private LineDataSet createSet(int probeNumber) {

        graphStartTime = System.currentTimeMillis();
        LineDataSet set = new LineDataSet(null, "Probe " + (probeNumber + 1));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setColor(probeNumber == 0 ? ColorTemplate.getHoloBlue() : ColorTemplate.JOYFUL_COLORS[1]);

        set.setDrawCircles(false);
        set.setDrawFilled(false);

        set.setLineWidth(2f);
        set.setDrawHighlightIndicators(false);


        return set;
    }

    /**
     * Maps the battery level to an icon every 5 s: 100 or more shows full, 81 to 99 index 2, 51 to
     * 80 index 1, and 21 to 50 index 0. Levels 1 to 20 show the alert icon, or the charging-20
     * icon when charging. Zero or less shows the unknown icon. Example: 65 while charging picks
     * batteryChargingLevelResource[1]. The white filter is reapplied on each tick because the zero
     * case tints the icon gray.
     */
    private Runnable updateBattery = new Runnable() {
        @Override
        public void run() {
            if (Constants.ALLDEVICES.getDeviceCount() > 0) {
                int batteryLevel = Constants.ALLDEVICES.getBatteryLevel();
                int chargingStatus = Constants.ALLDEVICES.getCurrentDevice().getChargingStatus();
                batteryLevelImage.setColorFilter(Color.WHITE);
                if (batteryLevel >= 100) {
                    if (chargingStatus != 0) {
                        batteryLevelImage.setImageResource(batteryChargingLevelResource[3]);
                    } else {
                        batteryLevelImage.setImageResource(batteryLevelResource[3]);
                    }
                } else if (batteryLevel > 80) {
                    if (chargingStatus != 0) {
                        batteryLevelImage.setImageResource(batteryChargingLevelResource[2]);
                    } else {
                        batteryLevelImage.setImageResource(batteryLevelResource[2]);
                    }
                } else if (batteryLevel > 50) {
                    if (chargingStatus != 0) {
                        batteryLevelImage.setImageResource(batteryChargingLevelResource[1]);
                    } else {
                        batteryLevelImage.setImageResource(batteryLevelResource[1]);
                    }
                } else if (batteryLevel > 20) {
                    if (chargingStatus != 0) {
                        batteryLevelImage.setImageResource(batteryChargingLevelResource[0]);
                    } else {
                        batteryLevelImage.setImageResource(batteryLevelResource[0]);
                    }
                } else if (batteryLevel > 0) {
                    if (chargingStatus != 0) {
                        batteryLevelImage.setImageResource(batteryChargingLevelResource[0]);
                    } else {
                        batteryLevelImage.setImageResource(batteryLevelResource[4]);
                    }
                } else {
                    batteryLevelImage.setImageResource(batteryLevelResource[5]);
                    batteryLevelImage.setColorFilter(Color.GRAY);
                }
            } else {
                batteryLevelImage.setImageResource(R.drawable.ic_battery_unknown_black);
                batteryLevelImage.setColorFilter(Color.GRAY);
            }
            view.postDelayed(this, 5000);

        }
    };

    /**
     * Builds two 500 ms alpha animations, full to 0.2 and back, and each starts the other when it
     * ends. While chartScrolled stays true the button blinks. Once it is false, the next animation
     * end hides the button. Each call replaces the pair and starts again from full opacity.
     */
    private void setAnimationForGraphPauseButton() {

        animation1 = new AlphaAnimation(1.0f, 0.2f);
        animation1.setDuration(500);

        animation2 = new AlphaAnimation(0.2f, 1.0f);
        animation2.setDuration(500);


        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (chartScrolled) {
                    graphPauseButton.startAnimation(animation2);

                } else {
                    graphPauseButton.clearAnimation();
                    graphPauseButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (chartScrolled) {
                    graphPauseButton.startAnimation(animation1);

                } else {
                    graphPauseButton.clearAnimation();
                    graphPauseButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        graphPauseButton.startAnimation(animation1);
    }

    /**
     * Refreshes the readouts every 500 ms. With no device, with no current device, or with a
     * device whose temperature has not updated, every value shows dashes and the toolbar gets the
     * app name. An updated device with product id 0 or less also shows dashes and clears the
     * chart. Otherwise both channels, the connection status and the toolbar are filled in.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            if (Constants.ALLDEVICES.getDeviceCount() > 0) {
                if (Constants.ALLDEVICES.getCurrentDevice() != null && Constants.ALLDEVICES.getCurrentDevice().isTemperatureUpdated()) {
                    int productId = Constants.ALLDEVICES.getCurrentDevice().getProductId();
                    if (productId > 0) {
                        float temperature1;
                        String temperatureString = "", temperatureDecimalString = "";


                        temperature1 = Constants.ALLDEVICES.getTemperature(1);

                        temperatureString = DecimalFormatSymbols.getInstance().getInfinity();
                        String temp;
                        if (Constants.ALLDEVICES.getCurrentDevice().isTemperature1InRange()) {
                            // The string built from the reading and Helper.TEMPERATURE_OFFSET is
                            // split in two. Its last character becomes the decimal part, and
                            // everything before its final two characters becomes the whole part.
                            // Example: "23.5" gives "23" and ".5". The split relies on exactly one
                            // digit after the point.
                            temp = Constants.ALLDEVICES.getTemperature(1) + Helper.TEMPERATURE_OFFSET + "";
                            temperatureDecimalString = "." + temp.substring(temp.length() - 1);
                            temperatureString = temp.substring(0, temp.length() - 2);
                        } else if (temperature1 <= -320.0f) {
                            temperatureString = "-";
                            temperatureDecimalString = ".-";
                        }
                        temperatureValue.setText(temperatureString);
                        temperatureDecimalValue.setText(temperatureDecimalString);

                        if (Constants.ALLDEVICES.isDualProbe()) {

                            if (productId == 102 || productId == 113 || productId == 314 || productId == 381 || productId == 382) {

                                float wetness = Constants.ALLDEVICES.getHumidity();
                                String wetnessString = String.valueOf(wetness);
                                // Humidity shows only its whole part, cut at the point. Example:
                                // 56.8 becomes "56 %".
                                String wetnessText = wetnessString.substring(0, wetnessString.indexOf(".")) + " %";
                                temperature2Value.setText(wetnessText);
                                temperature2Value.setVisibility(View.VISIBLE);
                                temperature2DecimalValue.setVisibility(View.INVISIBLE);
                                device2ProbeImage.setImageResource(R.drawable.ic_wetness);
                                device2ProbeImage.setVisibility(View.VISIBLE);
                                device2ProbeNumText.setVisibility(View.GONE);


                            } else {

                                float temperature2;
                                temperature2 = Constants.ALLDEVICES.getTemperature(2);
                                String temperature2String = DecimalFormatSymbols.getInstance().getInfinity();
                                String decimalValue2 = "";

                                if (Constants.ALLDEVICES.getCurrentDevice().isTemperature2InRange()) {
                                    String temp2;
                                    temp2 = Constants.ALLDEVICES.getTemperature(2) + Helper.TEMPERATURE_OFFSET + "";
                                    decimalValue2 = "." + temp2.substring(temp2.length() - 1);
                                    temperature2String = temp2.substring(0, temp2.length() - 2);
                                } else if (temperature2 <= -320.0f) {
                                    temperature2String = "-";
                                    decimalValue2 = ".-";
                                }

                                temperature2Value.setVisibility(View.VISIBLE);
                                temperature2Value.setText(String.valueOf(temperature2String));
                                temperature2DecimalValue.setText(String.valueOf(decimalValue2));
                                recipesButton.setVisibility(View.VISIBLE);
                                temperature2DecimalValue.setVisibility(View.VISIBLE);
                                device2ProbeImage.setImageResource(R.drawable.menu_live_icon1);
                                device2ProbeImage.setVisibility(View.VISIBLE);
                                device2ProbeNumText.setVisibility(View.VISIBLE);
                            }


                        } else {
                            recipesButton.setVisibility(View.INVISIBLE);
                            temperature2DecimalValue.setVisibility(View.INVISIBLE);
                            device2ProbeImage.setImageResource(R.drawable.menu_live_icon1);
                            device2ProbeImage.setVisibility(View.INVISIBLE);
                            device2ProbeNumText.setVisibility(View.INVISIBLE);
                            temperature2Value.setVisibility(View.INVISIBLE);
                        }

                        Device currentDevice = Constants.ALLDEVICES.getCurrentDevice();
                        if (currentDevice != null && currentDevice.getProductId() > 0) {
                            // The first tick that finds a sensor while the connected icon is
                            // hidden runs initializeUI again, resetting the chart for that sensor.
                            // updateGraph plots only while this icon is visible.
                            if (probeConnectedBtn.getVisibility() != View.VISIBLE) {
                                initializeUI();
                            }
                            probeConnectedBtn.setVisibility(View.VISIBLE);
                            String tempString = getString(R.string.sensorConneted) + " (" + currentDevice.getSerialNumber() + ")";
                            if (currentDevice.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {

                                BluetoothDeviceData btData = (BluetoothDeviceData) currentDevice;
                                // SENTINEL-type Bluetooth devices show the product id in the
                                // status text instead of the serial number.
                                if (btData.getIcBlueDevice().getDeviceType() == ICBlue.ICBlueDeviceType.SENTINEL) {
                                    tempString = getString(R.string.sensorConneted) + " (" + currentDevice.getProductId() + ")";
                                }
                            }
                            sensorStatusText.setText(tempString);
                        } else {
                            probeConnectedBtn.setVisibility(View.INVISIBLE);
                            if (currentDevice.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {
                                BluetoothDeviceData btData = (BluetoothDeviceData) currentDevice;
                                if (btData.getIcBlueDevice().getDeviceType() == ICBlue.ICBlueDeviceType.SENTINEL) {
                                    sensorStatusText.setText(getString(R.string.noProbeConnected));
                                } else {
                                    sensorStatusText.setText(getString(R.string.noSensorConnected));
                                }
                            } else {

                                sensorStatusText.setText(getString(R.string.noSensorConnected));
                            }

                        }

                        // The title and toolbar icon change only while the back stack is empty.
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            String title = currentDevice.getProductName();
                            if (currentDevice.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {

                                ((MainActivity) getActivity()).updateTitle(title);
                                ((MainActivity) getActivity()).updateToolbarIcon(R.drawable.ic_bluetooth_black);
                            } else if (currentDevice.getConnectionMode() == Constants.ConnectionMode.WIFI) {

                                ((MainActivity) getActivity()).updateTitle(title);
                                // For Wi-Fi devices, the icon follows the activity's read mode:
                                // direct, local and remote each have their own icon.
                                if (((MainActivity) getActivity()).iCelsiusWifi.currentMode == NetworkConnection.ReadMode.DIRECT) {

                                    ((MainActivity) getActivity()).updateToolbarIcon(R.drawable.ic_wifi_black);
                                } else if (((MainActivity) getActivity()).iCelsiusWifi.currentMode == NetworkConnection.ReadMode.LOCAL) {

                                    ((MainActivity) getActivity()).updateToolbarIcon(R.drawable.ic_info_black);
                                } else if (((MainActivity) getActivity()).iCelsiusWifi.currentMode == NetworkConnection.ReadMode.REMOTE) {

                                    ((MainActivity) getActivity()).updateToolbarIcon(R.drawable.ic_cloud_black);
                                }
                            }
                        }
                    } else {
                        temperatureValue.setText(getString(R.string.hyphen));
                        temperatureDecimalValue.setText("." + getString(R.string.hyphen));
                        temperature2DecimalValue.setVisibility(View.INVISIBLE);
                        device2ProbeImage.setImageResource(R.drawable.menu_live_icon1);
                        device2ProbeImage.setVisibility(View.INVISIBLE);
                        device2ProbeNumText.setVisibility(View.INVISIBLE);
                        temperature2Value.setVisibility(View.INVISIBLE);
                        probeConnectedBtn.setVisibility(View.INVISIBLE);

                        Device currentDevice = Constants.ALLDEVICES.getCurrentDevice();
                        if (currentDevice.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {

                            BluetoothDeviceData btData = (BluetoothDeviceData) currentDevice;
                            if (btData.getIcBlueDevice().getDeviceType() == ICBlue.ICBlueDeviceType.SENTINEL) {
                                sensorStatusText.setText(getString(R.string.noProbeConnected));
                            } else {
                                sensorStatusText.setText(getString(R.string.noSensorConnected));
                            }
                        } else {

                            sensorStatusText.setText(getString(R.string.noSensorConnected));
                        }

                        highTemperatureText.setText(getString(R.string.hyphen));
                        lowTemperatureText.setText(getString(R.string.hyphen));

                        // Losing the probe empties the chart, so the next plotted reading starts
                        // over with a back-fill.
                        clearGraph();
                        graphView.clear();
                    }
                } else {
                    temperatureValue.setText(getString(R.string.hyphen));
                    temperatureDecimalValue.setText("." + getString(R.string.hyphen));
                    temperature2DecimalValue.setVisibility(View.INVISIBLE);
                    device2ProbeImage.setImageResource(R.drawable.menu_live_icon1);
                    device2ProbeImage.setVisibility(View.INVISIBLE);
                    device2ProbeNumText.setVisibility(View.INVISIBLE);
                    temperature2Value.setVisibility(View.INVISIBLE);
                    probeConnectedBtn.setVisibility(View.INVISIBLE);
                    sensorStatusText.setText(R.string.noSensorConnected);

                    highTemperatureText.setText(getString(R.string.hyphen));
                    lowTemperatureText.setText(getString(R.string.hyphen));

                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        ((MainActivity) getActivity()).updateTitle(getString(R.string.app_name));
                        ((MainActivity) getActivity()).updateToolbarIcon(0);
                    }
                }
            } else {
                temperatureValue.setText(getString(R.string.hyphen));
                temperatureDecimalValue.setText("." + getString(R.string.hyphen));
                temperature2DecimalValue.setVisibility(View.INVISIBLE);
                device2ProbeImage.setImageResource(R.drawable.menu_live_icon1);
                device2ProbeImage.setVisibility(View.INVISIBLE);
                device2ProbeNumText.setVisibility(View.INVISIBLE);
                temperature2Value.setVisibility(View.INVISIBLE);
                probeConnectedBtn.setVisibility(View.INVISIBLE);
                sensorStatusText.setText(R.string.noSensorConnected);

                highTemperatureText.setText(getString(R.string.hyphen));
                lowTemperatureText.setText(getString(R.string.hyphen));

                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ((MainActivity) getActivity()).updateTitle(getString(R.string.app_name));
                    ((MainActivity) getActivity()).updateToolbarIcon(0);
                }
            }

            // The unit label is refreshed on every tick, in all branches.
            tempUnitText.setText(Constants.ALLDEVICES.getTemperatureUnit());
            view.postDelayed(this, 500);

        }
    };

    /**
     * Every 5 s, asks the device store to refresh and compares the current device's MAC address
     * before and after. A different address means another device became current, so initializeUI
     * resets the chart for it.
     */
    private Runnable updateDevices = new Runnable() {
        @Override
        public void run() {
            if (Constants.ALLDEVICES.getCurrentDevice() != null) {
                String macAddress = Constants.ALLDEVICES.getCurrentDevice().getMacAddress();
                Constants.ALLDEVICES.updateDevices();

                if (Constants.ALLDEVICES.getCurrentDevice() != null && !macAddress.equals(Constants.ALLDEVICES.getCurrentDevice().getMacAddress())) {
                    initializeUI();
                }
            }
            graphView.postDelayed(this, 5000);
        }
    };

    /**
     * Plots a point every 100 ms when there is at least one device, the current one has an updated
     * temperature, and updateUI has made the connected icon visible. A SENTINEL device with
     * product id 0 clears the chart instead. Each plotted point also goes into the snapshot
     * buffer. With no devices at all the chart is cleared.
     */
    private Runnable updateGraph = new Runnable() {
        @Override
        public void run() {

            if (Constants.ALLDEVICES.getDeviceCount() > 0) {

                Device selectedDevice = Constants.ALLDEVICES.getCurrentDevice();

                if (selectedDevice != null && selectedDevice.isTemperatureUpdated() && probeConnectedBtn.getVisibility() == View.VISIBLE) {

                    if (selectedDevice.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {
                        BluetoothDeviceData btData = (BluetoothDeviceData) selectedDevice;
                        if (btData.getIcBlueDevice().getDeviceType() == ICBlue.ICBlueDeviceType.SENTINEL) {
                            if (selectedDevice.getProductId() == 0) {
                                clearGraph();
                                graphView.clear();
                            } else {
                                addEntry(Constants.ALLDEVICES.isDualProbe());
                                updateGraphRecordForSnapShot();
                            }
                        } else {
                            addEntry(Constants.ALLDEVICES.isDualProbe());
                            updateGraphRecordForSnapShot();
                        }
                    } else {
                        addEntry(Constants.ALLDEVICES.isDualProbe());
                        updateGraphRecordForSnapShot();
                    }

                }
            } else {
                clearGraph();
                graphView.clear();
            }
            graphView.postDelayed(this, 100);
        }
    };

    /**
     * Resumes the action that asked for the permission once it is granted, and shows a toast on
     * denial. Only the first result is checked because exactly one permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == SNAPSHOT_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                generateSnapshot();
            else
                Toast.makeText(getContext(), "This feature requires writing to external storage permission", Toast.LENGTH_SHORT).show();
        } else if (requestCode == SHARE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openShareDialog();
            else
                Toast.makeText(getContext(), "This feature requires writing to external storage permission", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Storage permission is granted at install below API 23, so the method returns true there.
     * Otherwise it returns true only when the permission is already held. If not, it requests the
     * permission, after an explanation dialog when the system asks for one, and returns false. The
     * action then continues in onRequestPermissionsResult.
     */
    private boolean checkForPermission(final int permissionCode) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean isAllowed = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isAllowed = false;
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again once it is acknowledged.

                new android.app.AlertDialog.Builder(getContext())
                        .setTitle("Permission required")
                        .setMessage("This app needs the location permission, please allow to use Location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Prompt the user once explanation has been shown
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);


            }
        } else {
            isAllowed = true;
        }
        return isAllowed;
    }

    /**
     * Stores a snapshot recording row whose end time lies 36 seconds after its start, both in
     * epoch seconds as strings. The returned model's id gives the image name "<id>_snapshotFile0".
     * The window is captured on the UI thread and written by SaveBitmapAsync. The image and graph
     * rows are added without waiting for the write. Any Throwable shows the failure message
     * instead.
     */
    private void generateSnapshot() {
        RecordingDataModel mRecordingDataModel = new RecordingDataModel();
        mRecordingDataModel.setProbeId(Constants.ALLDEVICES.getCurrentDevice().getProductId());
        mRecordingDataModel.setStartTime(System.currentTimeMillis() / 1000 + "");
        int duration = 36;
        mRecordingDataModel.setEndTime((System.currentTimeMillis() / 1000 + duration) + "");
        mRecordingDataModel.setSnapshot(true);
        mRecordingDataModel.setRecording(false);
        String productName = Constants.ALLDEVICES.getCurrentDevice().getProductName();
        mRecordingDataModel.setProductName(productName);
        mRecordingDataModel.setDualProbe(Constants.ALLDEVICES.isDualProbe());
        // The database call returns the stored model; its id links the image and graph rows added
        // below.
        mRecordingDataModel = Constants.db.addGraphRecording(mRecordingDataModel);

        String file = mRecordingDataModel.getId() + "_snapshotFile0";

        try {

            View upperView = getActivity().getWindow().getDecorView().getRootView();
            // The cache is enabled only long enough to copy it into a new bitmap, then turned off
            // again.
            upperView.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(upperView.getDrawingCache());
            upperView.setDrawingCacheEnabled(false);
            new SaveBitmapAsync(b, file).execute();
            RecordingImageModel mRecordingImageModel = new RecordingImageModel();
            mRecordingImageModel.setForiegnId(mRecordingDataModel.getId());
            mRecordingImageModel.setFileName(file);
            mRecordingImageModel.setNotes("");
            mRecordingImageModel.setDate();
            Constants.db.addImageRecord(mRecordingImageModel);
            Constants.db.addGraphRecord(mRecordingDataModel.getId());
            Snackbar.make(view, "Record created! You can view this record in history page", Snackbar.LENGTH_LONG).show();
        } catch (Throwable e) {
            Snackbar.make(view, "Record creation failed. Try again!", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Writes one captured bitmap on a background thread through LoadSaveBitmap into the
     * "SnapShotRecords" directory, at quality 100, under the file name given.
     */
    private class SaveBitmapAsync extends AsyncTask<Void, Void, Void> {

        private String fName;
        private Bitmap bmp;

        public SaveBitmapAsync(Bitmap bmp, String fName) {
            this.fName = fName;
            this.bmp = bmp;
        }

        @Override
        protected Void doInBackground(Void... args) {

            new LoadSaveBitmap(getContext()).setExternal(false)
                    .setDirectory("SnapShotRecords")
                    .setFileName(fName)
                    .save(bmp, 100, true);
            return null;
        }
    }

    /**
     * Every second, shows the sleep time of a Bluetooth device unless it reads "NA". The value is
     * parsed as an integer, and the clock is animated to 12:(60 - value). Example: 15 gives
     * animateToTime(12, 45). A non-numeric value, or a device that is not Bluetooth, hides the
     * text and the clock.
     */
    private Runnable updateSleepTime = new Runnable() {
        @Override
        public void run() {
            if (Constants.ALLDEVICES.getCurrentDevice() != null) {
                Device device = Constants.ALLDEVICES.getCurrentDevice();
                if (device instanceof BluetoothDeviceData) {
                    BluetoothDeviceData data = (BluetoothDeviceData) device;
                    if (!data.getSleepTime().equals("NA")) {
                        try {
                            int totalSeconds = Integer.parseInt(data.getSleepTime());
                            String time = "Time: " + totalSeconds;
                            sleepTimeText.setText(time);
                            sleepTimeText.setVisibility(View.VISIBLE);
                            clockImageView.setVisibility(View.VISIBLE);
                            clockImageView.animateToTime(12, 60 - totalSeconds);

                        } catch (Exception e) {
                            sleepTimeText.setVisibility(View.INVISIBLE);
                            clockImageView.setVisibility(View.GONE);
                        }
                    } else {
                        clockImageView.setVisibility(View.GONE);
                        sleepTimeText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    clockImageView.setVisibility(View.GONE);
                    sleepTimeText.setVisibility(View.INVISIBLE);
                }
            } else {
                clockImageView.setVisibility(View.GONE);
                sleepTimeText.setVisibility(View.INVISIBLE);
            }
            view.postDelayed(this, 1000);
        }
    };

    /**
     * While recording is on and the current device has a positive product id, writes one
     * GraphRecord per second under Constants.currentRecordingId. Temperatures are stored in
     * Celsius, rounded, whatever the display unit. Channel 2 holds humidity for the listed
     * humidity products, the second temperature for other dual probes, and 0 for single probes.
     */
    private Runnable updateGraphRecord = new Runnable() {
        @Override
        public void run() {

            if (Constants.isGraphRecording && Constants.ALLDEVICES.getDeviceCount() > 0) {
                int productId = Constants.ALLDEVICES.getCurrentDevice().getProductId();
                if (productId > 0) {
                    GraphRecord graphRecord = new GraphRecord(Constants.currentRecordingId);

                    float data1 = Helper.roundToFloat(Constants.ALLDEVICES.getTemperatureInCelsius(1));
                    float data2;
                    graphRecord.setData1(data1);

                    if (Constants.ALLDEVICES.isDualProbe()) {

                        if (productId == 102 || productId == 113 || productId == 314 || productId == 381 || productId == 382) {
                            data2 = Constants.ALLDEVICES.getHumidity();
                            graphRecord.setData2(data2);

                        } else {
                            data2 = Helper.roundToFloat(Constants.ALLDEVICES.getTemperatureInCelsius(2));
                            graphRecord.setData2(data2);
                        }

                    } else {
                        data2 = 0;
                        graphRecord.setData2(data2);
                    }

                    // Time is stored in epoch seconds, the same scale as the snapshot records.
                    graphRecord.setTime(System.currentTimeMillis()/1000);

                    Constants.db.addGraphRecord(graphRecord);

                }
            }
            view.postDelayed(this, 1000);
        }
    };

    /**
     * Runs every 2 s. It refreshes the unit symbols, shows dashes when no alarm is set, and skips
     * all checks while an alarm plays. The recovery time is converted from minutes to seconds and
     * compared with getTimeDiff; example: 5 minutes gives 300. Channel 1, in the display unit,
     * triggers at or above the upper limit and at or below the lower limit, both bounds inclusive.
     */
    private Runnable updateAlarm = new Runnable() {
        @Override
        public void run() {

            highTemperatureSymbolText.setText(Constants.ALLDEVICES.getTemperatureUnit());
            lowTemperatureSymbolText.setText(Constants.ALLDEVICES.getTemperatureUnit());

            if (Constants.alarmDataModels.size() == 0) {
                highTemperatureText.setText(getString(R.string.hyphen));
                lowTemperatureText.setText(getString(R.string.hyphen));
            }

            if (Constants.alarmDataModels.size() == 0 || isAlarmPlaying) {
                view.postDelayed(this, 2000);
                return;
            }
            long alarmRecoverySeconds = (Helper.ALARM_RECOVERY_TIME * 60);
            AlarmDataModel alarmDataModel = Constants.alarmDataModels.get(0);
            if (alarmDataModel.getTimeDiff() > alarmRecoverySeconds) {
                float temp = Constants.ALLDEVICES.getTemperature(1);
                if (alarmDataModel.isUpperLimitActive()) {
                    if (temp >= alarmDataModel.getUpperLimit()) {
                        alarmDataModel.setLastAlarmTime(System.currentTimeMillis());
                        playAlarm(alarms[alarmDataModel.getSelectedUpperSound()], 1);
                    }
                }
                if (alarmDataModel.isLowerLimitActive()) {
                    if (temp <= alarmDataModel.getLowerLimit()) {
                        alarmDataModel.setLastAlarmTime(System.currentTimeMillis());
                        playAlarm(alarms[alarmDataModel.getSelectedLowerSound()], 1);
                    }
                }
            }
            // The limit texts are updated even while the alarm is inside its recovery time.
            highTemperatureText.setText(alarmDataModel.isUpperLimitActive() ? String.valueOf(alarmDataModel.getUpperLimit()) : getString(R.string.hyphen));
            lowTemperatureText.setText(alarmDataModel.isLowerLimitActive() ? String.valueOf(alarmDataModel.getLowerLimit()) : getString(R.string.hyphen));


            // A second alarm model is checked against channel 2 only for dual probes that have
            // exactly two alarm models.
            if (Constants.ALLDEVICES.isDualProbe() && Constants.alarmDataModels.size() == 2) {

                alarmDataModel = Constants.alarmDataModels.get(1);
                // While probe 1's alarm plays, probe 2 waits for the next tick after OK, so one
                // player and one popup are open at a time.
                if (alarmDataModel.getTimeDiff() > alarmRecoverySeconds && !isAlarmPlaying) {
                    float temp = Constants.ALLDEVICES.getTemperature(2);
                    if (alarmDataModel.isUpperLimitActive()) {
                        if (alarmDataModel.getUpperLimit() <= temp) {
                            alarmDataModel.setLastAlarmTime(System.currentTimeMillis());
                            playAlarm(alarms[alarmDataModel.getSelectedUpperSound()], 2);
                        }
                    }
                    if (alarmDataModel.isLowerLimitActive()) {
                        if (alarmDataModel.getLowerLimit() >= temp) {
                            alarmDataModel.setLastAlarmTime(System.currentTimeMillis());
                            playAlarm(alarms[alarmDataModel.getSelectedLowerSound()], 2);
                        }
                    }
                }
            }

            view.postDelayed(this, 2000);
        }
    };

    /**
     * Shows a title-less dialog with a transparent background, holding the device name and battery
     * percentage. Its OK button dismisses it. Nothing opens when there are no devices.
     */
    private void showBatteryInfoDialog() {
        if (Constants.ALLDEVICES.getDeviceCount() > 0) {
            String batLevel = getString(R.string.batteryLevel);
            String level = batLevel + ": " + Constants.ALLDEVICES.getBatteryLevel() + "%";

            String name = Constants.ALLDEVICES.getDeviceName();
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            View dialogView = View.inflate(getContext(), R.layout.dialog_batteryinfo, null);
            TextView temp = (TextView) dialogView.findViewById(R.id.batteryLevel_name);
            temp.setText(name);
            temp = (TextView) dialogView.findViewById(R.id.batterLevel_level);
            temp.setText(level);
            dialogView.findViewById(R.id.batterLevel_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(dialogView);

            dialog.show();
        }
    }

    /**
     * Reuses the battery dialog layout with the sleep-time text in place of the level. It opens
     * only for Bluetooth devices.
     */
    private void showSleepTimeDialog() {

        if (Constants.ALLDEVICES.getDeviceCount() > 0) {
            Device device = Constants.ALLDEVICES.getCurrentDevice();
            if (device instanceof BluetoothDeviceData) {
                BluetoothDeviceData data = (BluetoothDeviceData) device;
                String sleepTimeString = getString(R.string.sleepTimeRemaining) + " " + data.getSleepTime() + " Minutes";

                String name = Constants.ALLDEVICES.getDeviceName();
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                View dialogView = View.inflate(getContext(), R.layout.dialog_batteryinfo, null);
                TextView temp = (TextView) dialogView.findViewById(R.id.batteryLevel_name);
                temp.setText(name);
                temp = (TextView) dialogView.findViewById(R.id.batterLevel_level);
                temp.setText(sleepTimeString);
                dialogView.findViewById(R.id.batterLevel_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);

                dialog.show();
            }
        }
    }

    /**
     * Public hook that re-initialises the chart, applies the chosen background or the default one,
     * and starts or stops the endless fade on the recording indicator. The fade is stopped only
     * when recording is off and an animation is running.
     */
    public void updateBackground() {
        initGraph();
        addLimitLines();
        if (Helper.BACKGROUNDID != -1) {
            mainBackground.setBackgroundResource(Helper.BACKGROUNDID);
        } else {
            mainBackground.setBackgroundResource(R.drawable.backgr);
        }

        if (Constants.isGraphRecording) {
            recordAnimateImage.setVisibility(View.VISIBLE);
            recordAnimateString = YoYo.with(Techniques.FadeIn)
                    .duration(600)
                    .repeat(YoYo.INFINITE)
                    .repeatMode(YoYo.REVERSE)
                    .playOn(recordAnimateImage);
        } else if (recordAnimateString != null) {
            recordAnimateString.stop();
            recordAnimateImage.setVisibility(View.INVISIBLE);
            recordAnimateString = null;
        }
    }

    /**
     * Sets the flag before anything else, so updateAlarm stops checking. The popup opens before
     * the player, so the OK button exists even if the sound fails. The asset is played in a loop
     * at full volume. On any failure the flag is reset, while the popup stays open.
     */
    private void playAlarm(String fileName, int probeNumber) {
        try {

            isAlarmPlaying = true;
            showAlarmPopUpDialog(probeNumber);
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = getActivity().getAssets().openFd(fileName);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            isAlarmPlaying = false;
        }
    }

    /**
     * Clears the flag in every case, so the next updateAlarm tick checks again; the player is
     * stopped and released only while it is playing.
     */
    private void stopAlarm() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isAlarmPlaying = false;
    }

    private void showAlarmPopUpDialog(int probeNumber) {

        String alarmMessage = "The temperature crossed your threshold for Probe " + probeNumber + ". Press OK to acknowledge. Alarm will be temporarily disabled for " + Helper.ALARM_RECOVERY_TIME + " min";
        // The popup cannot be cancelled, so OK is the only way to dismiss it and stop the sound.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setCancelable(false)
                .setMessage(alarmMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Lets stop it
                        stopAlarm();

                    }
                });

        builder.show();
    }

    /**
     * Appends the current Celsius reading, timestamped in seconds, to the shared
     * Constants.snapShotRecord list, and keeps only the newest 500 by dropping the oldest. At one
     * record per 100 ms updateGraph tick, 500 records span about 50 seconds. Channel 2 is filled
     * for dual probes except product ids 102 and 113.
     */
    private void updateGraphRecordForSnapShot() {
        GraphRecord graphRecord = new GraphRecord();
        long time = System.currentTimeMillis() / 1000;
        float data1 = Constants.ALLDEVICES.getTemperatureInCelsius(1);
        float data2;

        graphRecord.setTime(time);

        graphRecord.setData1(data1);

        if (Constants.ALLDEVICES.isDualProbe() && Constants.ALLDEVICES.getCurrentDevice().getProductId() != 102 && Constants.ALLDEVICES.getCurrentDevice().getProductId() != 113) {
            data2 = Constants.ALLDEVICES.getTemperatureInCelsius(2);
            graphRecord.setData2(data2);
        }

        Constants.snapShotRecord.add(graphRecord);
        if (Constants.snapShotRecord.size() > 500) {
            Constants.snapShotRecord.remove(0);
        }
    }

    /**
     * Opens a dialog with three options. Saving runs ShareAsyncTask with its toast flag on and
     * does not wait. The two send options run it with a fixed prefix and block on get() until the
     * file is written. They then build a FileProvider Uri for the file in the returned folder and
     * pass it to share with a target identifier.
     */
    private void openShareDialog() {
        View shareDialogView = View.inflate(getContext(), R.layout.dialog_share, null);

        TextView temp = (TextView) shareDialogView.findViewById(R.id.shareDialog_saveInLibrary);

        TextView sendByEmail = (TextView) shareDialogView.findViewById(R.id.shareDialog_sendByEmail);
        TextView facebook = (TextView) shareDialogView.findViewById(R.id.shareDialog_facebook);

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(100, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCanceledOnTouchOutside(false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this pattern "hh" is the 12-hour clock hour.
                CharSequence now = DateFormat.format("hhmmss", new Date().getTime());
                Calendar cal = Calendar.getInstance();
                Date date = cal.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                String dateFormated = sdf.format(date);
                ShareAsyncTask shareAsyncTask = new ShareAsyncTask();
                dialog.dismiss();
                shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dateFormated + "_" + now + ".png", "true");
            }
        };

        temp.setOnClickListener(listener);

        sendByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "";
                try {
                    ShareAsyncTask shareAsyncTask = new ShareAsyncTask();
                    // get() blocks the UI thread until doInBackground returns. onPreExecute has
                    // already run on this thread inside executeOnExecutor, so the capture happens
                    // before the dialog is dismissed.
                    String[] paths = shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "iCelsius_Screenshot", "false").get();
                    path = paths[0];
                } catch (Exception e) {

                }
                dialog.dismiss();
                File imagePath = new File(path + "/iCelsius_Screenshot.jpg");
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(getContext(), "com.draverio.icelsius2.fileprovider", imagePath);
                String bodyText = "This image was generated by the " + Html.fromHtml("<html><a href=\"hhtp://www.product.example/\">iCelsius</a></html>") + " application.";
                share("gmail", uri, bodyText, path);
            }
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "";
                try {
                    ShareAsyncTask shareAsyncTask = new ShareAsyncTask();
                    String[] paths = shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "iCelsius_Screenshot", "false").get();
                    path = paths[0];
                } catch (Exception e) {

                }
                dialog.dismiss();
                File imagePath = new File(path + "/iCelsius_Screenshot.jpg");
                Uri uri = FileProvider.getUriForFile(getContext(), "com.draverio.icelsius2.fileprovider", imagePath);
                String bodyText = "iCelsius";
                share("facebook", uri, bodyText, path);
            }
        });
        dialog.setContentView(shareDialogView);
        dialog.show();

    }

    /**
     * Lists the activities that handle an image ACTION_SEND and builds one targeted intent for
     * each activity whose package or class name contains appIdentifier in lower case. The first
     * matching intent becomes the chooser's main intent, and the rest become initial intents. When
     * nothing is installed at all, the method does nothing.
     */
    private void share(String appIdentifier, Uri uri, String bodyText, String cacheFolderPath) {

        try {
            final List<Intent> intentList = new ArrayList<>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");

            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    if (!resolveInfo.activityInfo.packageName.toLowerCase().contains(appIdentifier) && !resolveInfo.activityInfo.name.toLowerCase().contains(appIdentifier))
                        continue;

                    intent.putExtra(Intent.EXTRA_SUBJECT, "iCelsius");
                    intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    intentList.add(intent);
                }

                // With no matching activity, remove(0) throws and the catch block handles it.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                startActivityForResult(chooserIntent, 1);
            }
        } catch (Exception e) {
            if (appIdentifier.equals("facebook")) {
                Toast.makeText(getContext(), "Please install the Facebook App in order to use this feature.", Toast.LENGTH_SHORT).show();
                new File(cacheFolderPath + "/iCelsius_Screenshot.jpeg").delete();
            }
        }

    }

    /**
     * params[0] is the file name prefix and params[1] is "true" when the user should get a toast.
     * The result is {pictures directory, null}. It is returned once the screen drawn before the
     * task started is written.
     */
    private class ShareAsyncTask extends AsyncTask<String, Void, String[]> {
        /**
         * Screen bitmap captured in onPreExecute on the UI thread and written in doInBackground.
         */
        private Bitmap b;

        @Override
        protected String[] doInBackground(final String... params) {

            // The screen drawn in onPreExecute is written before the folder is returned, so a share
            // that waits for this task finds the file.
            String file = params[0];
            boolean savedImage = false;
            final File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            try {

                // Named prefix + ".jpg", the name the email and Facebook shares attach.
                File f = new File(storageDir, file + ".jpg");
                // FileOutputStream truncates an existing file, so each share overwrites the file
                // of the same name.
                f.createNewFile();


                FileOutputStream bos = new FileOutputStream(f);
                // PNG compression is lossless, so the quality argument is ignored.
                b.compress(Bitmap.CompressFormat.PNG, 50, bos);
                bos.flush();
                bos.close();
                savedImage = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (params[1].equals("true")) {
                if (savedImage) {
                    // Toasts must be shown on the UI thread, and this code runs on the
                    // task's worker thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Image saved in " + storageDir.getPath() + "/iCelsius folder", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Image could not be saved. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // The first element is the app's external pictures folder, where the file was written;
            // the second is always null.
            return new String[]{getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString(), null};
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The window is drawn and its drawing cache toggled here, on the UI thread, the only
            // thread that may touch the views.
            View upperView1 = getActivity().getWindow().getDecorView().getRootView();
            upperView1.setDrawingCacheEnabled(true);
            b = Bitmap.createBitmap(upperView1.getDrawingCache());
            upperView1.setDrawingCacheEnabled(false);
        }

        @Override
        protected void onPostExecute(String[] s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Called through the listener registered in onAttach. The chart is emptied, so the next
     * updateGraph tick rebuilds it with a fresh back-fill.
     */
    @Override
    public void onProbeChange() {
        Log.e("OnProbeChanged", "called");
        clearGraph();
        graphView.clear();
    }

    /**
     * Upper-case hex digits indexed by nibble value.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two hex digits, high nibble first, so the output is twice the input
     * length. Masking with 0xFF makes negative bytes map to 0 to 255. Example: {0x1F, (byte) 0xA0}
     * gives "1FA0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Parses the local value two characters at a time, the first character as the high nibble. A
     * 12-character string gives 6 bytes. Example: the pair "A3" gives (10 << 4) + 3 = 163, stored
     * as the byte -93.
     */
    public static byte[] hexStringToByteArray(String s) {
        String value = "1A001109c927";
        int len = value.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                    + Character.digit(value.charAt(i+1), 16));
        }
        return data;
    }
}
