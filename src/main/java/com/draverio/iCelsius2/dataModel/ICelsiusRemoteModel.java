/*
 * Keeps the live state of one remote sensor, built and refreshed from JSON records passed to
 * updateData, which the constructor also calls once. Each update parses firmware features, signal
 * strength, battery and the probe readings, then notifies observers, extends an open recording and
 * checks alarm limits. A product-id change discards the chart series and stops recording. The
 * updateGraph runnable redraws through the shared handler, appending the latest readings to
 * graphData every 100 ms. unitChanged and a changed product clear graphData, and the next
 * updateData restarts the loop.
 */
package com.draverio.iCelsius2.dataModel;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ICelsiusRemoteModel extends ICelsiusModel{


    private int rssi;
    private long sensorKey;
    private int storeForward;
    private int inFlash;
    private float temperature1;
    private float temperature2;
    private long timeStamp;
    private String productName;
    /**
     * Smoothed battery voltage in volts; 0 means no sample yet, so the first reading is taken
     * unsmoothed.
     */
    private double volts = 0;
    /**
     * Current battery band from 1 (100 %) to 5 (20 %); setBatteryLevel uses it to pick which
     * thresholds get hysteresis.
     */
    private int batteryVal = 1;
    /**
     * Set from the firmware version; when false, the charging status is ignored for the battery
     * level.
     */
    private boolean chargingStatusAvailable = false;
    private boolean skAvailable = false;
    private boolean storeForwardAvailable = false;
    private int chargingStatus;

    /**
     * The defaults are set after super and before updateData, so a record that parses fully
     * overwrites firmware, chargingStatus and the battery values. A record that fails partway
     * leaves the defaults in place.
     */
    public ICelsiusRemoteModel(JSONObject jObject, ObserverManager observerManager){
        super(jObject, observerManager);
        dual = false;
        batteryLevel = 0;
        volts = 0;
        chargingStatus = 0;
        firmware = "1.0.0";
        connectionType = ConnectionType.REMOTE;
        updateData(jObject);


    }


    /**
     * Reposts itself every 100 ms until isDisconnected reports true; updateData posts it again
     * when the graph is empty or the sensor counts as disconnected.
     */
    private final Runnable updateGraph = new Runnable() {
        @Override
        public void run() {
            updateGraphData();
            if (!isDisconnected()) handler.postDelayed(this, 100);


        }
    };

    /**
     * Any exception, for example a missing key or an unparsable number, silently ends the update
     * at that step. Fields already assigned keep their new values, and the notifications,
     * recording and alarm check are skipped.
     */
    public void updateData(JSONObject jObject){

        try {
            JSONArray dataArray;
            // The firmware must be stored first because updateFirmwareFeatures parses this field.
            firmware = jObject.getString("codeVersion");
            updateFirmwareFeatures();
            // Kept before productId is overwritten, so the probe-change check below can compare
            // the old and new ids.
            int previousProductId = productId;
            storeForward = 0;
            inFlash = 0;
            timeStamp = jObject.getLong("date");
            String rssiString = jObject.getString("rssi");
            // The number before "dBm" is parsed, so "-67dBm" gives -67; text without "dBm" makes
            // indexOf return -1, and substring throws.
            rssi = Integer.parseInt(rssiString.substring(0, rssiString.indexOf("dBm")));

            // Parsed before updateBattery, which switches on chargingStatus.
            chargingStatus = Integer.parseInt(jObject.getString("chargingStatus"));
            updateBattery(jObject.getString("battery"));

            int newProductId = Integer.parseInt(jObject.getString("probeID"));
            commMode = 3;
            sensorKey = 0;
            dataArray = jObject.getJSONArray("values");

            // With probe id 0 or an empty values array no reading is parsed, so the previous
            // readings stay until the zeroing below.
            if (newProductId > 0) {
                if (dataArray.length() > 0) {
                    JSONObject probeObject = dataArray.getJSONObject(0);
                    // Ids not listed leave both readings and probe names unchanged. Dual cases
                    // read element 1 too, so a one-element array throws and ends the update.
                    switch (newProductId) {
                        case 100:
                        case 101:
                        case 103:
                        case 104:
                        case 106:
                        case 107:
                        case 111:
                        case 112:
                        case 116:
                            dual = false;
                            temperature1 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe1Name = "Temperature";
                            break;
                        case 102:
                            dual = true;
                            temperature1 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe1Name = "Temperature";
                            probeObject = dataArray.getJSONObject(1);
                            temperature2 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe2Name = "Humidity";
                            break;
                        case 105:
                        case 108:
                        case 109:
                        case 123:
                            dual = true;
                            temperature1 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe1Name = "Temperature";
                            probeObject = dataArray.getJSONObject(1);
                            temperature2 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe2Name = "Temperature";
                            break;
                        case 113:
                            temperature1 = Float.parseFloat(probeObject.getString("value")) + Helper.tempOffset;
                            probe1Name = "Wetness";
                            dual = false;
                            break;

                    }
                }
            }

            // The old series would mix readings of another probe type, so pending redraws are
            // dropped, the chart starts empty and an open recording is stopped.
            if (previousProductId != newProductId){
                handler.removeCallbacks(updateGraph);
                graphData = new LineData();
                observerManager.notifyProbeChanged(macAddress);
                if (recording) {
                    stopRecording();
                }
            }
            // Assigned only after the comparison above, so the change check sees the old id.
            this.productId = newProductId;

            // Product id 0 means no probe: both readings are forced to 0, offset or not, and
            // updateGraphData draws nothing.
            if (productId == 0){
                temperature1 = 0;
                temperature2 = 0;
            }

            productName = Constants.getProbeName(productId);
            // Overrides the dual value chosen in the switch; the Constants table decides whether a
            // second series is drawn.
            dual = Constants.isDualProbe(productId);
            displayName = "ICelsius remote " + sensorId;

            if (graphData == null) {
                graphData = new LineData();
            }

            // An empty graph means the redraw loop is not running or was just reset, and a silence
            // that made the sensor count as gone stopped it. Posting here restarts it, including
            // after unitChanged; a start still pending is dropped first, so one loop runs.
            if (graphData.getDataSetCount() == 0 || isDisconnected()) {
                handler.removeCallbacks(updateGraph);
                handler.post(updateGraph);
            }

            observerManager.notifyICelsiusRemoteData(macAddress);
            observerManager.notifyBatteryReceived(batteryLevel, macAddress);
            // Stamped after the observers are told, and only when every step above succeeded.
            lastSeenTime = System.currentTimeMillis();
            updateRecording();
            // Built once, with the product id of the first complete update; later product changes
            // keep this instance.
            if (alarmDataModel == null){
                alarmDataModel = new AlarmDataModel(productId,connectionType);
            }
            // Runs on every update, after recording, using the readings with the offset added and
            // not unit-converted.
            checkAlarm();

        }
        catch (Exception e){
        }
    }

    @Override
    public String getFirmware() {
        return firmware;
    }

    public float getTemperature1() {
        return temperature1;
    }

    public float getTemperature2() {
        return temperature2;
    }

    public int getRssi() {
        return rssi;
    }


    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public int getChargingStatus() {
        return chargingStatus;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public long getSensorKey() {
        return sensorKey;
    }


    /**
     * updateData resets this to 0 on every update.
     */
    public int getStoreForward() {
        return storeForward;
    }

    /**
     * updateData resets this to 0 on every update.
     */
    public int getInFlash() {
        return inFlash;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public int getCommMode() {
        return commMode;
    }


    /**
     * Probe 1 reads "%" only for product 113, and any other probe number reads "%" for products
     * 102 and 314. Otherwise the unit is the Celsius or Fahrenheit sign, chosen by
     * Helper.isCelsius.
     */
    @Override
    public String getUnitSymbol(int probeId) {
        String unit = "";
        if (probeId == 1) {
            if (productId == 113) {
                unit = "%";
            } else {
                if (Helper.isCelsius) {
                    unit = "\u2103";
                } else {
                    unit = "\u2109";
                }
            }
        }  else {
            if (productId == 102 || productId == 314) {
                unit = "%";
            } else {
                if (Helper.isCelsius) {
                    unit = "\u2103";
                } else {
                    unit = "\u2109";
                }
            }
        }
        return unit;
    }

    /**
     * Pads series index with copies of the current reading, so a new chart starts as a flat line.
     * The pad is 500 entries, or the total entry count of graphData across all series when that
     * exceeds 500. For example, 620 existing entries give 620 pad points, whose EntryTime values
     * count down from 620 to 1. Each x value is the series' current entry count, so the points
     * follow on from whatever the series already holds.
     */
    private void addInitialEntry(int index) {
        ILineDataSet set = graphData.getDataSetByIndex(index);
        float temperature = 0;
        int defaultEntry = 500;
        EntryTime entryTime;
        String unit = getUnitSymbol(index + 1);
        if (graphData.getEntryCount() > 500) {
            defaultEntry =  500 + (graphData.getEntryCount() - 500);
        }
        for (int i = 0; i < defaultEntry; i++) {
            if (index == 0) {
                temperature = getTemperature1();
            } else {
                temperature = getTemperature2();
            }
            entryTime = new EntryTime(defaultEntry - i, unit);
            graphData.addEntry(new Entry(
                    set.getEntryCount(), getConvertedTemperature(temperature, getUnitSymbol(index + 1)), null,entryTime), index);

        }
    }

    /**
     * Each call appends exactly one point per drawn series at x equal to its entry count, first
     * padding any series still under 500 entries. Product id 0 draws nothing.
     */
    private void updateGraphData() {
        if (productId == 0) return;
        ILineDataSet set;
        if (graphData == null) {
            graphData = new LineData();
        }
        EntryTime entryTime;
        set = graphData.getDataSetByIndex(0);

        if (set == null) {
            set = createSet(0);
            graphData.addDataSet(set);
        }
        if (set.getEntryCount() < 500) {
            addInitialEntry(0);
        }

        entryTime = new EntryTime(getUnitSymbol(1));
        graphData.addEntry(
                new Entry(
                        set.getEntryCount(), getConvertedTemperature(getTemperature1(), getUnitSymbol(1)), null,entryTime),
                0);
        // Receives the same converted value and unit as the point just added.
        createProbeLine1(getConvertedTemperature(getTemperature1(), getUnitSymbol(1)), getUnitSymbol(1));

        // The second series is handled the same way, but only for dual products.
        if (isDual()) {
            set = graphData.getDataSetByIndex(1);

            if (set == null) {
                set = createSet(1);
                graphData.addDataSet(set);
            }

            if (set.getEntryCount() < 500) {
                addInitialEntry(1);
            }

            entryTime = new EntryTime(getUnitSymbol(2));
            graphData.addEntry(
                    new Entry(set.getEntryCount(), getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), null,entryTime),
                    1);
            createProbeLine2(getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), getUnitSymbol(2));
        }
    }

    /**
     * The loop stops and graphData becomes null, so no series is drawn until the next updateData.
     * That call creates an empty LineData and, finding no series, restarts the loop with the
     * readings converted to the new unit.
     */
    public void unitChanged() {
        handler.removeCallbacks(updateGraph);
        if (graphData != null) {
            graphData.clearValues();
        }
        graphData = null;
        observerManager.notifyProbeChanged(macAddress);
    }

    /**
     * The text before the first "V" is parsed as millivolts. Exponential smoothing keeps 70 % of
     * the old value: with 3.8 V stored and 3500 arriving, volts becomes 3.8 × 0.7 + 3.5 × 0.3 =
     * 3.71.
     */
    private void updateBattery(String vBatString) {
        double vBat = Double.parseDouble(vBatString.substring(0, vBatString.indexOf("V")));
        if (volts != 0){
            volts = (volts * 0.7) + (vBat /1000 *0.3);
        }
        else{
            volts = vBat /1000;
        }
        if (chargingStatusAvailable) {
            // Status 0 uses the hysteresis bands. Status 1 uses fixed bands, where exactly 4.0 V
            // matches none and leaves the level unchanged. Status 2 sets 100 without changing
            // batteryVal. Any other status leaves the level as it was.
            switch (chargingStatus) {
                case 0:
                    setBatteryLevel();
                    break;
                case 1:
                    if (volts < 3.3){
                        batteryVal = 5;
                        batteryLevel =20;
                    }
                    else if (volts < 3.5){
                        batteryVal = 4;
                        batteryLevel = 40;
                    }
                    else if (volts < 4){
                        batteryVal = 3;
                        batteryLevel = 60;
                    }
                    else if (volts > 4){
                        batteryVal = 2;
                        batteryLevel = 80;
                    }
                    break;
                case 2:
                    batteryLevel = 100;
                    break;
            }
        }
        else {
            setBatteryLevel();
        }

    }

    /**
     * The thresholds 3.9, 3.6, 3.3 and 3.1 V are shifted by 0.05 V around the current band, so the
     * level changes only once the voltage passes a boundary by that margin. In band 2 (80 %), for
     * example, the top threshold becomes 3.95 and the next one 3.55. A reading of 3.92 V then
     * stays at 80, and the level drops to 60 only below 3.55 V.
     */
    private void setBatteryLevel() {
        double hysteresis1 = 0;
        double hysteresis2 = 0;
        double hysteresis3 = 0;
        double hysteresis4 = 0;
        double threshold1 = 3.9;
        double threshold2 = 3.6;
        double threshold3 = 3.3;
        double threshold4 = 3.1;
        switch (batteryVal) {
            case 5:
                hysteresis4 = 0.05;
                break;
            case 4:
                hysteresis3 = 0.05;
                hysteresis4 = -0.05;
                break;
            case 3:
                hysteresis2 = 0.05;
                hysteresis3 = -0.05;
                break;
            case 2:
                hysteresis1 = 0.05;
                hysteresis2 = -0.05;
                break;
            case 1:
                hysteresis1 = -0.05;
        }
        if (volts > (threshold1 + hysteresis1)) {
            batteryVal = 1;
            batteryLevel =100;
        } else if (volts > (threshold2 + hysteresis2)) {
            batteryVal = 2;
            batteryLevel = 80;
        } else if (volts > (threshold3 + hysteresis3)) {
            batteryVal = 3;
            batteryLevel = 60;
        } else if (volts > (threshold4 + hysteresis4)) {
            batteryVal = 4;
            batteryLevel = 40;
        } else {
            batteryVal = 5;
            batteryLevel = 20;
        }
    }

    /**
     * Charging status counts as available from 1.1.4, any 1.2+ and any 2+. The "1.0.0" default,
     * for example, enables neither feature. Sensor key is available from 1.0.11, 1.1+ and 2+, and
     * store-forward follows the sensor key. A version with fewer than three parts, when the third
     * part is needed, throws and ends updateData.
     */
    private void updateFirmwareFeatures() {
        String version[] = firmware.split("\\.");
        if (version.length > 0) {
            if (Integer.parseInt(version[0]) == 1) {
                if (Integer.parseInt(version[1]) == 1) {
                    chargingStatusAvailable = Integer.parseInt(version[2]) > 3;
                } else {
                    chargingStatusAvailable = Integer.parseInt(version[1]) > 1;
                }
            } else {
                chargingStatusAvailable = Integer.parseInt(version[0]) > 1;
            }
        }
        if (Integer.parseInt(version[0]) == 1) {
            if (Integer.parseInt(version[1]) == 0) {
                skAvailable =  Integer.parseInt(version[2]) > 10;
            } else {
                skAvailable =  Integer.parseInt(version[1]) > 0;
            }
        } else {
            skAvailable = Integer.parseInt(version[0]) > 1;
        }
        storeForwardAvailable = skAvailable;
    }

    /**
     * Runs only while recording, and only once a recording id other than -1 exists. It first
     * refreshes the recording header (end time, product and units), then appends one row with
     * reading 1, plus reading 2 for dual products.
     */
    private void updateRecording() {
        if (!recording) return;
        if (historyRecordingModel.getRecordingId() == -1) return;

        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(productName);
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));
        Helper.db.updateRecordingModel(historyRecordingModel);
        HistoryDataModel historyDataModel = new HistoryDataModel();
        historyDataModel.setRecordingId(historyRecordingModel.getRecordingId());
        historyDataModel.setTemperature1(getTemperature1());
        if (isDual()) {
            historyDataModel.setTemperature2(getTemperature2());
        }
        historyDataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(historyDataModel);
    }

    /**
     * The checks run in a fixed order, low 1, low 2, high 1, high 2, and only the first match is
     * reported, so there is at most one notification per update. Reading 2 is checked even for
     * single-probe products, where it holds the last or zeroed value.
     */
    private void checkAlarm() {
        if (alarmDataModel == null) return;
        String message = "";

        if (alarmDataModel.isProbe1LowAlarmRing(temperature1)) {
            message = "Lower limit reached for " + getAlarmHeader(1) + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2LowAlarmRing(temperature2)) {
            message = "Lower limit reached for " + getAlarmHeader(2) + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe1HighAlarmRing(temperature1)) {
            message = "Higher limit reached for " + getAlarmHeader(1) + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2HighAlarmRing(temperature2)) {
            message = "Higher limit reached for " + getAlarmHeader(2) + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        }

        if (!message.equals("")){
            observerManager.notifyAlarmObservable(message, macAddress, connectionType);
        }
    }

}
