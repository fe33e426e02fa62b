/*
 * Turns Bluetooth LE advertisements from a two-probe thermometer into readings, chart data,
 * recording rows and alarms. Each scan result goes to updateData, which decodes one probe's
 * temperature from the manufacturer data. Once both probes have reported, updateData starts the
 * 100 ms chart loop if needed, notifies observers, writes recording rows and checks alarm limits.
 * The chart loop runs on the inherited handler and appends the latest stored readings to
 * graphData, after first padding each series with a back-dated flat history. unitChanged stops the
 * loop and drops the chart, and the next complete packet restarts both.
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

public class DualEZModel extends ICelsiusModel {
    /**
     * Last decoded readings in the sensor's degrees plus Helper.tempOffset; they are converted to
     * the display unit only when charted.
     */
    private float temperature1;
    private float temperature2;
    private int rssi;
    private long sleepTime;
    private final String productName;
    /**
     * Each flag is set when that probe's first packet arrives and is never cleared, so charting,
     * notifications, recording and alarms wait until both probes have reported at least once.
     */
    private boolean temp1Updated = false;
    private boolean temp2Updated = false;
    /**
     * Reposts itself every 100 ms until unitChanged removes it or the sensor counts as gone,
     * adding one chart point per probe on each tick.
     */
    private final Runnable updateGraph = new Runnable() {
        @Override
        public void run() {
            updateGraphData();
            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    /**
     * The type fields must be set before updateData runs, because updateData reads productId and
     * connectionType when it builds the alarm model.
     */
    public DualEZModel(ScanResult result, ObserverManager manager) {
        super(result, manager);

        connectionType = ConnectionType.BLUETOOTH;
        firmware = "1.0";
        temperature1 = 0;
        temperature2 = 0;
        productName = "Dual EZ";
        productId = Constants.GRILLVILLE_DUAL_EZ_PRODUCT_ID;
        dual = true;

        updateData(result);
        observerManager.notifyDeviceFound();

        alarmDataModel = new AlarmDataModel(productId, connectionType);
    }

    @Override
    public String getUnitSymbol(int probeNumber) {
        return Helper.isCelsius ? "℃" : "℉";
    }

    /**
     * Any exception, such as a missing scan record or a packet too short for the bytes read, is
     * printed and dropped. Fields already set during that call stay changed.
     */
    public void updateData(ScanResult result) {
        try {
            rssi = result.getRssi();
            if (result.getScanRecord().getManufacturerSpecificData().size() > 0) {
                SparseArray manufactureArray = result.getScanRecord().getManufacturerSpecificData();
                // Only the first manufacturer-data entry is read.
                byte[] scanData = (byte[]) manufactureArray.valueAt(0);
                byte[] temperatureInBytes;
                // Byte 0 names the probe. Parsing the byte's string just yields its signed value,
                // from -128 to 127.
                int packetProbe = Integer.parseInt(String.valueOf(scanData[0]));

                // A probe 1 packet carries charging status, battery level, temperature and sleep
                // time. Any other value is treated as probe 2, with the temperature in bytes 1 and
                // 2.
                if (String.valueOf(packetProbe).equals("1")) {
                    chargingStatus = Integer.parseInt(String.valueOf(scanData[1]));
                    batteryLevel = Integer.parseInt(String.valueOf(scanData[2]));
                    sleepTime = Long.parseLong(Byte.toString(scanData[5]));
                    temperatureInBytes = new byte[]{scanData[3], scanData[4]};

                    // The value is signed big-endian 16-bit hundredths: bytes 0x09 0xC4 give 2500,
                    // which is 25.00; bytes 0xFF 0x38 give -200, which is -2.00.
                    temperature1 = ByteBuffer.wrap(temperatureInBytes).order(ByteOrder.BIG_ENDIAN).getShort() / 100f;
                    temperature1 += Helper.tempOffset;
                    temp1Updated = true;
                } else {
                    temperatureInBytes = new byte[]{scanData[1], scanData[2]};

                    temperature2 = ByteBuffer.wrap(temperatureInBytes).order(ByteOrder.BIG_ENDIAN).getShort() / 100f;
                    temperature2 += Helper.tempOffset;

                    temp2Updated = true;
                }

                // Read before lastSeenTime moves: a sensor silent for that long has stopped its
                // loop.
                boolean loopStopped = isDisconnected();
                lastSeenTime = System.currentTimeMillis();

                // Created here as well, so checkAlarm below has limits to test.
                if (alarmDataModel == null) {
                    alarmDataModel = new AlarmDataModel(productId, connectionType);
                }

                if (temp1Updated && temp2Updated) {
                    // A null chart means the refresh loop is not running yet, or unitChanged
                    // stopped it. A start still pending is dropped first, so one loop runs.
                    if (graphData == null || loopStopped) {
                        handler.removeCallbacks(updateGraph);
                        handler.post(updateGraph);
                    }

                    // Both readings go to observers together. The battery level sent is the one
                    // last set by a probe 1 packet.
                    observerManager.notifyDualEZUpdated(macAddress);
                    observerManager.notifyBatteryReceived(batteryLevel, macAddress);

                    // This runs on every packet once both probes are known, and it uses the other
                    // probe's last stored value.
                    updateRecording();
                    checkAlarm();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRssi() {
        return rssi;
    }

    public float getTemperature1() {
        return temperature1;
    }

    public boolean isTemp1Updated() {
        return temp1Updated;
    }

    public boolean isTemp2Updated() {
        return temp2Updated;
    }

    public float getTemperature2() {
        return temperature2;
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

    @Override
    public int getProductId() {
        // Returns the constant directly; it is the same value the constructor stores in productId.
        return Constants.GRILLVILLE_DUAL_EZ_PRODUCT_ID;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public String getProductName() {
        return "Dual EZ";
    }

    /**
     * Fills the given data set with length copies of the current reading, converted to the display
     * unit, so the chart starts with a flat history. Copy i is back-dated (length - i) steps of
     * 100 ms, so the first copy is the oldest. Each copy's x is the set's count before it is
     * added.
     */
    private void addInitialEntry(int index) {
        ILineDataSet set = graphData.getDataSetByIndex(index);
        Entry newEntry;
        int probeNumber;
        float yVal;
        int length = 500;

        probeNumber = index + 1;
        String unitSymbol = getUnitSymbol(probeNumber);

        // getEntryCount here spans all data sets, so probe 2's padding depends on probe 1's. With
        // 501 entries in set 0 and none in set 1, length becomes 501.
        if (graphData.getEntryCount() > 500) {
            length = 500 + (graphData.getEntryCount() - 500);
        }

        for (int i = 0; i < length; i++) {
            yVal = index == 0 ? getTemperature1() : getTemperature2();
            yVal = getConvertedTemperature(yVal, getUnitSymbol(probeNumber));
            newEntry = new Entry(set.getEntryCount(), yVal, null, new EntryTime((length - i), unitSymbol));
            graphData.addEntry(newEntry, index);
        }
    }

    /**
     * Runs on each loop tick. It creates the chart and its data sets on first use, pads any set
     * still under 500 points, then appends one point per probe stamped now and passes the
     * converted reading to that probe's line.
     */
    private void updateGraphData() {
        ILineDataSet set;
        Entry newEntry;
        int probeNumber;
        float yVal;

        if (graphData == null) {
            graphData = new LineData();
        }

        set = graphData.getDataSetByIndex(0);
        if (set == null) {
            set = createSet(0);
            graphData.addDataSet(set);
        }

        // A new set gets 500 padding points plus this tick's point, 501 in all, so padding happens
        // once per chart.
        if (set.getEntryCount() < 500) {
            addInitialEntry(0);
        }

        probeNumber = 1;
        yVal = getTemperature1();
        yVal = getConvertedTemperature(yVal, getUnitSymbol(probeNumber));
        newEntry = new Entry(set.getEntryCount(), yVal, null, new EntryTime(getUnitSymbol(probeNumber)));
        graphData.addEntry(newEntry, 0);
        createProbeLine1(getConvertedTemperature(getTemperature1(), getUnitSymbol(probeNumber)), getUnitSymbol(probeNumber));


        // The constructor sets dual to true, so probe 2 gets its own series at index 1.
        if (isDual()) {
            ILineDataSet set2 = graphData.getDataSetByIndex(1);
            if (set2 == null) {
                set2 = createSet(1);
                graphData.addDataSet(set2);
            }

            if (set2.getEntryCount() < 500) {
                addInitialEntry(1);
            }

            probeNumber = 2;
            yVal = getTemperature2();
            yVal = getConvertedTemperature(yVal, getUnitSymbol(probeNumber));
            newEntry = new Entry(set2.getEntryCount(), yVal, null, new EntryTime(getUnitSymbol(probeNumber)));
            graphData.addEntry(newEntry, 1);

            createProbeLine2(getConvertedTemperature(getTemperature2(), getUnitSymbol(probeNumber)), getUnitSymbol(probeNumber));
        }
    }

    /**
     * Removing the callback ends the loop. With graphData null, the next complete packet starts
     * the loop again, and the chart is rebuilt from readings converted to the new unit.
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
     * Writes only while recording and with a real session id, where -1 means none. Each packet
     * extends the session's end time and metadata, then adds one row that holds both stored
     * readings, unconverted, stamped now.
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
        historyRecordingModel.setProbeId(getProductId());
        historyRecordingModel.setProductName(getProductName());
        // getUnitSymbol ignores its argument, so both unit fields get the same symbol.
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));

        Helper.db.updateRecordingModel(historyRecordingModel);

        // save data
        HistoryDataModel dataModel = new HistoryDataModel();
        dataModel.setRecordingId(historyRecordingModel.getRecordingId());
        dataModel.setTemperature1(getTemperature1());
        dataModel.setTemperature2(getTemperature2());
        dataModel.setTime(System.currentTimeMillis());

        Helper.db.addRecordingData(dataModel);
    }

    /**
     * Tests the stored readings in a fixed order: probe 1 low, probe 2 low, probe 1 high, probe 2
     * high. Only the first hit is reported, so one packet raises at most one notice.
     */
    private void checkAlarm() {
        if (alarmDataModel == null) {
            return;
        }
        String notice = "";
        String label;

        if (alarmDataModel.isProbe1LowAlarmRing(temperature1)) {
            label = getAlarmHeader(1);
            notice = "Lower limit reached for " + label + " on sensor "
                    + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2LowAlarmRing(temperature2)) {
            label = getAlarmHeader(2);
            notice = "Lower limit reached for " + label + " on sensor "
                    + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe1HighAlarmRing(temperature1)) {
            label = getAlarmHeader(1);
            notice = "Higher limit reached for " + label + " on sensor "
                    + sensorId + ". Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2HighAlarmRing(temperature2)) {
            label = getAlarmHeader(2);
            notice = "Higher limit reached for " + label + " on sensor "
                    + sensorId + ". Press the ok to disable the alarm.";
        }

        // An empty notice means no limit was reached.
        if (!notice.equals("")) {
            observerManager.notifyAlarmObservable(notice, macAddress, connectionType);
        }
    }
}
