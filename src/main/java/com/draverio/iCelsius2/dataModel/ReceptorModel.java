/*
 * Models one Bluetooth LE sensor found by a scan: it opens a GATT connection, subscribes to the
 * sensor's reading notifications and turns each notification into a temperature and, for the dual
 * product, a humidity value that feeds a chart, a history recording and alarm checks. connectGatt
 * starts the connection. GattCallback then discovers services, or leaves that to mPairReceiver and
 * devicePaired while bonding is still in progress, and enables notifications once services are
 * known. The first notification starts a firmware read, and each firmware read is followed by a
 * battery read that repeats every 60 s. The callback, the 100 ms graph loop posted on handler and
 * the pairing receiver all share connectionState, bluetoothGatt, the latest readings and
 * graphData. Observers hear about changes through observerManager.
 */
package com.draverio.iCelsius2.dataModel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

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
import java.util.UUID;

public class ReceptorModel extends ICelsiusModel {

    /**
     * Notifications from this characteristic are parsed in onCharacteristicChanged as the sensor
     * readings.
     */
    private final UUID TEMPERATURE_CHARACTERISTIC = UUID.fromString("b46e6240-dc0f-11e3-b30d-0002a5d5c51b");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it asks
     * the peripheral to start sending notifications.
     */
    private final UUID CCC_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Level characteristic, read as one unsigned byte.
     */
    private final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Firmware Revision String characteristic, read as text from offset 0.
     */
    private final UUID FIRMWARE_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final UUID BATTERY_MODE_CHARACTERISTIC = UUID.fromString("aeedff60-dc0f-11e3-831b-0002a5d5c51b");

    /**
     * Captured once from the scan result and never refreshed while connected.
     */
    private final int rssi;
    private String productName;
    private float temperature;
    private float humidity;
    private int batteryMode;

    private final BluetoothDevice device;
    private BluetoothGatt bluetoothGatt = null;

    private final Handler handler;
    private Context context;


    public ReceptorModel(ScanResult scanResult, ObserverManager manager) {
        super(scanResult, manager);
        connectionType = ConnectionType.BLUETOOTH;
        this.device = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        this.firmware = "-";
        this.batteryLevel = 0;
        this.dual = false;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the model
        // must be created on a thread that has one; all graph and battery re-posts run there.
        this.handler = new Handler();
        context = null;
    }

