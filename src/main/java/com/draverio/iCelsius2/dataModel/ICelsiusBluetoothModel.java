/*
 * Holds the live state of one sensor found by a Bluetooth LE scan, connects to it, and turns its
 * text packets into readings, battery level, graph points, history rows and alarms. connectGatt
 * opens the link; GattCallback checks the service and its two characteristics and wraps them in a
 * SentinelClient, whose custom-data callback hands each '&'-separated packet of key=value pairs to
 * updateData. updateData parses the fields, then in order resets the graph on a product change,
 * starts the graph loop, notifies observers, writes a history row and checks alarms. The graph
 * Runnable, unitChanged and updateData share graphData and the handler, and each stops the loop
 * whenever it replaces graphData.
 */
package com.draverio.iCelsius2.dataModel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.dataModel.history.HistoryDataModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.draverio.sentinelapi.SentinelCallback;
import com.draverio.sentinelapi.SentinelClient;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.UUID;

/**
 * Extends ICelsiusModel and sets its inherited fields (connectionState, productId, graphData,
 * dual, firmware and others) directly.
 */
public class ICelsiusBluetoothModel extends ICelsiusModel {

    /**
     * Probe 1 reading with the user offset already added; forced to 0 when the product id is 0.
     */
    private float temperature1;
    /**
     * Probe 2 reading, which holds a percent value for humidity or wetness sensors; set by
     * whichever of temp2, wetness or humSHT comes last in a packet.
     */
    private float temperature2;
    private int rssi;

    private int storeForward;
    private int inFlash;
    private long timeStamp;

    /**
     * Stored as received XOR a fixed mask, so getSensorKey returns the masked value.
     */
    private long sensorKey;
    private int commMode;

    /**
     * Final and taken from the scan result; connectGatt does not connect when it is null.
     */
    private final BluetoothDevice device;
    /**
     * Set by the callbacks on connect and cleared on disconnect or failure; connectGatt closes any
     * earlier handle before opening a new link.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Set by updateFirmwareFeatures from the firmware version; decides whether updateBattery uses
     * chargingStatus.
     */
    private boolean chargingStatusAvailable = false;
    private boolean skAvailable = false;
    private boolean storeForwardAvailable = false;
    private String productName;

    /**
     * Smoothed battery voltage in volts; 0 means no reading yet, so the next reading is taken as
     * is.
     */
    private double volts = 0f;
    /**
     * Current battery band, 1 (100%) to 5 (20%), used by setBatteryLevel for hysteresis; starting
     * at 1 puts the first threshold for 100% at 3.85 V.
     */
    private int batteryVal = 1;
    private int chargingStatus;

    /**
     * Created in onServicesDiscovered with SentinelCallbackMain as its callback.
     */
    private SentinelClient sentinelClient;

