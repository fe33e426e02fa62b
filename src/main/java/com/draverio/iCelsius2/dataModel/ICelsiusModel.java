/*
 * Holds what every sensor model shares and gives subclasses the pieces they build on: identity
 * from one of three sources, liveness from lastSeenTime and connectionState, unit conversion,
 * chart sets and probe labels, alarm lookups that tolerate a missing AlarmDataModel, and recording
 * rows kept in Helper.db. Each constructor sets connectionType and reads only the id fields of its
 * source, so firmware, names, battery and readings keep their defaults until a subclass fills
 * them. startRecording stores a row and keeps the returned model. stopRecording updates that row
 * only when its id is not -1, then replaces the model, so each row is closed at most once.
 */
package com.draverio.iCelsius2.dataModel;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryRecordingModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.DraverioDeviceTypes;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * What every sensor has in common, whatever it is reached by. Built on its own, it only reads the
 * mac and the device type of a scan result, a WiFi data string or a remote JSON object.
 */
public class ICelsiusModel {
    /**
     * Every constructor stores the one it is given; it cannot be replaced later.
     */
    protected final ObserverManager observerManager;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread built the model.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected String macAddress = "";
    /**
     * 0 when the source gives no parseable id, see parseId.
     */
    protected long sensorId;
    protected DraverioDeviceTypes deviceType = DraverioDeviceTypes.UNKNOWN;
    /**
     * Every constructor overwrites this, so NONE is only seen before construction finishes.
     */
    protected ConnectionType connectionType = ConnectionType.NONE;
    // connection states: 0 = connected, 1 = connecting, 3 = disconnected
    protected int connectionState = 3;
    protected int commMode;

    protected int productId;
    protected boolean dual;
    protected int batteryLevel;
    protected int chargingStatus;
    // A parseable default, so firmware checks work before the sensor reports its version.
    protected String firmware = "1.0.0";
    /**
     * Empty until a subclass names the sensor; GATT models take an empty name to mean that no
     * notification has arrived yet.
     */
    protected String displayName = "";
    protected String probe1Name = "";
    protected String probe2Name = "";

    /**
     * Starts at creation time, so a new model is not disconnected for its first disconnectionTime
     * ms even before any reading arrives.
     */
    protected long lastSeenTime = System.currentTimeMillis();
    /**
     * Silence longer than this, in ms, counts as gone. Subclasses change it to suit how often
     * their sensor reports.
     */
    protected long disconnectionTime = 10 * 1000L;

    /**
     * Null until a subclass builds it; getGraphData hands it out as is.
     */
    protected LineData graphData;
    /**
     * Null until createProbeLine1 runs; each call makes a new line rather than moving the old one.
     */
    private LimitLine probeLine1;
    private LimitLine probeLine2;

    /**
     * May stay null; every alarm accessor below checks for that before using it.
     */
    protected AlarmDataModel alarmDataModel;

    protected boolean recording = false;
    /**
     * The row of the recording in progress, replaced by startRecording with what the database
     * returns.
     */
    protected HistoryRecordingModel historyRecordingModel = new HistoryRecordingModel();

    /**
     * Mac and type come from the advertisement, e.g. "C4:4F:33:00:01:01" becomes the hex number
     * C44F33000101 as sensorId.
     */
    public ICelsiusModel(ScanResult result, ObserverManager observerManager) {
        this.observerManager = observerManager;
        connectionType = ConnectionType.BLUETOOTH;
        macAddress = result.getDevice().getAddress();
        // Advertisements carry no serial number, so the mac read as a number stands in for it.
        sensorId = parseId(macAddress.replace(":", ""), 16);
        // A scan result without a known product service gives UNKNOWN here.
        deviceType = getDeviceType(result.getScanRecord());
    }

