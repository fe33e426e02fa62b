/*
 * Shows the sensor that MainActivity currently observes: live readings on a single-probe or
 * dual-probe card, battery, connection and alarm icons, a status line, and a scrolling line chart
 * of the model's graph data. MainActivity owns the device list, the current MAC address and the
 * connection type, and this fragment registers as its observer in onAttach. Most callbacks move to
 * the UI thread, look the device up again by MAC and list type, and refresh the matching card. Two
 * runnables post themselves again after each run, one redrawing the chart every 100 ms and one
 * refreshing the status text, alarm icon and limits every second. Both are removed in onDetach.
 */
package com.draverio.iCelsius2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.DualEZModel;
import com.draverio.iCelsius2.dataModel.EZModel;
import com.draverio.iCelsius2.dataModel.EntryTime;
import com.draverio.iCelsius2.dataModel.ICelsiusBluetoothModel;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.dataModel.ICelsiusRemoteModel;
import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.dataModel.ReceptorModel;
import com.draverio.iCelsius2.dataModel.SentinelTiltModel;
import com.draverio.iCelsius2.dataModel.TiltModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.interfaces.MyObserver;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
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
import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Most observer callbacks wrap their work in runOnUiThread, so the view changes happen on the main
 * thread whichever thread delivers the event.
 */
public class DashboardFragment extends Fragment implements MyObserver {

    /**
     * Set in onAttach and again in onCreateView. The handlers below use it without a check, so
     * they rely on the fragment being attached.
     */
    private @org.jetbrains.annotations.Nullable MainActivity activity;
    /**
     * Filled by populateUI from the inflated layout. They stay null until onCreateView has run.
     */
    private ImageView connectionIcon, batteryIcon, infoIcon, alarmIcon;
    private TextView singleProbeTemperature, singleProbeUnit, singleProbeAlarmHigh, singleProbeAlarmLow, notificationView;
    private TextView dualProbeTemperature1, dualProbeTemperature2, dualProbeUnit1, dualProbeUnit2, dualProbe1AlarmHigh, dualProbe2AlarmHigh, dualProbe1AlarmLow, dualProbe2AlarmLow;
    /**
     * Only one of the two cards is shown at a time, and toggleProbeView decides which. The other
     * card is made INVISIBLE, so it keeps its place in the layout.
     */
    private View singleProbeView, dualProbeView;

    /**
     * A null data object means no model is bound yet. Each data callback checks for that and binds
     * the model's getGraphData result only once. Later readings are drawn by the 100 ms loop, not
     * by the callbacks.
     */
    private LineChart graphView;
    /**
     * Its label doubles as the recording state. The click handler compares the text to "recording"
     * ignoring case, and onDeviceSelected resets it from the model's isRecording.
     */
    private TextView startRecording;

    /**
     * The inflated root. It is also the view whose message queue runs notificationDisplayRunnable.
     */
    private View view;
    /**
     * Reads activity.deviceList directly instead of holding a copy, so every place that may change
     * the list calls notifyDataSetChanged.
     */
    private DeviceListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. populateUI reads this field, so it must be
        // assigned first.
        view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        this.activity = (MainActivity) getActivity();

        // Must run before any listener is wired below, because it is what fills the widget fields
        // they use.
        populateUI();