    // connectionState: 0 = connected, 1 = connecting, 3 = disconnected
    public void connectGatt(Context context) {

        // An existing connection or attempt is kept when the state is below 3 and isConnectible()
        // agrees; otherwise a fresh attempt starts.
        if (connectionState < 3) {
            if (isConnectible()) return;
        }
        connectionState = 1;

        // Any earlier GATT client is closed before reconnecting, so only one client per model
        // stays open.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // Without a device there is nothing to connect to, so the state goes straight back to
        // disconnected.
        if (device == null) {
            this.connectionState = 3;
            return;
        }

        GattCallback gattCallback = new GattCallback();
        // Bonded or never-bonded devices need no pairing wait. Any other bond state (bonding in
        // progress) registers mPairReceiver on the passed context, which must then be non-null;
        // the context is kept so the receiver can be unregistered later.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE) {

            this.context = null;
            Log.e("connectGatt: ", "removing context");
        } else {
            this.context = context;
            Log.e("connect", "registering pairing receiver");
            context.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

        // autoConnect is false, so this is a direct one-shot attempt over the LE transport;
        // results arrive in gattCallback.
        this.bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        lastSeenTime = System.currentTimeMillis();
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getProductName() {
        return this.productName;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public float getHumidity() {
        return this.humidity;
    }

    @Override
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    @Override
    public String getFirmware() {
        return this.firmware;
    }

    public int getBatteryMode() {
        return this.batteryMode;
    }

    public int getConnectionState() {
        return this.connectionState;
    }


    @Override
    public String getUnitSymbol(int probe) {

        if (probe == 1) {
            return Helper.isCelsius ? "\u2103" : "\u2109";
        }

        return "%";
    }


    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("onConnectionStateChange", "status : " + status + " new State : " + newState);
            // Any non-success status is treated as a lost connection: the client is closed and the
            // state set to disconnected. Intermediate states such as connecting are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {

                        // While bonding is still running, service discovery is left to
                        // devicePaired, which mPairReceiver triggers once the bond settles.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE) {
                            gatt.discoverServices();
                            connectionState = 0;
                            Log.e("BluetoothProfile", "STATE_CONNECTED");
                        } else {
                            Log.e("connectionState", "device connected. waiting for bonding to complete");
                        }

                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        Log.e("BluetoothProfile", "STATE_DISCONNECTED");
                        gatt.close();
                        connectionState = 3;
                        break;
                    }
                }
            } else {
                gatt.close();
                connectionState = 3;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Keeps the field pointing at the client that discovered services, since
            // enableNotification and the read helpers use the field rather than a parameter.
            bluetoothGatt = gatt;

            lastSeenTime = System.currentTimeMillis();

            // Notifications are enabled whatever the discovery status. If the reading service is
            // absent, nothing is subscribed.
            enableNotification();

            // Unregisters the pairing receiver if it is still registered. Clearing context
            // afterwards stops devicePaired or a later callback from unregistering it again, and
            // exceptions are only printed so the callback carries on.
            try {
                if (context != null) {
                    context.unregisterReceiver(mPairReceiver);
                    context = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Battery level is updated only on success, but the 60 s re-read and the observer
            // notice happen either way, so observers get the last known level (0 before the first
            // good read).
            if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                }
                handler.postDelayed(this::readBatteryLevel, 60000L);
                observerManager.notifyBatteryReceived(batteryLevel, macAddress);
            } else if (characteristic.getUuid().equals(FIRMWARE_CHARACTERISTIC)) {
                firmware = characteristic.getStringValue(0);
                readBatteryLevel();
            } else if (characteristic.getUuid().equals(BATTERY_MODE_CHARACTERISTIC)) {
                // Battery mode is kept unchanged when the characteristic carries no value.
                if (characteristic.getValue() != null) {
                    batteryMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Byte 0 is read as an unsigned product id, which picks the product name and, below,
            // the decoding layout.
            productId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            productName = Constants.getProbeName(productId);
            // While no display name is set, a notification requests the firmware, which starts the
            // battery polling chain, and names the sensor after its product.
            if (displayName.equals("")) {
                readFirmware();
                setDisplayName(productName);
            }

            // Product 204 reports temperature (bytes 3-4) and humidity (bytes 5-6), in hundredths
            if (productId == Constants.ICBLUE_RH_PRODUCT_ID) {
                dual = true;
                byte[] bytes = characteristic.getValue();
                byte[] probe = {bytes[3], bytes[4]};
                // Bytes 3-4 form a signed big-endian short in hundredths: 0x09 0xC4 is 2500,
                // giving 25.00, and 0xFF 0x38 is -200, giving -2.00. Decoding needs at least 7
                // bytes here and 5 in the single-probe branch; a shorter value throws
                // ArrayIndexOutOfBoundsException.
                ByteBuffer wrapped = ByteBuffer.wrap(probe).order(ByteOrder.BIG_ENDIAN);
                temperature = wrapped.getShort() / 100.0f;

                byte[] probe2 = {bytes[5], bytes[6]};
                ByteBuffer wrapped2 = ByteBuffer.wrap(probe2).order(ByteOrder.BIG_ENDIAN);
                humidity = wrapped2.getShort() / 100.0f;
                probe2Name = "Humidity";

                // Helper.tempOffset is added after scaling and only to temperature; humidity is
                // stored as decoded.
                temperature += Helper.tempOffset;
            } else {
                dual = false;
                byte[] bytes = characteristic.getValue();
                byte[] probe = {bytes[3], bytes[4]};
                ByteBuffer wrapped = ByteBuffer.wrap(probe).order(ByteOrder.BIG_ENDIAN);
                temperature = wrapped.getShort() / 100.0f;
                temperature += Helper.tempOffset;
            }

            // The loop is started only while graphData is null. Its first run creates graphData,
            // so later notifications do not post it again; a start still pending is dropped first.
            if (graphData == null) {
                handler.removeCallbacks(updateGraph);
                handler.post(updateGraph);
            }

            // Observers are told first; then the recording and the alarm check read the values
            // just decoded.
            observerManager.notifyReceptorNotification(macAddress);
            lastSeenTime = System.currentTimeMillis();
            updateRecording();

            // The alarm model is built once, from the product id of the first notification; later
            // ids do not rebuild it.
            if (alarmDataModel == null) {
                alarmDataModel = new AlarmDataModel(productId, connectionType);
            }

            checkAlarm();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        private byte[] hexToByte(String hexString) {
            int len = hexString.length() / 2;
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++)
                result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
            return result;
        }


        /**
         * Notification needs two steps: setCharacteristicNotification lets the local stack deliver
         * them, and the CCC descriptor write tells the peripheral to send them.
         */
        private void enableNotification() {
            Log.e("enableNotification", "Notification enable call");
            BluetoothGattService service = bluetoothGatt.getService(Constants.TEMPERATURE_SERVICE);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(TEMPERATURE_CHARACTERISTIC);
                bluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_ID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }


        /**
         * Both read helpers do nothing while there is no client or the service is absent. The
         * result arrives in onCharacteristicRead.
         */
        private void readFirmware() {
            if (bluetoothGatt != null) {
                BluetoothGattService service = bluetoothGatt.getService(Constants.FIRMWARE_SERVICE);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(FIRMWARE_CHARACTERISTIC);
                    bluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }

        private void readBatteryLevel() {
            if (bluetoothGatt != null) {
                BluetoothGattService service = bluetoothGatt.getService(Constants.BATTERY_SERVICE);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
                    bluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Reposts itself every 100 ms until unitChanged removes it or the sensor counts as gone.
     */
    private final Runnable updateGraph = new Runnable() {
        @Override
        public void run() {

            // Each run adds one live point per data set, so with a 100 ms period the chart gains
            // about ten points a second.
            updateGraphData();

            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    /**
     * Back-fills data set probe with copies of the current value so the chart starts with a full
     * window. The count is 500 or, if the chart's total entry count across all sets is larger,
     * that total: 500 + (n - 500) equals n. For example, with 501 temperature entries already
     * present, humidity gets 501 copies.
     */
    private void addInitialEntry(int probe) {
        ILineDataSet tempDataSet = graphData.getDataSetByIndex(probe);
        String symbol = getUnitSymbol(probe + 1);
        int numberOfEntries = 500;

        if (graphData.getEntryCount() > numberOfEntries) {
            numberOfEntries += graphData.getEntryCount() - numberOfEntries;
        }

        for (int i = 0; i < numberOfEntries; i++) {
            // Set 0 holds temperature converted for the probe-1 unit; set 1 holds raw humidity.
            float value = probe == 0 ? getConvertedTemperature(getTemperature(), getUnitSymbol(probe + 1)) : getHumidity();
            // x is the set's current size, so x values run on from 0 without gaps. The EntryTime
            // argument counts down from numberOfEntries to 1.
            graphData.addEntry(new Entry(tempDataSet.getEntryCount(), value, null,
                    new EntryTime(numberOfEntries - i, symbol)), probe);
        }
    }

    private void updateGraphData() {

        // This is where the loop's first run creates graphData, which keeps
        // onCharacteristicChanged from posting the loop again.
        if (graphData == null) {
            graphData = new LineData();
        }

        // Skips the tick while temperature reads exactly 0 and the first set already exists with
        // fewer than 500 entries.
        if (getTemperature() == 0 && graphData.getDataSetCount() > 0
                && graphData.getDataSetByIndex(0).getEntryCount() < 500)
            return;

        ILineDataSet tempDataset = graphData.getDataSetByIndex(0);
        if (tempDataset == null) {
            tempDataset = createSet(0);
            graphData.addDataSet(tempDataset);
        }
        // Back-fill runs only while the set is short of 500 entries, so it happens on the first
        // tick after graphData is (re)created.
        if (tempDataset.getEntryCount() < 500) {
            addInitialEntry(0);
        }

        graphData.addEntry(new Entry(tempDataset.getEntryCount(),
                        getConvertedTemperature(getTemperature(),
                                getUnitSymbol(1)), null,
                        new EntryTime(getUnitSymbol(1))),
                0);

        // The live point is handed on to createProbeLine1 together with its unit.
        createProbeLine1(getConvertedTemperature(getTemperature(),
                getUnitSymbol(1)), getUnitSymbol(1));

        // The humidity set (index 1) follows the same create, back-fill and append steps, with raw
        // humidity and the "%" unit.
        if (isDual()) {
            ILineDataSet humidityDataSet = graphData.getDataSetByIndex(1);
            if (humidityDataSet == null) {
                humidityDataSet = createSet(1);
                graphData.addDataSet(humidityDataSet);
            }
            if (humidityDataSet.getEntryCount() < 500) {
                addInitialEntry(1);
            }

            graphData.addEntry(new Entry(humidityDataSet.getEntryCount(), getHumidity(), null,
                            new EntryTime(getUnitSymbol(2))),
                    1);

            createProbeLine2(getHumidity(), getUnitSymbol(2));
        }
    }

    public void unitChanged() {
        // The loop is removed before graphData is dropped. The next notification then sees
        // graphData null and restarts the loop, rebuilding the chart in the current unit.
        handler.removeCallbacks(updateGraph);
        if (graphData != null) {
            graphData.clearValues();
        }
        graphData = null;
        observerManager.notifyProbeChanged(macAddress);
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("pairingAction", "Action " + action);
            // The receiver checks this model's own device rather than the device in the intent,
            // and both bonded and not-bonded states end the wait.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                if ((device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE)
                        && device.getAddress().equals(macAddress)) {
                    Log.e("pairReceiver", "pairing success");
                    devicePaired();
                } else {
                    Log.e("Bond state", device.getBondState() + "");
                }

            }
        }
    };

    private void devicePaired() {
        // Uses the context kept by connectGatt, which is non-null only in that bonding branch;
        // clearing it keeps onServicesDiscovered from unregistering the receiver a second time.
        context.unregisterReceiver(mPairReceiver);
        context = null;
        if (bluetoothGatt != null) {
            Log.e("devicePaired", "paired discovering services");
            // Service discovery runs 600 ms after the bond settles, and the state is set to
            // connected only at that point.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothGatt.discoverServices();
                    connectionState = 0;
                }
            }, 600);
        }
    }

    private void updateRecording() {
        // Nothing is stored unless recording is on and a recording row exists; an id of -1 means
        // there is none yet.
        if (!recording) return;

        if (historyRecordingModel.getRecordingId() == -1) return;

        // Each notification moves the recording's end time and metadata forward, then appends one
        // sample row.
        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(productName);
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));
        Helper.db.updateRecordingModel(historyRecordingModel);

        HistoryDataModel recordingDataModel = new HistoryDataModel();
        recordingDataModel.setRecordingId(historyRecordingModel.getRecordingId());
        // The stored temperature includes tempOffset but is not converted to the display unit.
        // Humidity goes into the second slot only for dual sensors.
        recordingDataModel.setTemperature1(getTemperature());
        if (isDual())
            recordingDataModel.setTemperature2(getHumidity());
        recordingDataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(recordingDataModel);
    }

    private void checkAlarm() {
        if (alarmDataModel == null) return;

        String alarmMessage = "";

        // Limits are checked in a fixed order: probe 1 low, probe 2 low, probe 1 high, then probe
        // 2 high. Only the first match is reported per notification, and the raw fields are
        // compared, not display-converted values.
        if (alarmDataModel.isProbe1LowAlarmRing(temperature)) {
            alarmMessage = "Lower limit reached for "
                    + getAlarmHeader(1) + " on sensor "
                    + sensorId + ". "
                    + "Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2LowAlarmRing(humidity)) {
            alarmMessage = "Lower limit reached for "
                    + getAlarmHeader(2) + " on sensor "
                    + sensorId + ". "
                    + "Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe1HighAlarmRing(temperature)) {
            alarmMessage = "Higher limit reached for "
                    + getAlarmHeader(1) + " on sensor "
                    + sensorId + ". "
                    + "Press the ok to disable the alarm.";
        } else if (alarmDataModel.isProbe2HighAlarmRing(humidity)) {
            alarmMessage = "Higher limit reached for "
                    + getAlarmHeader(2)
                    + " on sensor " + sensorId + ". "
                    + "Press the ok to disable the alarm.";
        }

        // An empty message means no limit was crossed, so observers are not notified.
        if (!alarmMessage.equals("")) {
            observerManager.notifyAlarmObservable(alarmMessage, macAddress, connectionType);
        }
    }


}