    /**
     * Reads the '&'-separated key=value data a WiFi sensor sends, e.g. "SensorID=1234&Mac=...".
     */
    public ICelsiusModel(String packet, ObserverManager observerManager) {
        this.observerManager = observerManager;
        connectionType = ConnectionType.WIFI;
        deviceType = DraverioDeviceTypes.ICELSIUS_WIRELESS;
        // A pair with an empty value or a second '=' does not split into two parts and is skipped;
        // unknown keys are ignored, and a repeated key overwrites the earlier value.
        for (String item : packet.split("&")) {
            String[] keyValue = item.split("=");
            if (keyValue.length != 2) {
                continue;
            }
            if (keyValue[0].equals("Mac")) {
                macAddress = keyValue[1];
            } else if (keyValue[0].equals("SensorID")) {
                // Read as decimal; a non-numeric id leaves sensorId at 0.
                sensorId = parseId(keyValue[1], 10);
            }
        }
    }

    /**
     * A missing "mac" leaves the mac empty, and a missing or non-numeric "sensorID" gives 0.
     */
    public ICelsiusModel(JSONObject jObject, ObserverManager observerManager) {
        this.observerManager = observerManager;
        connectionType = ConnectionType.REMOTE;
        deviceType = DraverioDeviceTypes.ICElSIUS_REMOTE;
        macAddress = jObject.optString("mac", "");
        sensorId = parseId(jObject.optString("sensorID", ""), 10);
    }