    @Override
    public int getChargingStatus() {
        return chargingStatus;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * productId starts at -1 so the first packet carrying sensorType counts as a product change
     * and resets the graph; firmware starts at 1.0.0 so the feature flags can be parsed before any
     * codeVersion field arrives.
     */
    public ICelsiusBluetoothModel(ScanResult scanResult, ObserverManager observerManager) {
        super(scanResult, observerManager);

        connectionType = ConnectionType.BLUETOOTH;
        productId = -1;
        device = scanResult.getDevice();
        rssi = scanResult.getRssi();
        // connection states: 0 = connected, 1 = connecting, 3 = disconnected
        connectionState = 3;
        dual = false;
        batteryLevel = 0;
        volts = 0;
        chargingStatus = 0;
        firmware = "1.0.0";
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
    public long getSensorKey() {
        return sensorKey;
    }

    public int getStoreForward() {
        return storeForward;
    }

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

    // state 1 = connecting while "connectGatt" runs
    public void connectGatt(Context context) {
        // Returns early when already connected or connecting (state below 3) and isConnectible()
        // holds, so repeated calls do not open a second link.
        if (connectionState < 3 && isConnectible()) {
            return;
        }
        // Any earlier client and GATT handle are closed first so the model holds one link at a
        // time.
        connectionState = 1;
        if (sentinelClient != null) {
            sentinelClient.close();
            sentinelClient = null;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        if (device != null) {
            GattCallback gattCallback = new GattCallback();
            // autoConnect false asks for a direct connection and TRANSPORT_LE forces Bluetooth LE;
            // the outcome arrives in GattCallback.onConnectionStateChange.
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            lastSeenTime = System.currentTimeMillis();
            Log.e("connectGatt","connecting");
        }
    }

    /**
     * Called from SentinelCallbackMain with each non-SSID packet already split on '&'; fields may
     * come in any order, and unknown keys or items without exactly one '=' are skipped.
     */
    private void updateData(String[] items) {
        // Runs first so the feature flags, and so updateBattery's choice of table, reflect this
        // packet's codeVersion.
        updateFirmwareFeatures(items);

        // A local copy lets a sensorType change be compared with the old id after the loop.
        int productId = this.productId;

        // Update all data to application. Each reading gets the user offset as it is parsed, so a
        // channel the packet leaves out keeps its value.
        for (String item : items) {
            String[] currData = item.split("=");

            if (currData.length != 2) {
                continue;
            }

            String field = currData[0];
            switch (field) {
                case "temp1":
                case "tempSHT":
                case "rtdTemp":
                    // The raw integer is divided by 100 and lowered by 250: 27500 gives 275.00 -
                    // 250 = 25.0 before rounding and offset.
                    temperature1 = Helper.roundToFloat((float) (Double.parseDouble(currData[1]) / 100.0 - 250)) + Helper.tempOffset;
                    probe1Name = "Temperature";
                    break;
                case "commMode":
                    commMode = Integer.parseInt(currData[1]);
                    break;
                case "temp2":
                    temperature2 = Helper.roundToFloat((float) (Double.parseDouble(currData[1]) / 100.0 - 250)) + Helper.tempOffset;
                    probe2Name = "Temperature";
                    break;
                case "wetness":
                    // Percent values have no 250 shift: 4550 gives 45.5.
                    temperature2 = Helper.roundToFloat((float) (Double.parseDouble(currData[1]) / 100.0)) + Helper.tempOffset;
                    probe2Name = "Humidity";
                    break;
                case "humSHT":
                    temperature2 = Helper.roundToFloat((float) (Double.parseDouble(currData[1]) / 100.0)) + Helper.tempOffset;
                    probe2Name = "Humidity";
                    break;
                case "StoreForward":
                    storeForward = Integer.parseInt(currData[1]);
                    break;
                case "InFlash":
                    inFlash = Integer.parseInt(currData[1]);
                    break;
                case "Timestamp":
                    timeStamp = Long.parseLong(currData[1]);
                    break;
                case "battery":
                    // Uses chargingStatus as it stands at this point, so a ChargingStatus field
                    // later in the same packet only affects the next battery reading.
                    updateBattery(currData[1]);
                    break;
                case "ChargingStatus":
                    chargingStatus = Integer.parseInt(currData[1]);
                    break;
                case "SK":
                    sensorKey = Long.parseLong(currData[1]);
                    sensorKey = sensorKey ^ 0x174b703eL;
                    break;
                case "RSSI":
                    rssi = Integer.parseInt(currData[1]);
                    break;
                case "sensorType":
                    // Only the local copy changes here; the field is updated after the loop.
                    productId = Integer.parseInt(currData[1]);
                    break;
                default:
                    break;
            }
        }

        // On a product change the loop is stopped and graphData replaced, since dual and the probe
        // 2 unit depend on the id; listeners are told and a running recording is ended.
        if (productId != this.productId) {
            handler.removeCallbacks(updateGraph);
            graphData = new LineData();
            observerManager.notifyProbeChanged(macAddress);
            if (recording) {
                stopRecording();
            }
        }

        this.productId = productId;
        // Also recomputes dual, which updateGraphData and updateRecording read.
        updateProductName();

        // For product id 0 both readings are forced to 0, and updateGraphData returns without
        // drawing.
        if (this.productId == 0) {
            temperature1 = 0f;
            temperature2 = 0f;
        }

        displayName = "ICelsius Bluetooth " + sensorId;

        // unitChanged sets graphData to null, so it is rebuilt here, and being empty it restarts
        // the loop below.
        if (graphData == null) graphData = new LineData();
        // Starts the 100 ms graph loop only while the graph is empty, or after a silence that
        // stopped it, so repeated packets do not post it again; a start still pending is dropped
        // first.
        if (graphData.getDataSetCount() == 0 || isDisconnected()) {
            handler.removeCallbacks(updateGraph);
            handler.post(updateGraph);
        }

        observerManager.notifyICelsiusBluetoothData(macAddress);

        observerManager.notifyBatteryReceived(batteryLevel, macAddress);

        lastSeenTime = System.currentTimeMillis();

        // Adds one history row per packet while recording.
        updateRecording();

        // Created once, with the product id known at the first packet.
        if (alarmDataModel == null)
            alarmDataModel = new AlarmDataModel(this.productId, connectionType);

        checkAlarm();
    }

    /**
     * Name and dual are reset before the switch so an unknown id gives the generic name and a
     * single probe.
     */
    private void updateProductName() {
        productName = "ICelsius Bluetooth";
        dual = false;

        switch (productId) {
            case 100:
                productName = "iCelsius Wireless PRO";
                break;
            case 101:
                productName = "iCelsius Wireless BBQ";
                break;
            case 105:
                productName = "Wireless BBQ Dual";
                dual = true;
                break;
            case 109:
                productName = "Wireless Dual Pro";
                dual = true;
                break;
            case 107:
                productName = "Wireless BBQ Rev. B";
                break;
            case 108:
                productName = "Wireless Dual BBQ Rev. B";
                dual = true;
                break;
            case 116:
                productName = "iCelsius IR";
                break;
            case 102:
                productName = "iCelsius Wireless RH";
                dual = true;
                break;
            case 106:
                productName = "iCelsius Wireless IP1";
                break;
            case 103:
                productName = "iCelsius Wireless IP2";
                break;
            case 111:
                productName = "iCelsius Wireless IP3";
                break;
            case 113:
                productName = "iCelsius Wireless WETNESS";
                dual = true;
                break;
            case 112:
                productName = "iCelsius Wireless RTD";
                break;
            case 314:
                dual = true;
                productName = "iCelsius Wireless RH";
                break;
            case 123:
                dual = true;
                productName = "iCelsius Wireless Dual BBQ rev c";
                break;
            case 104:
                productName = "iCelsius Wireless BT";
                break;
            default:
                break;
        }
    }

    //region Graph
    private final Runnable updateGraph = new Runnable() {
        @Override
        public void run() {
            updateGraphData();
            // Reposts itself every 100 ms until isDisconnected() is true; updateData posts it
            // again when packets resume.
            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    /**
     * Pads the data set at index with copies of the current reading so the chart starts with a
     * full window; the EntryTime values count down from limitSize to 1.
     */
    private void addInitialEntry(int index) {
        ILineDataSet dataSet = graphData.getDataSetByIndex(index);
        int probeId = index + 1;
        String unitSymbol = getUnitSymbol(probeId);
        int limitSize = 500;

        // getEntryCount counts every data set together, so with 620 entries in all limitSize
        // becomes 500 + 120 = 620; at 500 or fewer it stays 500.
        if (graphData.getEntryCount() > 500) {
            limitSize = 500 + (graphData.getEntryCount() - 500);
        }

        for (int i = 0; i < limitSize; i++) {
            // Each x value is the set's current entry count, so points get consecutive indices.
            graphData.addEntry(new Entry(dataSet.getEntryCount(), getConvertedTemperature(index == 0 ? getTemperature1() : getTemperature2(), //
                    getUnitSymbol(probeId)), null, new EntryTime(limitSize - i, unitSymbol)), index);
        }
    }

    /**
     * Run by updateGraph every 100 ms; appends one point of the latest reading per probe, so the x
     * axis counts ticks rather than packets.
     */
    private void updateGraphData() {
        if (productId == 0) {
            return;
        }
        if (graphData == null) graphData = new LineData();

        ILineDataSet dataSet = graphData.getDataSetByIndex(0);
        if (dataSet == null) {
            dataSet = createSet(0);
            graphData.addDataSet(dataSet);
        }

        // A new set is padded first, so the first tick leaves 501 points: 500 copies plus the live
        // one.
        if (dataSet.getEntryCount() < 500) {
            addInitialEntry(0);
        }
        graphData.addEntry(new Entry(dataSet.getEntryCount(), getConvertedTemperature(getTemperature1(), //
                getUnitSymbol(1)), null, new EntryTime(getUnitSymbol(1))), 0);

        createProbeLine1(getConvertedTemperature(getTemperature1(), getUnitSymbol(1)), getUnitSymbol(1));

        // The second set exists only for dual products, as set by the last updateProductName.
        if (isDual()) {
            dataSet = graphData.getDataSetByIndex(1);
            if (dataSet == null) {
                dataSet = createSet(1);
                graphData.addDataSet(dataSet);
            }
            if (dataSet.getEntryCount() < 500) addInitialEntry(1);
            graphData.addEntry(new Entry(dataSet.getEntryCount(), getConvertedTemperature(getTemperature2(), //
                    getUnitSymbol(2)), null, new EntryTime(getUnitSymbol(2))), 1);

            createProbeLine2(getConvertedTemperature(getTemperature2(), getUnitSymbol(2)), getUnitSymbol(2));
        }
    }

    /**
     * Stops the loop and drops graphData because stored points carry the old unit; the next packet
     * rebuilds the graph with newly converted values.
     */
    public void unitChanged() {
        handler.removeCallbacks(updateGraph);
        if (graphData != null) graphData.clearValues();
        graphData = null;
        observerManager.notifyProbeChanged(macAddress);
    }
    //endregion

    private void updateBattery(String value) {
        // The received value is divided by 1000 below to give volts.
        double volts = Double.parseDouble(value);

        // After the first reading the voltage is smoothed: with 3.80 stored and 3500 received,
        // 3.80*0.7 + 3.5*0.3 = 3.71.
        if(this.volts != 0){
            volts = (this.volts * 0.7) + (volts/1000 * 0.3);
        }else{
            volts = volts/1000;
        }
        this.volts = volts;

        // Without charging-status firmware, or with status 0, the hysteresis table applies; status
        // 1 uses a separate voltage table and status 2 shows 100% without changing batteryVal.
        if(chargingStatusAvailable){
            if(chargingStatus == 0){
                setBatteryLevel();
            }else if(chargingStatus == 1){
                if(volts < 3.3){
                    batteryVal = 5;
                    batteryLevel = 20;
                }else if(volts < 3.5){
                    batteryVal = 4;
                    batteryLevel = 40;
                }else if(volts < 4.0){
                    batteryVal = 3;
                    batteryLevel = 60;
                }else if (volts > 4){
                    batteryVal = 2;
                    batteryLevel = 80;
                }
            }else if(chargingStatus == 2){
                batteryLevel = 100;
            }
        }else{
            setBatteryLevel();
        }
    }

    /**
     * Maps volts to 100/80/60/40/20% with 0.05 V hysteresis: the current band's lower threshold
     * drops and the one above it rises. With batteryVal 2 the thresholds become 3.95 and 3.55, so
     * 3.58 V stays 80% instead of falling to 60% at the plain 3.6 V.
     */
    private void setBatteryLevel(){

        double variance = 0.05;
        double val1Variance = 0;
        double val2Variance = 0;
        double val3Variance = 0;
        double val4Variance = 0;
        // A batteryVal outside 1 to 5 leaves every shift at 0.
        switch(batteryVal){
            case 1:
                val1Variance = -variance;
                break;
            case 2:
                val2Variance = -variance;
                val1Variance = variance;
                break;
            case 3:
                val3Variance = -variance;
                val2Variance = variance;
                break;
            case 4:
                val4Variance = -variance;
                val3Variance = variance;
                break;
            case 5:
                val4Variance = variance;
                break;
        }

        if(volts > 3.9 + val1Variance){
            batteryVal = 1;
            batteryLevel = 100;
        }else if(volts > 3.6 + val2Variance){
            batteryVal = 2;
            batteryLevel = 80;
        }else if(volts > 3.3 + val3Variance){
            batteryVal = 3;
            batteryLevel = 60;
        }else if(volts > 3.1 + val4Variance){
            batteryVal = 4;
            batteryLevel = 40;
        }else{
            batteryVal = 5;
            batteryLevel = 20;
        }
    }

    /**
     * Takes codeVersion from the packet if present, otherwise reparses the stored firmware string,
     * then derives the flags from major.minor.patch; a parse error, such as fewer than three
     * parts, is caught and leaves any flag not yet assigned at its earlier value.
     */
    private void updateFirmwareFeatures(String[] data) {
        try {
            for (String item : data) {
                String[] keyValue = item.split("=");
                if (keyValue[0].equals("codeVersion")) {
                    firmware = keyValue[1];
                    break;
                }
            }

            String[] firmwareValues = firmware.split("\\.");
            if (firmwareValues.length > 0) {
                if (Integer.parseInt(firmwareValues[0]) == 1) {
                    if (Integer.parseInt(firmwareValues[1]) == 1) {
                        // For example 1.1.4 enables charging status and 1.1.3 does not; 1.2.0
                        // enables it, 1.0.x does not, and a major of 2 or more does.
                        chargingStatusAvailable = Integer.parseInt(firmwareValues[2]) > 3;
                    } else {
                        chargingStatusAvailable = Integer.parseInt(firmwareValues[1]) > 1;
                    }
                } else {
                    chargingStatusAvailable = Integer.parseInt(firmwareValues[0]) > 1;
                }
            }

            if (Integer.parseInt(firmwareValues[0]) == 1) {
                if (Integer.parseInt(firmwareValues[1]) == 0) {
                    // 1.0.11 enables the sensor key and 1.0.10 does not; any 1.x with x above 0,
                    // and any major above 1, enable it.
                    skAvailable = Integer.parseInt(firmwareValues[2]) > 10;
                } else {
                    skAvailable = Integer.parseInt(firmwareValues[1]) > 0;
                }
            } else {
                skAvailable = Integer.parseInt(firmwareValues[0]) > 1;
            }
            // Store-and-forward follows the same version rule as the sensor key.
            storeForwardAvailable = skAvailable;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives payloads from SentinelClient; only onReceiveCustomData adds behaviour, the other
     * overrides defer to the base class.
     */
    private class SentinelCallbackMain extends SentinelCallback {

        @Override
        public boolean onGattNotification(SentinelClient gattClient, int error, int length, byte[] data) {
            return super.onGattNotification(gattClient, error, length, data);
        }

        //region Overrides of super class
        @Override
        public void onPostCustomDataResult(SentinelClient gattClient, int error, byte[] data) {
            super.onPostCustomDataResult(gattClient, error, data);
        }

        @Override
        public void onError(SentinelClient gattClient, int error) {
            super.onError(gattClient, error);
        }

        @Override
        public void onReceiveCustomData(SentinelClient gattClient, int error, byte[] data) {
            // Decoded with the platform default charset; payloads containing SSID are ignored and
            // the rest are '&'-separated key=value pairs.
            String receive = new String(data);
            if (!receive.contains("SSID")) {
                updateData(receive.split("&"));
            }
        }
        //endregion
    }

    /**
     * Drives setup in order: connect, discover services, then build the SentinelClient, writing
     * bluetoothGatt and connectionState of the outer model as it goes.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
        private final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
        private final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status closes the handle and marks the model disconnected, whatever
            // newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Setup continues in onServicesDiscovered; state 0 is set now, before the
                        // service has been checked.
                        gatt.discoverServices();
                        bluetoothGatt = gatt;
                        connectionState = 0;
                        Log.e("onConnectionStateChange","connected");
                        observerManager.notifyDeviceFound();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The handle is closed here, so a later connectGatt opens a fresh one.
                        gatt.close();
                        bluetoothGatt = null;
                        Log.e("onConnectionStateChange","disconnected");
                        connectionState = 3;
                        break;
                    default:
                        break;
                }
            } else {
                gatt.close();
                bluetoothGatt = null;
                connectionState = 3;
                Log.e("onConnectionStateChange","disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The service and both characteristics must exist; if any is missing the link is
            // dropped and the state set to 3.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID_SERVICE);
                if (service == null) {
                    gatt.disconnect();
                    connectionState = 3;
                    return;
                }

                BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
                if (writeCharacteristic == null) {
                    gatt.disconnect();
                    connectionState = 3;
                    return;
                }

                BluetoothGattCharacteristic notificationCharacteristic = service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
                if (notificationCharacteristic == null) {
                    gatt.disconnect();
                    connectionState = 3;
                    return;
                }

                // An earlier client is closed so only one client wraps this handle.
                if (sentinelClient != null) sentinelClient.close();
                sentinelClient = new SentinelClient(gatt, writeCharacteristic, notificationCharacteristic, new SentinelCallbackMain());

                // Notifications are enabled locally on the notify characteristic, then the link
                // asks for high priority and an MTU of 517.
                gatt.setCharacteristicNotification(notificationCharacteristic, true);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                bluetoothGatt = gatt;
                connectionState = 0;
                gatt.requestMtu(517);
                lastSeenTime = System.currentTimeMillis();
            } else {
                gatt.disconnect();
                connectionState = 3;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write results and notifications are passed to sentinelClient, which is created in
            // onServicesDiscovered with SentinelCallbackMain.
            sentinelClient.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sentinelClient.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Skips when not recording or when the recording has no id (-1); otherwise refreshes the
     * recording's end time, product and units, then adds one row with the current readings, probe
     * 2 only for dual products.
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

        if (isDual()) historyDataModel.setTemperature2(getTemperature2());

        historyDataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(historyDataModel);
    }

    /**
     * Checks in fixed order, probe 1 low, probe 2 low, probe 1 high, probe 2 high, and reports
     * only the first that rings, so one packet raises at most one alarm message.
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

        // An empty message means no limit was crossed.
        if (!message.equals("")) {
            observerManager.notifyAlarmObservable(message, macAddress, connectionType);
        }
    }

    public boolean isChargingStatusAvailable() {
        return chargingStatusAvailable;
    }

    public boolean isSkAvailable() {
        return skAvailable;
    }

    public boolean isStoreForwardAvailable() {
        return storeForwardAvailable;
    }

    @Override
    public String getUnitSymbol(int probeId) {
        // Probe 1 always uses a degree sign, Fahrenheit or Celsius according to Helper.isCelsius.
        if (probeId == 1) return !Helper.isCelsius ? "\u2109" : "\u2103";

        // humidity / wetness products report percent on probe 2
        if (productId == 102 || productId == 113 || productId == 314) {
            return "%";
        } else {
            return !Helper.isCelsius ? "\u2109" : "\u2103";
        }
    }
}