        Spinner deviceList = view.findViewById(R.id.dashboard_sensorListSpinner);
        adapter = new DeviceListAdapter();
        deviceList.setAdapter(adapter);
        // The spinner opens on the sensor MainActivity observes, so leaving the dashboard and
        // coming back keeps the chosen sensor.
        int observed = activity.deviceList.indexOf(activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType()));
        // indexOf returns -1 when the current device is not in the list, and the spinner then
        // keeps its default first position.
        if (observed >= 0) deviceList.setSelection(observed);
        deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position that the list no longer has, for example after devices
                // were removed.
                if (position < activity.deviceList.size()){
                    ICelsiusModel model = activity.deviceList.get(position);
                    // Nothing is redrawn here. The fragment only tells MainActivity which device
                    // to observe, and the observer callbacks, chiefly onDeviceSelected, update the
                    // view.
                    activity.updateObserverMac(model.getMacAddress(), model.getConnectionType());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapter.notifyDataSetChanged();
        // Left blank until a data callback sets the image for the model's connection type.
        connectionIcon.setImageResource(0);
        // The tap only opens configuration for some models; showConfigureFragment applies the
        // checks.
        connectionIcon.setOnClickListener(view -> showConfigureFragment());

        //set icon images to 0 as default
        batteryIcon.setImageResource(0);
        // Hidden until the notification runnable finds a current model.
        infoIcon.setVisibility(View.INVISIBLE);
        infoIcon.setOnClickListener(v->displaySensorInfo());
        alarmIcon.setImageResource(0);
        alarmIcon.setOnClickListener(v->{
        });


        singleProbeUnit.setOnClickListener(v -> {
            // This flips the app-wide unit, not just this card, and only while a degree symbol is
            // shown, as updateUnit does. The graph values are converted before the symbol is
            // refreshed, and the choice is then stored in settings.
            String unit = singleProbeUnit.getText().toString();
            // Any other text, such as the empty string set by onNoDevice or a unit that is not a
            // temperature, leaves the setting unchanged.
            if (!unit.equals("\u2103") && !unit.equals("\u2109")) return;
            Helper.isCelsius = !Helper.isCelsius;
            ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
            activity.convertGraphValuesForSensors();
            singleProbeUnit.setText(model.getUnitSymbol(1));
            ICelsius.getInstance().updateSettings("measurementUnit", Helper.isCelsius);
        });
        // The dual-card units flip the same global setting through updateUnit. Their text is not
        // rewritten there and is refreshed by the next data callback.
        dualProbeUnit1.setOnClickListener(v -> updateUnit(1));
        dualProbeUnit2.setOnClickListener(v -> updateUnit(2));

        startRecording.setOnClickListener( v ->{
            // With an empty device list the tap does nothing.
            if (activity.deviceList.size() > 0){
                // The button text is the only record of state the handler checks. Stopping or
                // starting is sent to the current model, and the label is then switched.
                if (startRecording.getText().toString().toLowerCase().equals("recording")){
                    ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
                    model.stopRecording();
                    startRecording.setText(R.string.startRecording);
                }else{
                    ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
                    model.startRecording();
                    startRecording.setText(R.string.recording);
                }
            }
        });

        // Must run before the graph loop is posted, because it resets chartScrolled and xMinRange,
        // which invalidateGraph reads.
        initializeGraphView();
        // Each runnable posts itself again at the end of its run. One post here starts a loop that
        // lasts until removeCallbacks is called in onDetach; onNoDevice also stops the graph loop.
        view.post(notificationDisplayRunnable);
        // Posted on the chart so its first pass runs after the chart has been laid out.
        graphView.post(updateGraphRunnable);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Runs before onCreateView, so observer events can arrive before the widget fields are
        // set.
        super.onAttach(context);
        this.activity = (MainActivity) context;
        // From here on MainActivity can call any of the MyObserver methods below.
        activity.addBeaconObserver(this);
    }

    @Override
    public void onDetach() {
        // If no view was ever created, graphView and view are null and removeCallbacks throws. The
        // catch still lets super.onDetach run, but the steps after the failing one are skipped.
        try {
            activity.removeBeaconObserver(this);
            // Stops both loops. Without this they would keep running against a detached fragment.
            graphView.removeCallbacks(updateGraphRunnable);
            view.removeCallbacks(notificationDisplayRunnable);

        } catch (Exception e) {
           e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up every widget once and caches it in the fields. toggleProbeView calls it again if
     * the card fields are still null.
     */
    private void populateUI() {
        try {
            // Without an inflated layout the dashboard cannot work, so the whole activity is
            // finished instead.
            if (this.view == null){
                activity.finish();
                return;
            }

            this.singleProbeView = view.findViewById(R.id.dashboard_singleProbeCard);
            this.dualProbeView = view.findViewById(R.id.dashboard_dualProbeView);
            this.notificationView = view.findViewById(R.id.dashboard_notificationText);
            this.connectionIcon = view.findViewById(R.id.dashboard_connectionIcon);
            this.batteryIcon = view.findViewById(R.id.dashboard_batteryIcon);
            this.infoIcon = view.findViewById(R.id.dashboard_infoIcon);
            this.alarmIcon = view.findViewById(R.id.dashboard_alarmIcon);
            this.singleProbeTemperature = view.findViewById(R.id.dashboard_singleProbeTemperature);
            this.singleProbeUnit = view.findViewById(R.id.dashboard_singleProbeUnit);
            this.singleProbeAlarmHigh = view.findViewById(R.id.dashboard_alarmHighLimit);
            this.singleProbeAlarmLow = view.findViewById(R.id.dashboard_alarmLowLimit);
            this.dualProbeTemperature1 = view.findViewById(R.id.dashboard_dualProbe_temperature1);
            this.dualProbeTemperature2 = view.findViewById(R.id.dashboard_dualProbe_temperature2);
            this.dualProbeUnit1 = view.findViewById(R.id.dashboard_dualProbe_unit1);
            this.dualProbeUnit2 = view.findViewById(R.id.dashboard_dualProbe_unit2);
            this.dualProbe1AlarmHigh = view.findViewById(R.id.dashboard_dualProbe_hightLimit);
            this.dualProbe2AlarmHigh = view.findViewById(R.id.dashboard_dualProbe_highLimit2);
            this.dualProbe1AlarmLow = view.findViewById(R.id.dashboard_dualProbe_lowLimit);
            this.dualProbe2AlarmLow = view.findViewById(R.id.dashboard_dualProbe_lowLimit2);

            this.graphView = view.findViewById(R.id.dashboard_graphView);
            this.startRecording = view.findViewById(R.id.dashboard_startRecording);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toogle the visiblity of single probe and dual probe
     *
     * @param isDual true if dual probe is connected
     * @return boolean
     */
    private boolean toggleProbeView(boolean isDual) {
        try {
            // Covers calls that arrive before onCreateView has populated the fields.
            if (this.singleProbeView == null || this.dualProbeView == null){
                populateUI();
            }
            // Dual mode shows the two-value card and hides the single card, and single mode does
            // the reverse.
            singleProbeView.setVisibility(isDual ? View.INVISIBLE : View.VISIBLE);
            dualProbeView.setVisibility(isDual ? View.VISIBLE : View.INVISIBLE);
            return true;
        }catch (NullPointerException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Display the connection icon
     *
     * @param model device
     */
    private void toggleConnectionIcon(@org.jetbrains.annotations.Nullable ICelsiusModel model) {

        // Callbacks can arrive before the layout exists. Returning here leaves the activity's
        // connection type untouched as well.
        if (this.connectionIcon == null){
            return;
        }

        if (model != null) {
            // Besides the icon, this stores the model's connection type on the activity. Every
            // later lookup in this class passes activity.getConnectionType() to getDeviceInList,
            // so this call decides which list those lookups search.
            switch (model.getConnectionType()) {
                case BLUETOOTH:
                    connectionIcon.setImageResource(R.drawable.ic_bluetooth);
                    activity.setConnectionType(ConnectionType.BLUETOOTH);
                    break;
                case WIFI:
                    connectionIcon.setImageResource(R.drawable.ic_wifi);
                    activity.setConnectionType(ConnectionType.WIFI);
                    break;
                case REMOTE:
                    connectionIcon.setImageResource(R.drawable.ic_baseline_cloud_24);
                    activity.setConnectionType(ConnectionType.REMOTE);
                    break;
                default:
                    // Any other connection type blanks the icon and stores NONE.
                    connectionIcon.setImageResource(0);
                    activity.setConnectionType(ConnectionType.NONE);
                    break;
            }
        }else{
            // A null model clears only the icon. The connection type stored on the activity keeps
            // its last value.
            connectionIcon.setImageResource(0);
        }
    }

    @Override
    public void onICelsiusBluetoothData(@NotNull String macAddress) {

        activity.runOnUiThread(()->{
            // Looks the MAC up in the Bluetooth list only. It returns null when the device is
            // gone, and the cast of null is harmless.
            ICelsiusBluetoothModel bluetoothModel = (ICelsiusBluetoothModel) activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);
            // Called before the null check, so a vanished device still blanks the connection icon.
            toggleConnectionIcon(bluetoothModel);
            if (bluetoothModel == null){
                return;
            }
            toggleProbeView(bluetoothModel.isDual());
            // Refreshes the spinner labels, since display names come from the models.
            adapter.notifyDataSetChanged();
            // Updating live temperature data
            if (bluetoothModel.getProductId() == 0){
                this.singleProbeTemperature.setText("-.-");
            }else{
                if (bluetoothModel.isDual()){
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(bluetoothModel.getTemperature1(), bluetoothModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(bluetoothModel.getTemperature2(), bluetoothModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(bluetoothModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(bluetoothModel.getUnitSymbol(2));
                }else{
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(bluetoothModel.getTemperature1(), bluetoothModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(bluetoothModel.getUnitSymbol(1));
                }
            }
            // Binds the chart only when nothing is bound yet, for example after clearGraph.
            // Rebinding on every reading would be redundant because the 100 ms loop redraws the
            // data.
            if (graphView.getData() == null){
                setGraphLineData(bluetoothModel);
            }
        });

    }

    @Override
    public void onICelsiusWiFiData(@NotNull String macAddress) {

        activity.runOnUiThread(()->{
            ICelsiusWirelessModel wirelessModel = (ICelsiusWirelessModel) activity.getDeviceInList(macAddress, ConnectionType.WIFI);
            toggleConnectionIcon(wirelessModel);
            if (wirelessModel == null){
                return;
            }
            toggleProbeView(wirelessModel.isDual());
            adapter.notifyDataSetChanged();
            // Updating live temperature data
            if (wirelessModel.getProductId() == 0){
                this.singleProbeTemperature.setText("-.-");
            }else{
                if (wirelessModel.isDual()){
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(wirelessModel.getTemperature1(), wirelessModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(wirelessModel.getTemperature2(), wirelessModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(wirelessModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(wirelessModel.getUnitSymbol(2));
                }else{
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(wirelessModel.getTemperature1(), wirelessModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(wirelessModel.getUnitSymbol(1));
                }
            }
            if (graphView.getData() == null){
                setGraphLineData(wirelessModel);
            }
        });
    }

    @Override
    public void onICelsiusRemoteData(@NotNull String macAddress) {

        activity.runOnUiThread(()->{
            ICelsiusRemoteModel remoteModel = (ICelsiusRemoteModel) activity.getDeviceInList(macAddress, ConnectionType.REMOTE);
            toggleConnectionIcon(remoteModel);
            if (remoteModel == null){
                return;
            }
            toggleProbeView(remoteModel.isDual());
            adapter.notifyDataSetChanged();
            // Updating live temperature data
            if (remoteModel.getProductId() == 0){
                this.singleProbeTemperature.setText("-.-");
            }else{
                if (remoteModel.isDual()){
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(remoteModel.getTemperature1(), remoteModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(remoteModel.getTemperature2(), remoteModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(remoteModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(remoteModel.getUnitSymbol(2));
                }else{
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(remoteModel.getTemperature1(), remoteModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(remoteModel.getUnitSymbol(1));
                }
            }
            if (graphView.getData() == null){
                setGraphLineData(remoteModel);
            }
        });

    }

    @Override
    public void onProbeChanged(@NotNull String macAddress) {
        activity.runOnUiThread(()->{
            // Empties the chart. Because clearGraph ends with Chart.clear, the data becomes null
            // and the next data callback binds the model's graph data again.
            clearGraph();
        });
    }

    @Override
    public void onReceptorNotificationReceived(@NotNull String macAddress) {

        activity.runOnUiThread(()->{
            // Receptors are looked up in the Bluetooth list.
            ReceptorModel receptorModel = (ReceptorModel) activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);
            if (receptorModel != null) {

                // The dual card is used only for the product id that reports humidity, with
                // temperature on the first line and humidity on the second. Every other receptor
                // uses the single card.
                toggleProbeView(receptorModel.getProductId() == Constants.ICBLUE_RH_PRODUCT_ID);
                toggleConnectionIcon(receptorModel);
                adapter.notifyDataSetChanged();

                if (receptorModel.getProductId() == Constants.ICBLUE_RH_PRODUCT_ID) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(
                                    receptorModel.getTemperature(), receptorModel.getUnitSymbol(1)));
                    // Humidity passes through getFormattedTemperature as well. Its unit symbol is
                    // not a temperature symbol, so Helper.getTemperature is called with
                    // isTemperature false.
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(receptorModel.getHumidity(),
                                    receptorModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(receptorModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(receptorModel.getUnitSymbol(2));
                } else {
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(
                                    receptorModel.getTemperature(), receptorModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(receptorModel.getUnitSymbol(1));
                }
                if (graphView.getData() == null){
                    setGraphLineData(receptorModel);
                }
            }
        });
    }

    @Override
    public void onTiltNotificationReceived(@NotNull String macAddress) {
        activity.runOnUiThread(() -> {
            SentinelTiltModel tiltModel = (SentinelTiltModel) activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);

            if (tiltModel != null) {
                // Tilt sensors always use the two-value card, with roll on the first line and
                // pitch on the second.
                toggleProbeView(true);
                toggleConnectionIcon(tiltModel);
                adapter.notifyDataSetChanged();

                // Angles go through the temperature formatter. The unit symbol decides how
                // Helper.getTemperature formats them, and values of 320 or more in magnitude show
                // as infinity.
                this.dualProbeTemperature1.setText(
                        getFormattedTemperature(tiltModel.getRoll(), tiltModel.getUnitSymbol(1)));
                this.dualProbeTemperature2.setText(
                        getFormattedTemperature(tiltModel.getPitch(), tiltModel.getUnitSymbol(2)));
                this.dualProbeUnit1.setText(tiltModel.getUnitSymbol(1));
                this.dualProbeUnit2.setText(tiltModel.getUnitSymbol(2));

                if (graphView.getData() == null) {
                    setGraphLineData(tiltModel);
                }
            }
        });
    }

    @Override
    public void onTiltBeaconNotificationReceived(@NotNull String macAddress) {

        activity.runOnUiThread(() -> {
            // Same display as the other tilt callback, but for the TiltModel type.
            TiltModel tiltModel = (TiltModel) activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);

            if (tiltModel != null) {
                toggleProbeView(true);
                toggleConnectionIcon(tiltModel);

                this.dualProbeTemperature1.setText(
                        getFormattedTemperature(tiltModel.getRoll(), tiltModel.getUnitSymbol(1)));
                this.dualProbeTemperature2.setText(
                        getFormattedTemperature(tiltModel.getPitch(), tiltModel.getUnitSymbol(2)));
                this.dualProbeUnit1.setText(tiltModel.getUnitSymbol(1));
                this.dualProbeUnit2.setText(tiltModel.getUnitSymbol(2));

                if (graphView.getData() == null) {
                    setGraphLineData(tiltModel);
                }
            }
        });

    }

    @Override
    public void onDeviceFound() {
        // A new device only changes the spinner's list, so nothing else is redrawn.
        activity.runOnUiThread(()-> adapter.notifyDataSetChanged());
    }


    @Override
    public void onNoDevice() {
        activity.runOnUiThread(()->{
            // Texts are cleared only when the card widgets exist, which toggleProbeView reports by
            // returning true.
            if (toggleProbeView(false)) {
                this.singleProbeTemperature.setText("");
                this.dualProbeTemperature1.setText("");
                this.dualProbeTemperature2.setText("");
                this.dualProbeUnit1.setText("");
                this.dualProbeUnit2.setText("");
                this.singleProbeUnit.setText("");
            }
            toggleConnectionIcon(null);
            // Stops the graph loop. onDeviceSelected posts it again when a sensor is picked.
            graphView.removeCallbacks(updateGraphRunnable);
            clearGraph();
            adapter.notifyDataSetChanged();
            // Hidden until onDeviceSelected shows it for a new model.
            startRecording.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onBatteryReceived(int level, @NotNull String macAddress) {
        activity.runOnUiThread(()->{
            // The comparisons are strict and tried from the top. For example, 81 shows full, 80
            // shows three quarters, 41 shows half, 21 shows a quarter, and 20 or less shows empty.
            // The MAC address is not used.
            if (level > 80) {
                this.batteryIcon.setImageResource(R.drawable.ic_battery_full);
            } else if (level > 60) {
                this.batteryIcon.setImageResource(R.drawable.ic_battery_three_quarters);
            } else if (level > 40) {
                this.batteryIcon.setImageResource(R.drawable.ic_battery_half);
            } else if (level > 20) {
                this.batteryIcon.setImageResource(R.drawable.ic_battery_quarter);
            } else {
                this.batteryIcon.setImageResource(R.drawable.ic_battery_empty);
            }
        });
    }

    @Override
    public void onDeviceSelected(@NotNull String macAddr, @NotNull ConnectionType type) {
        activity.runOnUiThread(() -> {
            // Removing the loop before posting it keeps exactly one graph loop running, even if it
            // was already active.
            graphView.removeCallbacks(updateGraphRunnable);
            graphView.post(updateGraphRunnable);
            // Every step below refers to this model.
            ICelsiusModel model = activity.getDeviceInList(macAddr, type);
            toggleProbeView(model.isDual());
            // The previous sensor's limit lines go; addLimitLines puts this one's back.
            graphView.getAxisLeft().getLimitLines().clear();
            // Rebinds the chart even when data is already set, so the chart switches to the newly
            // selected sensor.
            setGraphLineData(model);
            toggleConnectionIcon(model);
            // Reuses the battery thresholds with the level the model currently stores.
            onBatteryReceived(model.getBatteryLevel(), macAddr);
            // The spinner follows the chosen model; moving it selects the same model again, once.
            Spinner sensors = view.findViewById(R.id.dashboard_sensorListSpinner);
            int position = activity.deviceList.indexOf(model);
            if (sensors.getSelectedItemPosition() != position) sensors.setSelection(position);
            startRecording.setVisibility(View.VISIBLE);
            // Restores the recording label from the model's own state, so the button matches the
            // sensor rather than the last tap.
            startRecording.setText(activity.getDeviceInList(macAddr, type).isRecording() ? "Recording" : "Start Recording");
            adapter.notifyDataSetChanged();
            // Fills the probe texts right away instead of waiting for the next reading.
            updateUI(model);
        });

    }

    @Override
    public void onCommandSent() {

    }

    @Override
    public void onAccountsPermission(boolean hasPermission) {

    }

    @Override
    public void onScanApComplete() {

    }

    @Override
    public void onEZDataUpdated(@NotNull String macAddress) {
        // Looked up in the Bluetooth list and cast to EZModel for the temperature. Only the single
        // card is updated.
        ICelsiusModel model = activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);
        toggleConnectionIcon(model);
        // Updating live temperature data
        this.singleProbeTemperature.setText(
                getFormattedTemperature(((EZModel) model).getTemperature(),
                        model.getUnitSymbol(1)));
        this.singleProbeUnit.setText(model.getUnitSymbol(1));
        if (graphView.getData() == null) {
            setGraphLineData(model);
        }
    }

    @Override
    public void onDualEZUpdated(@NotNull String macAddress) {

        // The dual variant casts to DualEZModel and fills both lines of the two-value card.
        ICelsiusModel model = activity.getDeviceInList(macAddress, ConnectionType.BLUETOOTH);
        toggleConnectionIcon(model);

        this.dualProbeTemperature1.setText(
                getFormattedTemperature(((DualEZModel) model).getTemperature1(), model.getUnitSymbol(1)));
        this.dualProbeTemperature2.setText(
                getFormattedTemperature(((DualEZModel) model).getTemperature2(), model.getUnitSymbol(2)));
        this.dualProbeUnit1.setText(model.getUnitSymbol(1));
        this.dualProbeUnit2.setText(model.getUnitSymbol(2));
        if (graphView.getData() == null) {
            setGraphLineData(model);
        }

    }

    @Override
    public void onAccessPointReceived(@NotNull String scanData) {

    }

    /**
     * Format the temperature, showing the integer part in a bigger font.
     * Readings out of range are shown as infinity.
     *
     * @param temperature temperature in float
     * @param unitSymbol unit symbol of the reading
     * @return string  in spannableString
     */
    private SpannableString getFormattedTemperature(float temperature, String unitSymbol) {

        // A null unit symbol or an unexpected string from Helper also lands in the catch and shows
        // the placeholder.
        try {
            // Any reading of magnitude 320 or more shows the infinity symbol. For example, 319.9
            // is formatted normally, while 320 and -320 are not.
            if (temperature >= 320 || temperature <= -320) {
                return new SpannableString("\u221E");
            }
            // isTemperature is true only when the symbol is one of the two degree symbols.
            // Humidity and angle readings pass false to Helper.getTemperature.
            boolean isTemperature = unitSymbol.equals("\u2103") || unitSymbol.equals("\u2109");
            String tempReading = Helper.getTemperature(temperature, isTemperature);
            SpannableString result = new SpannableString(tempReading);

            // Enlarges everything before the first '.' by 1.5. For "23.4" the span covers "23". If
            // the text has no '.', indexOf returns -1, setSpan throws, and the catch returns the
            // placeholder.
            result.setSpan(new RelativeSizeSpan(1.5f), 0, tempReading.indexOf("."), 0);
            return result;
        } catch (Exception e) {
            return new SpannableString("-.-");
        }
    }

    private void initializeGraphView() {
        // The chart can be dragged and zoomed horizontally only, because vertical scaling is off.
        graphView.setDragEnabled(true);
        graphView.setScaleEnabled(true);
        graphView.setScaleXEnabled(true);
        graphView.setScaleYEnabled(false);
        graphView.setDrawGridBackground(true);
        graphView.setPinchZoom(true);
        // The later call wins, so no grid background is drawn.
        graphView.setDrawGridBackground(false);

        //create scrolling actions
        graphView.setOnChartGestureListener(new OnChartGestureListener() {

            // True between gestures. onChartTranslate treats a drag as a user scroll only while a
            // gesture is in progress.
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
                // after zooming, the minimum visible range should be 20 points
                xMinRange = 20;
                // Setting chartScrolled stops invalidateGraph from jumping to the newest entry, so
                // the zoomed view stays where the user left it.
                if (!chartScrolled)
                    chartScrolled = true;

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

                try {
                    // The user counts as away from the newest data when the right edge is more
                    // than 5 x-units short of the last x. For example, with an xMax of 600, a
                    // right edge at 590 is away and 596 is at the end.
                    if (graphView.getHighestVisibleX() < graphView.getLineData().getXMax() - 5f) {
                        // Only a rightward drag during an active gesture marks the chart as
                        // scrolled by the user.
                        if (dX > 0 && !scrollEnded) {
                            chartScrolled = true;
                        }
                    } else {
                        //reset the visible xrange when scrolled to the end
                        chartScrolled = false;
                        LineData data = graphView.getLineData();
                        // once it is reached to the end, define the timespan by the range of data it is showing.
                        xMinRange = 300;
                        if (data != null) {
                            graphView.moveViewToX(data.getEntryCount());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        //add legend
        Legend legend = graphView.getLegend();
        legend.setEnabled(true);
        legend.setDrawInside(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.BLACK);

        // remove description
        Description description = new Description();
        // An empty description stops the chart from drawing its default description label.
        description.setText("");
        graphView.setDescription(description);

        XAxis xAxis;
        {   // // X-AXIS
            xAxis = graphView.getXAxis();
            xAxis.setTextColor(Color.BLACK);
            xAxis.setDrawGridLines(false);
            xAxis.setAvoidFirstLastClipping(false);
            xAxis.setEnabled(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawLabels(true);
            // Turns an x value into a clock time. The value is used as an entry index, and the
            // entry's data object, an EntryTime, supplies the time formatted as HH:mm:ss.
            xAxis.setValueFormatter(new ValueFormatter() {
                // One formatter instance per axis, created once instead of per label.
                private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

                @Override
                public String getFormattedValue(float value) {
                    // The cast truncates, so a label at 12.7 reads entry 12.
                    int index = (int) value;
                    // The fallback used when neither dataset has an entry at that index, or when
                    // the lookup throws.
                    EntryTime entryTime = new EntryTime("C");
                    try {
                        if (graphView.getData() != null && graphView.getData().getDataSetCount() > 0) {
                            if (graphView.getData().getDataSetByIndex(0).getEntryCount() > index) {
                                entryTime = (EntryTime) graphView.getData().getDataSetByIndex(0).getEntryForIndex(index).getData();
                            } else if (graphView.getData().getDataSetCount() > 1 && graphView.getData().getDataSetByIndex(1).getEntryCount() > index) {
                                entryTime = (EntryTime) graphView.getData().getDataSetByIndex(1).getEntryForIndex(index).getData();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return dateFormat.format(new Date(entryTime.getTime()));
                }
            });
            // Keeps the bottom axis to about three time labels.
            xAxis.setLabelCount(3);
        }
        {   // // Y-AXIS
            YAxis leftAxis = graphView.getAxisLeft();
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Rounds labels to one decimal. For example, 23.46 becomes 234.6, rounds to
                    // 235, and shows as 23.5.
                    return super.getFormattedValue((float) (Math.round(value * 10.0) / 10.0));
                }
            });
            leftAxis.setTextColor(Color.BLACK);
            leftAxis.setDrawGridLines(true);
            // With granularity on, labels are spaced at least 1 unit apart.
            leftAxis.setGranularity(1f);
            leftAxis.setGranularityEnabled(true);
            leftAxis.setDrawLabels(true);
            // Forces exactly six labels spread over the axis range.
            leftAxis.setLabelCount(6, true);
            // Leaves 20 percent of the range free above the highest value.
            leftAxis.setSpaceTop(20f);

            YAxis rightAxis = graphView.getAxisRight();
            // Only the left axis carries values and limit lines.
            rightAxis.setEnabled(false);
        }




        // Starts in follow mode with the wide range. The gesture listener changes both fields
        // later.
        chartScrolled = false;
        xMinRange = 300;
        // Opens the full graph only when a model's data is bound.
        graphView.setOnClickListener((View v) -> {
            if (graphView.getData() != null) {
                activity.showGraphFragment(graphView);
            }
        });
    }

    /**
     * Hands the model's LineData to the chart as is, with no conversion.
     */
    private void setGraphLineData(ICelsiusModel model) {
        this.graphView.setData(model.getGraphData());
    }

    /**
     * Call this method react to a change dataset.
     */
    private void invalidateGraph() {
        // Called every 100 ms by the graph loop. With nothing bound it does nothing.
        if (this.graphView.getData() == null) {
            return;
        }
        // check if it is necessary to add more points on Y axis due to range.
        updateYAxisLabels(graphView.getLineData());
        graphView.setMaxVisibleValueCount(1); // show only 1 entry marker
        graphView.notifyDataSetChanged();
        graphView.setVisibleXRangeMaximum(X_RANGE_MAX); // each screen shows at most 501 entries.
        // 20 after a zoom and 300 in follow mode, as set by the gesture listener.
        graphView.setVisibleXRangeMinimum(xMinRange);
        // In follow mode the view jumps to the newest data once there are more than 501 entries.
        // For example, with 502 entries it moves to x 502, and with 501 or fewer the whole series
        // already fits.
        if (!chartScrolled) {
            graphView.notifyDataSetChanged();
            if (graphView.getData().getEntryCount() > X_RANGE_MAX + 1) {
                graphView.moveViewToX(graphView.getData().getEntryCount());
            }
        }
    }


    /**
     * If the range of the data points is less than 5, widen the Y axis to a range of 5,
     * so the graph points won't stick out of the border.
     */
    private void updateYAxisLabels(LineData data) {
        // Example: values from 20 to 22 give a range of 2, so diff is 1.5 and the axis spans 18.5
        // to 23.5. A range of 5 or more hands the limits back to the chart's automatic scaling.
        float dataRange = (data.getYMax() - data.getYMin());
        YAxis leftAxis = graphView.getAxisLeft();
        if (dataRange < 5) {
            float diff = (5f - (data.getYMax() - data.getYMin())) / 2;
            float max = data.getYMax() + diff;
            float min = data.getYMin() - diff;
            leftAxis.setAxisMaximum(max);
            leftAxis.setAxisMinimum(min);
        } else {
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
        }
    }

    /**
     * add the probe limit lines of the current device to the graph
     */
    private void addLimitLines() {

        // Runs on every graph tick. It fills slots 0 and 1 of the left axis's limit-line list in
        // place instead of adding, so the list does not grow with each tick.
        if (graphView.getData() == null) {
            return;
        }

        // Uses the activity's current MAC address and connection type, not the model last bound to
        // the chart.
        ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
        if (model == null) {
            return;
        }

        LimitLine line = model.getProbeLine1();
        if (line == null) {
            return;
        }

        if (graphView.getAxisLeft().getLimitLines().size() > 0) {
            // Replaces the first limit line so a changed alarm limit appears on the next tick.
            graphView.getAxisLeft().getLimitLines().set(0, line);
        } else {
            graphView.getAxisLeft().getLimitLines().add(line);
        }

        // Tilt models get only the first line.
        if (model instanceof SentinelTiltModel || model instanceof TiltModel) {
            return;
        }

        if (model.isDual()) {
            LimitLine line2 = model.getProbeLine2();
            if (line2 == null) {
                return;
            }

            // With only one line in the list, the second is appended and lands at index 1.
            if (graphView.getAxisLeft().getLimitLines().size() > 1) {
                graphView.getAxisLeft().getLimitLines().set(1, line2);
            } else {
                graphView.getAxisLeft().addLimitLine(line2);
            }
        }


    }


    /**
     * Empties both datasets, drops the limit lines and unbinds the data. Chart.clear leaves the
     * data null, which lets the data callbacks bind a model again.
     */
    private void clearGraph() {
        if (graphView.getData() != null) {
            if (graphView.getData().getDataSetCount() > 0) {
                graphView.getData().getDataSetByIndex(0).clear();
                if (graphView.getData().getDataSetCount() > 1) {
                    graphView.getData().getDataSetByIndex(1).clear();
                }
            }
            //remove limit and reset aixs zoom
            graphView.getAxisLeft().getLimitLines().clear();
            graphView.getData().clearValues();
            graphView.setData(new LineData());
            graphView.clearValues();
            graphView.clear();
        }
    }


    /**
     * Shows the current model's battery percentage in a balloon under the battery icon. It fades
     * out after 1.5 seconds.
     */
    private void displayTooltip() {
        // The drawable is null while the icon is reset to 0, for example when no sensor is found,
        // and then no balloon is shown.
        if (batteryIcon.getDrawable() != null) {
            ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
            if (model == null) {
                return;
            }
            String message = "Battery " + model.getBatteryLevel() + " %";

            Balloon balloon = new Balloon.Builder(activity)
                    .setArrowSize(10)
                    .setArrowOrientation(ArrowOrientation.TOP)
                    .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                    .setArrowPosition(0.5f)
                    .setWidthRatio(0.3f)
                    .setHeight(65)
                    .setTextSize(15f)
                    .setCornerRadius(4f)
                    .setAlpha(0.9f)
                    .setText(message)
                    .setTextColor(Color.WHITE)
                    .setBackgroundColor(ContextCompat.getColor(activity, R.color.probeCardBackground))
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setLifecycleOwner(activity)
                    .setAutoDismissDuration(1500L)
                    .build();
            balloon.show(batteryIcon);
        }
    }

    private void showConfigureFragment() {

        // Nothing opens without a device or a current MAC address.
        if (activity.deviceList.size() == 0 || activity.getCurrentMacAddress().equals("")) {
            return;
        }
        ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
        // Models whose getCommMode exceeds 1 never open configuration. Otherwise only wireless and
        // Bluetooth models do.
        if ( model.getCommMode() > 1) {
            return;
        }else{
            if (model instanceof ICelsiusWirelessModel || model instanceof ICelsiusBluetoothModel){
                activity.showConfigureFragment();
            }
        }

    }


    private void displaySensorInfo() {
       // Uses the same guard as showConfigureFragment, but opens the info screen for any model
       // type.
       if (activity.deviceList.size() == 0 || activity.getCurrentMacAddress().equals("")) {
            return;
        }
        activity.showSensorInfoFragment();

    }

    /**
     * Flips the global unit only when the tapped dual-card unit shows a degree symbol, then saves
     * the setting and converts the graph values. The unit texts are refreshed by the next data
     * callback.
     */
    private void updateUnit(int probeNumber) {
        if (probeNumber == 1) {
            if (dualProbeUnit1.getText().equals("\u2103") || dualProbeUnit1.getText().toString().equals("\u2109")) {
                Helper.isCelsius = !Helper.isCelsius;
                ICelsius.getInstance().updateSettings("measurementUnit", Helper.isCelsius);
                activity.convertGraphValuesForSensors();
            }
        }else{
            if (dualProbeUnit2.getText().equals("\u2103") || dualProbeUnit2.getText().toString().equals("\u2109")) {
                Helper.isCelsius = !Helper.isCelsius;
                ICelsius.getInstance().updateSettings("measurementUnit", Helper.isCelsius);
                activity.convertGraphValuesForSensors();
            }

        }
    }

    /**
     * Maximum visible x-range of the chart. invalidateGraph also uses X_RANGE_MAX + 1 as the entry
     * count above which the view follows the newest data.
     */
    private final static int X_RANGE_MAX = 500;
    /**
     * The minimum visible x-range: 20 after a zoom, 300 once the view is back at the end.
     */
    private int xMinRange = 20;
    /**
     * True while the user has zoomed or scrolled away from the newest data. It stops
     * invalidateGraph from auto-scrolling.
     */
    private boolean chartScrolled = false;

    //update graph every 100 ms
    private final Runnable updateGraphRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws first, then refreshes the limit lines. Both return early when no data is
            // bound.
            invalidateGraph();
            addLimitLines();
            // Posts itself on the chart again, every 100 ms, until removed.
            graphView.postDelayed(this, 100);
        }
    };

    /**
     * Fills the probe card for any supported model type. The instanceof branches are tried in
     * order and the first matching type wins. It ends by binding the chart if nothing is bound.
     */
    private void updateUI(ICelsiusModel model) {

        // Product id 0 shows the placeholder on the single card only, whatever the model type.
        if (model.getProductId() == 0){
            this.singleProbeTemperature.setText("-.-");
        }else {

            if (model instanceof ICelsiusBluetoothModel) {
                ICelsiusBluetoothModel bluetoothModel = (ICelsiusBluetoothModel) model;

                if (model.isDual()) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(bluetoothModel.getTemperature1(), bluetoothModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(bluetoothModel.getTemperature2(), bluetoothModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(bluetoothModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(bluetoothModel.getUnitSymbol(2));
                } else {
                    this.singleProbeTemperature.setText(getFormattedTemperature(bluetoothModel.getTemperature1(), bluetoothModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(bluetoothModel.getUnitSymbol(1));
                }
            } else if (model instanceof ICelsiusWirelessModel) {
                ICelsiusWirelessModel wirelessModel = (ICelsiusWirelessModel) model;

                if (model.isDual()) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(wirelessModel.getTemperature1(), wirelessModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(wirelessModel.getTemperature2(), wirelessModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(wirelessModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(wirelessModel.getUnitSymbol(2));
                } else {
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(wirelessModel.getTemperature1(), wirelessModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(wirelessModel.getUnitSymbol(1));
                }

            } else if (model instanceof DualEZModel) {
                DualEZModel dualModel = (DualEZModel) model;

                // A dual EZ model is shown only after both probes have reported. Until then the
                // card keeps its previous texts.
                if (dualModel.isTemp1Updated() && dualModel.isTemp2Updated()) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(dualModel.getTemperature1(), dualModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(dualModel.getTemperature2(), dualModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(dualModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(dualModel.getUnitSymbol(2));
                }

            } else if (model instanceof EZModel) {
                EZModel ezModel = (EZModel) model;
                // Updating live temperature data
                this.singleProbeTemperature.setText(
                        getFormattedTemperature(ezModel.getTemperature(), ezModel.getUnitSymbol(1))
                );
                this.singleProbeUnit.setText(ezModel.getUnitSymbol(1));
            } else if (model instanceof ICelsiusRemoteModel) {
                ICelsiusRemoteModel remoteModel = (ICelsiusRemoteModel) model;
                if (model.isDual()) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(remoteModel.getTemperature1(), remoteModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(remoteModel.getTemperature2(), remoteModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(remoteModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(remoteModel.getUnitSymbol(2));
                } else {
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(remoteModel.getTemperature1(), remoteModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(remoteModel.getUnitSymbol(1));
                }
            } else if (model instanceof ReceptorModel) {
                ReceptorModel receptorModel = (ReceptorModel) model;
                // Here receptors choose the card by isDual, while the receptor callback chooses by
                // product id.
                if (model.isDual()) {
                    this.dualProbeTemperature1.setText(
                            getFormattedTemperature(receptorModel.getTemperature(), receptorModel.getUnitSymbol(1)));
                    this.dualProbeTemperature2.setText(
                            getFormattedTemperature(receptorModel.getHumidity(), receptorModel.getUnitSymbol(2)));
                    this.dualProbeUnit1.setText(receptorModel.getUnitSymbol(1));
                    this.dualProbeUnit2.setText(receptorModel.getUnitSymbol(2));
                } else {
                    this.singleProbeTemperature.setText(
                            getFormattedTemperature(receptorModel.getTemperature(), receptorModel.getUnitSymbol(1)));
                    this.singleProbeUnit.setText(receptorModel.getUnitSymbol(1));
                }
            } else if (model instanceof SentinelTiltModel) {
                SentinelTiltModel tiltModel = (SentinelTiltModel) model;

                this.dualProbeTemperature1.setText(
                        getFormattedTemperature(tiltModel.getRoll(), tiltModel.getUnitSymbol(1)));
                this.dualProbeTemperature2.setText(
                        getFormattedTemperature(tiltModel.getPitch(), tiltModel.getUnitSymbol(2)));
                this.dualProbeUnit1.setText(tiltModel.getUnitSymbol(1));
                this.dualProbeUnit2.setText(tiltModel.getUnitSymbol(2));

            } else if (model instanceof TiltModel) {
                TiltModel tiltModel = (TiltModel) model;

                this.dualProbeTemperature1.setText(
                        getFormattedTemperature(tiltModel.getRoll(), tiltModel.getUnitSymbol(1)));
                this.dualProbeTemperature2.setText(
                        getFormattedTemperature(tiltModel.getPitch(), tiltModel.getUnitSymbol(2)));
                this.dualProbeUnit1.setText(tiltModel.getUnitSymbol(1));
                this.dualProbeUnit2.setText(tiltModel.getUnitSymbol(2));
            }
        }

        // Binds only if nothing is bound. onDeviceSelected has already bound the model before
        // calling this.
        if (graphView.getData() == null){
            setGraphLineData(model);
        }
    }

    /**
     * Runs every second on the root view. It refreshes the info and alarm icons, the alarm limits
     * and the status line from the current model.
     */
    private final Runnable notificationDisplayRunnable = new Runnable() {
        @Override
        public void run() {

            String message = "";
            boolean isWarning = true;

            // With no devices, the status shows a warning and the icons are cleared.
            if (activity.deviceList.size() == 0) {
                message = "No sensor found!";
                alarmIcon.setImageResource(0);
                infoIcon.setVisibility(View.INVISIBLE);
                batteryIcon.setImageResource(0);

            } else {
                ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());
                if (model != null) {
                    infoIcon.setVisibility(View.VISIBLE);

                    // Reflects isAlarmActive on every tick.
                    alarmIcon.setImageResource(
                            model.isAlarmActive() ? R.drawable.ic_alarm_active : R.drawable.ic_alarm_inactive);
                    // Writes the limit texts to whichever card matches the model.
                    if (model.isDual()) {
                        dualProbe1AlarmHigh.setText(model.getAlarmHigh(1));
                        dualProbe1AlarmLow.setText(model.getAlarmLow(1));
                        dualProbe2AlarmHigh.setText(model.getAlarmHigh(2));
                        dualProbe2AlarmLow.setText(model.getAlarmLow(2));
                    }else{
                        singleProbeAlarmHigh.setText(model.getAlarmHigh(1));
                        singleProbeAlarmLow.setText(model.getAlarmLow(1));
                    }

                    if (model instanceof ICelsiusWirelessModel) {
                        ICelsiusWirelessModel wirelessModel = (ICelsiusWirelessModel) model;
                        // Wireless and Bluetooth models only report a missing probe. Otherwise the
                        // message stays empty and the status line is hidden.
                        message = (wirelessModel.getProductId() == 0) ? "No probe connected to the sensor.": "";

                    } else if (model instanceof ICelsiusRemoteModel) {
                        ICelsiusRemoteModel remoteModel = (ICelsiusRemoteModel) model;
                        SimpleDateFormat timeStampFormat = new SimpleDateFormat("dd-MMM HH:mm:ss", Locale.ENGLISH);
                        String lastData = "Last data : ";
                        if (remoteModel.getTimeStamp() != 0L) {
                            // The timestamp is taken as seconds and multiplied by 1000 for Date.
                            // For example, 1000 becomes 1,000,000 ms, and a value of 0 shows
                            // "N/A".
                            lastData += timeStampFormat.format(new Date(remoteModel.getTimeStamp()*1000L));
                        }else{
                            lastData += "N/A";
                        }

                        // the last data time is always shown, as a warning only when no probe is connected
                        if (remoteModel.getProductId() == 0) {
                            message = "No probe connected. " + lastData;
                        } else {
                            message = lastData;
                            isWarning = false;
                        }

                    } else if (model instanceof ICelsiusBluetoothModel) {
                        ICelsiusBluetoothModel bluetoothModel = (ICelsiusBluetoothModel) model;
                        message = (bluetoothModel.getProductId() == 0) ? "No probe connected to the sensor." : "";

                    } else if (model instanceof DualEZModel) {

                        DualEZModel dualEZModel = (DualEZModel) model;
                        // The sleep countdown appears, without the warning icon, only after both
                        // probes have reported.
                        if (dualEZModel.isTemp1Updated() && dualEZModel.isTemp2Updated()) {
                            message = "Device goes to sleep in " + dualEZModel.getSleepTime() + " minutes";
                            isWarning = false;
                        }

                    } else if (model instanceof EZModel) {
                        EZModel ezModel = (EZModel) model;
                        // An "NA" sleep time suppresses the message.
                        if (!ezModel.getSleepTime().equals("NA")) {
                            message = "Device goes to sleep in " + ezModel.getSleepTime() + " minutes";
                            isWarning=false;
                        }
                    }

                }
            }

            // An empty message hides the status line, which happens for example for model types
            // with no branch above. isWarning chooses whether the warning triangle is drawn beside
            // the text.
            if (!message.equals("")) {
                notificationView.setVisibility(View.VISIBLE);
                notificationView.setText(message);
                notificationView.setCompoundDrawablesWithIntrinsicBounds(isWarning ? R.drawable.ic_exclamation_triangle : 0, 0,0,0);
            } else {
                notificationView.setVisibility(View.INVISIBLE);
            }
            // Posts itself again each second until onDetach removes it.
            view.postDelayed(this, 1000);

        }
    };

    /**
     * Caches the name view of a recycled spinner row.
     */
    private static class DeviceNameHolder {
        TextView name;
    }

    /**
     * Live view of activity.deviceList. The count, items and rows are read from that list on every
     * call.
     */
    private class DeviceListAdapter extends BaseAdapter {

        DeviceListAdapter() {

        }

        @Override
        public int getCount() {
            return activity.deviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return activity.deviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change when the list order changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ICelsiusModel model = activity.deviceList.get(i);

            DeviceNameHolder deviceNameHolder;
            //General ListView optimization code.
            if (view == null) {
                // Inflated with no parent, so the layout's root layout parameters are not applied.
                view = LayoutInflater.from(activity).inflate(R.layout.spinneritem_devicename, null);
                deviceNameHolder = new DeviceNameHolder();
                deviceNameHolder.name = view.findViewById(R.id.spinneritem_name);
                view.setTag(deviceNameHolder);
            } else {
                deviceNameHolder = (DeviceNameHolder) view.getTag();
            }

            deviceNameHolder.name.setText(model.getDisplayName());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter's default returns getView, so the dropdown reuses the same row layout.
            // Only the text color is forced to black.
            View view = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(R.id.spinneritem_name);
            tv.setText(activity.deviceList.get(position).getDisplayName());
            tv.setTextColor(Color.BLACK);
            return view;
        }
    }

}