    /**
     * Any text Long.parseLong rejects, an empty one, a sign on its own or a value beyond the long
     * range, yields 0, so 0 also means no usable id.
     */
    private static long parseId(String value, int radix) {
        try {
            return Long.parseLong(value, radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The first advertised service UUID that names a product decides the type. No scan record, no
     * service UUIDs or only unknown ones give UNKNOWN.
     */
    private static DraverioDeviceTypes getDeviceType(ScanRecord scanRecord) {
        if (scanRecord == null || scanRecord.getServiceUuids() == null) {
            return DraverioDeviceTypes.UNKNOWN;
        }
        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        // UUIDs are checked in advertised order, so when two product UUIDs are advertised the
        // earlier one wins.
        for (ParcelUuid parcelUuid : serviceUuids) {
            if (parcelUuid.getUuid().equals(Constants.TEMPERATURE_SERVICE)) {
                return DraverioDeviceTypes.RECEPTOR;
            } else if (parcelUuid.getUuid().equals(Constants.TILT_SERVICE)) {
                return DraverioDeviceTypes.SENTINEL_TILT;
            } else if (parcelUuid.getUuid().equals(Constants.TILT_BEACON_SERVICE)) {
                return DraverioDeviceTypes.SENTINEL_TILT_BEACON;
            } else if (parcelUuid.getUuid().equals(Constants.EZ_SERVICE)) {
                return DraverioDeviceTypes.GRILLVILLE_EZ;
            } else if (parcelUuid.getUuid().equals(Constants.GO_SERVICE)) {
                // product 242, shown as "Inspector XT"
                return DraverioDeviceTypes.INSPECTOR_XT;
            } else if (parcelUuid.getUuid().equals(Constants.INSPECTOR_EZ_SERVICE)) {
                return DraverioDeviceTypes.INSPECTOR_EZ;
            } else if (parcelUuid.getUuid().equals(Constants.GRILLVILLE_DUAL_EZ_SERVICE)) {
                return DraverioDeviceTypes.GRILLVILLE_DUAL_EZ;
            }
        }
        return DraverioDeviceTypes.UNKNOWN;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getSensorId() {
        return sensorId;
    }

    public DraverioDeviceTypes getDeviceType() {
        return deviceType;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public int getProductId() {
        return productId;
    }

    public boolean isDual() {
        return dual;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getChargingStatus() {
        return chargingStatus;
    }

    public String getFirmware() {
        return firmware;
    }

    public long getSensorKey() {
        // Always 0 at this level.
        return 0;
    }

    public int getCommMode() {
        return commMode;
    }

    /**
     * Falls back to the mac until a subclass sets a name.
     */
    public String getDisplayName() {
        return displayName.equals("") ? macAddress : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Local WiFi and data logger modes keep readings in the sensor's flash, which needs
     * store-and-forward firmware: 1.0.11 or later, any 1.1 or later, or 2 and later.
     */
    public boolean isRezoltDevice() {
        // Worked cases: "1.0.9" gives major 1, minor 0, patch 9, so false; "1.0.11" is true; "1.2"
        // is true on the minor alone, without reading a patch; "1.0" has no patch part, throws and
        // gives false, as do the default "1.0.0" and any non-numeric part.
        try {
            String[] version = firmware.split("\\.");
            int major = Integer.parseInt(version[0]);
            if (major != 1) {
                return major > 1;
            }
            return Integer.parseInt(version[1]) > 0 || Integer.parseInt(version[2]) > 10;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while the sensor was heard from within disconnectionTime.
     */
    protected boolean isConnectible() {
        // Strictly less: with the default 10 000 ms, a reading at t still counts at t + 9 999 but
        // no longer at t + 10 000.
        return System.currentTimeMillis() - lastSeenTime < disconnectionTime;
    }

    /**
     * A live GATT connection keeps the sensor; any other sensor is gone once it has been silent
     * for longer than disconnectionTime.
     */
    public boolean isDisconnected() {
        // Only state 0 holds the sensor; connecting (1) is judged by silence like disconnected
        // (3).
        return connectionState != 0 && !isConnectible();
    }

    //region Units and graph
    public String getUnitSymbol(int probeNumber) {
        // probeNumber is unused at this level; the global Helper.isCelsius flag decides the symbol
        // for every sensor and probe.
        return Helper.isCelsius ? "\u2103" : "\u2109";
    }

    /**
     * Readings are held in Celsius. Only a Fahrenheit unit converts; "%" and degrees of tilt pass
     * through unchanged.
     */
    public float getConvertedTemperature(float temperature, String unit) {
        // Compared against the same Fahrenheit symbol getUnitSymbol returns, so passing that
        // symbol converts exactly when Fahrenheit is chosen.
        if (unit.equals("\u2109")) {
            return Helper.convertToFahrenhiet(temperature);
        }
        return temperature;
    }

    public LineData getGraphData() {
        return graphData;
    }

    /**
     * Set 0 is blue and set 1 the second palette colour, like the probe lines.
     */
    protected LineDataSet createSet(int index) {
        // Label "Probe 1" for index 0, "Probe 2" for 1; any index other than 0 takes the second
        // colour.
        LineDataSet set = new LineDataSet(null, "Probe " + (index + 1));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(index == 0 ? ColorTemplate.getHoloBlue() : ColorTemplate.JOYFUL_COLORS[1]);
        set.setDrawCircles(false);
        set.setDrawFilled(false);
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setDrawHighlightIndicators(false);
        set.setDrawValues(false);
        set.setLineWidth(2f);
        return set;
    }

    /**
     * The probe lines sit at the live reading and are drawn transparent, so only their label,
     * e.g. "23.5 ℃", shows at the right edge of the chart.
     */
    protected void createProbeLine1(float value, String unit) {
        probeLine1 = createProbeLine(value, unit, ColorTemplate.getHoloBlue(), LimitLine.LimitLabelPosition.RIGHT_TOP);
    }

    protected void createProbeLine2(float value, String unit) {
        probeLine2 = createProbeLine(value, unit, ColorTemplate.JOYFUL_COLORS[1], LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
    }

    private LimitLine createProbeLine(float value, String unit, int textColor, LimitLine.LimitLabelPosition position) {
        // Locale.ENGLISH keeps a decimal point whatever the device locale; %.1f rounds, so -3.25
        // with "℃" reads "-3.3 ℃".
        LimitLine line = new LimitLine(value, String.format(Locale.ENGLISH, "%.1f %s", value, unit));
        // No visible line and no width, so the label alone marks the value.
        line.setLineColor(Color.TRANSPARENT);
        line.setLineWidth(0f);
        line.setLabelPosition(position);
        line.setTextColor(textColor);
        return line;
    }

    public LimitLine getProbeLine1() {
        return probeLine1;
    }

    public LimitLine getProbeLine2() {
        return probeLine2;
    }
    //endregion

    //region Alarm
    public AlarmDataModel getAlarmDataModel() {
        return alarmDataModel;
    }

    /**
     * The probe's own name when the sensor gave one, e.g. "Humidity", otherwise "Probe 1" or
     * "Probe 2".
     */
    public String getAlarmHeader(int probeNumber) {
        // Any probeNumber other than 1 reads probe 2.
        String name = probeNumber == 1 ? probe1Name : probe2Name;
        return name.equals("") ? "Probe " + probeNumber : name;
    }

    public boolean isAlarmActive() {
        return alarmDataModel != null && alarmDataModel.isAlarmActive();
    }

    /**
     * The threshold as text, or "" when that limit is off.
     */
    public String getAlarmHigh(int probeNumber) {
        if (alarmDataModel == null) {
            return "";
        }
        // As in getAlarmHeader, any probeNumber other than 1 reads probe 2.
        return probeNumber == 1 ? alarmDataModel.getProbe1AlarmHigh() : alarmDataModel.getProbe2AlarmHigh();
    }

    public String getAlarmLow(int probeNumber) {
        if (alarmDataModel == null) {
            return "";
        }
        return probeNumber == 1 ? alarmDataModel.getProbe1AlarmLow() : alarmDataModel.getProbe2AlarmLow();
    }

    /**
     * The user dismissed the alarm, so every limit is switched off until set again.
     */
    public void AlarmStopped() {
        if (alarmDataModel != null) {
            // Without an alarm model there is nothing to stop, so this does nothing.
            alarmDataModel.alarmStopped();
        }
    }
    //endregion

    //region Recording
    public boolean isRecording() {
        return recording;
    }

    /**
     * Stores a new recording row. Subclasses append a sample and move its end time forward with
     * every reading while recording is on.
     */
    public void startRecording() {
        // One timestamp for start and end, so the stored row has zero length until stopRecording
        // moves its end.
        long now = System.currentTimeMillis();
        HistoryRecordingModel recordingModel = new HistoryRecordingModel();
        recordingModel.setDisplayName(getDisplayName());
        recordingModel.setProbeId(getProductId());
        recordingModel.setProductName(Constants.getProbeName(getProductId()));
        recordingModel.setStartTime(now);
        recordingModel.setEndTime(now);
        recordingModel.setDual(isDual());
        // Enum ordinals are stored, so reordering ConnectionType or DraverioDeviceTypes changes
        // what existing rows mean.
        recordingModel.setConnectionType(connectionType.ordinal());
        recordingModel.setDeviceType(deviceType.ordinal());
        recordingModel.setUnit1(getUnitSymbol(1));
        recordingModel.setUnit2(getUnitSymbol(2));
        recordingModel.setSensorId(sensorId);
        // getAlarmHeader supplies "Probe 1" or "Probe 2" when the sensor gave no probe name.
        recordingModel.setProbe1Name(getAlarmHeader(1));
        recordingModel.setProbe2Name(getAlarmHeader(2));

        historyRecordingModel = Helper.db.addRecordingModel(recordingModel);
        // Set only after the insert returns, so an insert that throws leaves recording off.
        recording = true;
    }

    public void stopRecording() {
        // Cleared first, so nothing treats the closing row as still recording.
        recording = false;
        // -1 means the row was never stored; then no end time is written.
        if (historyRecordingModel.getRecordingId() != -1) {
            historyRecordingModel.setEndTime(System.currentTimeMillis());
            Helper.db.updateRecordingModel(historyRecordingModel);
        }
        // Replaced so the closed row is never updated again.
        historyRecordingModel = new HistoryRecordingModel();
    }
    //endregion
}
