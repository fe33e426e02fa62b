/*
 * Turns Bluetooth LE advertisements from a single-probe thermometer into a reading, chart data,
 * recording rows and alarms. Every packet carries the full state, so updateData decodes battery,
 * charging, firmware, sleep time and temperature each time. It then restarts the 100 ms chart loop
 * when the loop is not running, notifies observers, records and checks limits. The inherited
 * deviceType picks the product id and name once, in the constructor. The chart loop fills data set
 * 0 with a back-dated flat history and then adds one point per tick; unitChanged stops the loop
 * and drops the chart until the next packet.
 */
package com.draverio.iCelsius2.dataModel;

import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EZModel extends ICelsiusModel {
    /**
     * This field hides the inherited chargingStatus, so code in this class, including
     * getChargingStatus, uses this copy.
     */
    private int chargingStatus;
    private int rssi;
    /**
     * Stays "NA" until firmware newer than 1.0 reports a value.
     */
    private String sleepTime;
    private float temperature;
    private final String productName;

    /**
     * Reposts itself every 100 ms until unitChanged removes it or the sensor counts as gone.
     */
    private final Runnable updateGraph = new Runnable() {
        @Override
        public void run() {
            updateGraphData();
            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    /**
     * The product fields are set before updateData runs, because recording reads productId and
     * getProductName.
     */
    public EZModel(ScanResult result, ObserverManager manager) {
        super(result, manager);

        connectionType = ConnectionType.BLUETOOTH;
        sleepTime = "NA";
        dual = false;

        // Any type outside the three named ones keeps the EZ product id but gets the name
        // "Unknown".
        switch (deviceType) {
            case GRILLVILLE_EZ:
                productId = Constants.GRILLVILLE_EZ_PRODUCT_ID;
                productName = "Grillville EZ";
                break;
            case INSPECTOR_XT:
                productId = Constants.GRILLVILLE_GO_PRODUCT_ID;
                productName = "Inspector XT";
                break;
            case INSPECTOR_EZ:
                productId = Constants.INSPECTOR_EZ_PRODUCT_ID;
                productName = "Inspector EZ";
                break;
            default:
                productId = Constants.GRILLVILLE_EZ_PRODUCT_ID;
                productName = "Unknown";
                break;
        }

        updateData(result);
        observerManager.notifyDeviceFound();
    }

    public void updateData(ScanResult result) {
        try {
            rssi = result.getRssi();
            if (result.getScanRecord().getManufacturerSpecificData().size() > 0) {
                SparseArray manufactureArray = result.getScanRecord().getManufacturerSpecificData();
                byte[] scanData = (byte[]) manufactureArray.valueAt(0);
                byte[] temperatureInBytes;

                // Read as signed byte values: byte 0 is the battery level and byte 1 is the
                // charging status.
                batteryLevel = Integer.parseInt(String.valueOf(scanData[0]));
                chargingStatus = Integer.parseInt(String.valueOf(scanData[1]));

                // Byte 2 packs the firmware version as two nibbles: 0x12 gives "1.2" and 0x21
                // gives "2.1".
                int high = scanData[2] >> 4;
                int low = scanData[2] & 0xF;
                firmware = high + "." + low;

                // firmware newer than 1.0 reports the sleep time
                boolean reportsSleepTime = high > 1 || (high == 1 && low != 0);

                // Version 1.0 or any 0.x gives "NA"; version 1.1 or 2.0 reads byte 5 as a signed
                // number.
                sleepTime = reportsSleepTime ? Byte.toString(scanData[5]) : "NA";
                temperatureInBytes = new byte[]{scanData[3], scanData[4]};

                // The value is signed big-endian hundredths, as in the dual model: bytes 0x0B 0xB8
                // give 3000, which is 30.00 before the offset.
                temperature = ByteBuffer.wrap(temperatureInBytes).order(ByteOrder.BIG_ENDIAN).getShort() / 100f;
                temperature += Helper.tempOffset;

                // A null chart, or a sensor silent for so long that its loop stopped, means the
                // refresh loop is not running, so it is started here. A start still pending is
                // dropped first, so one loop runs.
                if (graphData == null || isDisconnected()) {
                    handler.removeCallbacks(updateGraph);
                    handler.post(updateGraph);
                }

                observerManager.notifyEZDataUpdated(macAddress);
                observerManager.notifyBatteryReceived(batteryLevel, macAddress);
                // lastSeenTime moves only after the isDisconnected check above, which must see the
                // previous packet's time to detect a stopped loop.
                lastSeenTime = System.currentTimeMillis();

                updateRecording();

                // Created on first need, since checkAlarm skips its work while this is null.
                if (alarmDataModel == null) {
                    alarmDataModel = new AlarmDataModel(productId, connectionType);
                }

                checkAlarm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRssi() {
        return rssi;
    }

    public String getProductName() {
        return productName;
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public int getChargingStatus() {
        return chargingStatus;
    }

    @Override
    public String getFirmware() {
        return firmware;
    }

    public String getSleepTime() {
        return sleepTime;
    }

    /**
     * Pads set 0 with length copies of the current reading, each back-dated (length - i) steps of
     * 100 ms so the oldest comes first. index only picks the unit symbol; the entries always go to
     * set 0, and the only caller passes 0.
     */
    private void addInitialEntry(int index) {
        ILineDataSet set = graphData.getDataSetByIndex(index);
        Entry newEntry;
        float yVal;
        int length = 500;

        String unitSymbol = getUnitSymbol(index + 1);

        if (graphData.getEntryCount() > 500) {
            length = 500 + (graphData.getEntryCount() - 500);
        }

        for (int i = 0; i < length; i++) {
            yVal = getTemperature();
            yVal = getConvertedTemperature(yVal, getUnitSymbol(1));
            newEntry = new Entry(set.getEntryCount(), yVal, null, new EntryTime((length - i), unitSymbol));
            graphData.addEntry(newEntry, 0);
        }
    }

    /**
     * Runs on each loop tick. It builds the chart on first use, pads a set under 500 points once,
     * appends the latest reading stamped now, and passes that reading to the probe 1 line.
     */
    private void updateGraphData() {
        ILineDataSet set;
        Entry newEntry;
        float yVal;

        if (graphData == null) {
            graphData = new LineData();
        }

        set = graphData.getDataSetByIndex(0);
        if (set == null) {
            set = createSet(0);
            graphData.addDataSet(set);
        }

        if (set.getEntryCount() < 500) {
            addInitialEntry(0);
        }

        yVal = getTemperature();
        yVal = getConvertedTemperature(yVal, getUnitSymbol(1));
        newEntry = new Entry(set.getEntryCount(), yVal, null, new EntryTime(getUnitSymbol(1)));
        graphData.addEntry(newEntry, 0);

        createProbeLine1(getConvertedTemperature(getTemperature(), getUnitSymbol(1)), getUnitSymbol(1));
    }

    /**
     * Removing the callback ends the loop. With graphData null, the next packet starts the loop
     * again and rebuilds the chart in the new unit.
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
     * Writes only while recording and with a real session id. The single reading is stored as both
     * temperatures, and unit2 repeats the app-wide unit.
     */
    private void updateRecording() {
        if (!recording) {
            return;
        }

        if (historyRecordingModel.getRecordingId() == -1) {
            return;
        }

        // update recording
        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(getProductName());
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));

        Helper.db.updateRecordingModel(historyRecordingModel);

        // save data
        HistoryDataModel dataModel = new HistoryDataModel();
        dataModel.setRecordingId(historyRecordingModel.getRecordingId());
        dataModel.setTemperature1(getTemperature());
        dataModel.setTemperature2(getTemperature());
        dataModel.setTime(System.currentTimeMillis());

        Helper.db.addRecordingData(dataModel);
    }

    /**
     * The low limit is tested before the high one, so one packet raises at most one notice.
     */
    private void checkAlarm() {
        if (alarmDataModel == null) {
            return;
        }
        String notice = "";
        String label;

        if (alarmDataModel.isProbe1LowAlarmRing(temperature)) {
            label = getAlarmHeader(1);
            notice = "Lower limit reached for " + label + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe1HighAlarmRing(temperature)) {
            label = getAlarmHeader(1);
            notice = "Higher limit reached for " + label + " on sensor " + sensorId + ". Press the ok to disable the alarm.";
        }

        if (!notice.equals("")) {
            observerManager.notifyAlarmObservable(notice, macAddress, connectionType);
        }
    }

}
