/*
 * Connects to one tilt sensor over Bluetooth LE GATT and turns each notification packet into
 * temperature, roll and pitch, which feed a live chart, observers and, while recording, the
 * history database. connectGatt opens the link; if bonding is still in progress it registers a
 * bond-state receiver, and service discovery waits until bonding ends. GattCallback then
 * subscribes to the temperature characteristic. On the first packet it reads the firmware, and
 * that reply starts a battery read that repeats every 60 s. The Handler's graph loop and the GATT
 * callbacks share graphData, and unitChanged clears it so the next packet rebuilds the chart.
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

import java.util.UUID;

/**
 * Besides its own fields, the model writes the inherited batteryLevel, firmware, connectionState,
 * lastSeenTime and graphData, all from GattCallback or the Handler.
 */
public class SentinelTiltModel extends ICelsiusModel
{
    private String productName;
    /**
     * Degrees from the packet (raw / 100 plus Helper.tempOffset); it is converted to the display
     * unit only when charted.
     */
    private  float temperature;
    /**
     * Angle in degrees from atan2 of the y and z values, so it spans -180 to 180.
     */
    private  float roll;
    /**
     * Angle in degrees from atan, so it spans -90 to 90.
     */
    private  float pitch;
    /**
     * Unsigned first byte of the battery-mode characteristic, stored only when a read of it
     * returns a value.
     */
    private int batteryMode;

    private final UUID TEMPERATURE_CHARACTERISTIC             = UUID.fromString("b46e6241-dc0f-11e3-b30d-0002a5d5c51b");
    /**
     * Descriptor that enableNotification writes with ENABLE_NOTIFICATION_VALUE so the sensor
     * starts sending packets.
     */
    private final UUID CCC_ID                                 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;

    /**
     * Taken once from the scan result and not refreshed while connected.
     */
    private final int rssi;

    private final UUID BATTERY_LEVEL_CHARACTERISTIC           = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private final UUID FIRMWARE_CHARACTERISTIC                = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final UUID BATTERY_MODE_CHARACTERISTIC            = UUID.fromString("aeedff60-dc0f-11e3-831b-0002a5d5c51b");

    /**
     * Current GATT client; connectGatt closes and replaces it, and the read helpers return early
     * while it is null.
     */
    private BluetoothGatt bluetoothGatt = null;

    /**
     * Built by new Handler(), so it posts to the looper of the thread that constructs the model;
     * graph ticks, delayed reads and post-pairing discovery all run there.
     */
    private final Handler handler;

    /**
     * Non-null only while mPairReceiver is registered, so that it can be unregistered from the
     * same context.
     */
    private Context context;

    /**
     * Hex text of the most recent notification packet, kept for display.
     */
    private String hexString="";
    /**
     * Redraws the graph every 100 ms once started and keeps reposting itself until unitChanged
     * removes it or the sensor counts as gone.
     */
    private final Runnable updateGraph = new Runnable()
    {
        @Override
        public void run()
        {
            updateGraphData();
            if (!isDisconnected()) handler.postDelayed(this, 100);
        }
    };

    public SentinelTiltModel(ScanResult aScanResult, ObserverManager aObserverManager)
    {
        super(aScanResult, aObserverManager);
        this.connectionType = ConnectionType.BLUETOOTH;
        this.device = aScanResult.getDevice();
        this.rssi = aScanResult.getRssi();
        // Placeholders until the firmware and battery reads complete.
        this.firmware = "-";
        this.batteryLevel = 0;
        // Makes updateRecording also store pitch as the second value.
        this.dual = true;
        this.handler = new Handler();
        this.context = null;
    }

    /**
     * Opens a direct LE connection; the result arrives in GattCallback, and connectionState moves
     * from 1 to 0 when discovery starts or to 3 on failure or disconnect.
     */
    public void connectGatt(Context context)
    {
        // already connected or connecting
        if (super.connectionState < 3)
        {
            if (super.isConnectible()) return;
        }

        // Marks the attempt before any early return below, so a second call made meanwhile takes
        // the early return once isConnectible allows it.
        super.connectionState = 1;

        if (bluetoothGatt != null)
        {
            // Only one client is kept, so a retry does not leave the old connection open.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (device == null)
        {
            // Same state a failed or closed link gets, so a later call tries again.
            super.connectionState = 3;
            return;
        }

        BluetoothGattCallback mGattCallback = new GattCallback();

        // With no bonding in progress, discovery starts as soon as the link is up; during bonding,
        // the receiver waits for it to finish before discovery.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED ||
                device.getBondState() == BluetoothDevice.BOND_NONE)
        {
            this.context = null;
        }
        else
        {
            this.context = context;
            context.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        // autoConnect false makes one direct attempt instead of waiting in the background, and
        // TRANSPORT_LE forces an LE link on dual-mode devices.
        bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        lastSeenTime = System.currentTimeMillis();
    }

    public int getRssi()
    {
        return rssi;
    }

    public String getProductName()
    {
        return this.productName;
    }

    public float getTemperature()
    {
        return this.temperature;
    }

    public float getRoll()
    {
        return this.roll;
    }

    public float getPitch()
    {
        return this.pitch;
    }

    @Override
    public int getBatteryLevel()
    {
        return this.batteryLevel;
    }

    @Override
    public String getFirmware()
    {
        return this.firmware;
    }

    public int getBatteryMode()
    {
        return this.batteryMode;
    }
    public String getHexString()
    {
        return this.hexString;
    }

    public int getConnectionState()
    {
        return super.connectionState;
    }

    /**
     * Selection 0 is the temperature axis (℃ or ℉ per Helper.isCelsius); any other value gives a
     * plain degree sign, which the recordings use for roll and pitch.
     */
    @Override
    public String getUnitSymbol(int aSelection)
    {
        if(aSelection==0)
        {
            return Helper.isCelsius ?"\u2103" :"\u2109" ;
        }
        else
        {
            return "\u00B0";
        }
    }

    /**
     * Pads the data set so the chart starts full: with 0 entries it adds 500 copies of the current
     * converted temperature at x = 0..499, tagged with EntryTime offsets 500 down to 1.
     */
    private void addInitialEntry()
    {
        ILineDataSet set = this.graphData.getDataSetByIndex(0);
        String aUnit = getUnitSymbol(0);
        int addMaximum = 500;

        if(this.graphData.getEntryCount() > 500)
        {
            // If the chart already holds more than 500 entries, the surplus is added on top, e.g.
            // 620 entries gives 620 padding points.
            addMaximum+= (this.graphData.getEntryCount()-500);
        }

        for(int i=0;i<addMaximum;i++)
        {
            this.graphData.addEntry(new Entry(set.getEntryCount(), getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), null,
                    new EntryTime(addMaximum-i,aUnit)),0);
        }
    }

    /**
     * One graph tick: it builds the chart data on first use, pads it to 500 points and then
     * appends the current temperature as the next x value.
     */
    private void updateGraphData()
    {
        if(graphData==null)
        {
            graphData = new LineData();
        }

        // A reading of exactly 0 is not plotted while a data set exists but has not been padded
        // yet.
        if(this.getTemperature() == 0 && this.graphData.getDataSetCount()>0 && this.graphData.getDataSetByIndex(0).getEntryCount() <500)
        {
            return;
        }

        else
        {
            ILineDataSet set = this.graphData.getDataSetByIndex(0);
            // A fresh LineData has no data sets, and getDataSetByIndex returns null for a missing
            // index, so the first tick creates the set.
            if (set == null)
            {
                set = createSet(0);
                this.graphData.addDataSet(set);
            }

            if (set.getEntryCount() < 500)
            {
                addInitialEntry();
            }

            // x is the entry count, so after the 500 padding points the first live point lands at
            // x = 500, the next at 501, and so on.
            this.graphData.addEntry(new Entry(set.getEntryCount(), getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), null, new EntryTime(getUnitSymbol(0))), 0);
            createProbeLine1( getConvertedTemperature(getTemperature(),  getUnitSymbol(0)), getUnitSymbol(0));
        }
    }


    /**
     * Stops the loop and drops the chart so that it is rebuilt in the new unit; the next packet
     * sees graphData == null and restarts updateGraph.
     */
    public void unitChanged()
    {
        handler.removeCallbacks(updateGraph);
        if(graphData!=null)
        {
            graphData.clearValues();
        }

        graphData = null;
        observerManager.notifyProbeChanged(this.macAddress);
    }

    /**
     * Pairing receiver
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.e("pairingAction", "Action "+action);
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
                // Checks the device's current bond state, not the intent extras, so BOND_NONE
                // after a failed pairing also ends the wait and goes on to discovery.
                if ((device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE)
                        && device.getAddress().equals(macAddress))
                {
                    Log.e("pairReceiver", "pairing success");
                    devicePaired();
                }
                else
                {
                    Log.e("Bond state",""+device.getBondState());
                }
            }
        }
    };

    /**
     * Unregisters first so that later bond changes are ignored, then starts service discovery 600
     * ms later on the handler thread and sets connectionState to 0, as onConnectionStateChange
     * does for an already bonded device.
     */
    private void devicePaired()
    {
        context.unregisterReceiver(mPairReceiver);
        context = null;
        if(bluetoothGatt!=null)
        {
            Log.e("devicePaired","paired discovering services");

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    bluetoothGatt.discoverServices();
                    connectionState = 0;
                }
            }, 600);
        }
    }

    /**
     * While recording, each packet moves the recording's end time forward and appends one row:
     * roll as value 1 and, because dual is set, pitch as value 2.
     */
    private void updateRecording()
    {
        // check recording is on or not
        if(!this.recording)
        {
            return;
        }

        // invalid recording id
        if(historyRecordingModel.getRecordingId()==-1)
        {
            return;
        }

        // update history recording model
        historyRecordingModel.setEndTime(System.currentTimeMillis());
        historyRecordingModel.setProbeId(productId);
        historyRecordingModel.setProductName(productName);
        // Both units resolve to the degree sign, since getUnitSymbol returns it for any selection
        // other than 0.
        historyRecordingModel.setUnit1(getUnitSymbol(1));
        historyRecordingModel.setUnit2(getUnitSymbol(2));
        Helper.db.updateRecordingModel(historyRecordingModel);

        // add data model
        HistoryDataModel dataModel = new HistoryDataModel();
        dataModel.setRecordingId(historyRecordingModel.getRecordingId());
        dataModel.setTemperature1(getRoll());
        if(isDual())
        {
            dataModel.setTemperature2(getPitch());
        }
        dataModel.setTime(System.currentTimeMillis());
        Helper.db.addRecordingData(dataModel);
    }
    private void checkAlarm()
    {

    }

    private class GattCallback extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Any non-success status is treated like a disconnect: the client is closed and
            // connectionState becomes 3, so connectGatt can retry.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                switch (newState)
                {
                    case BluetoothProfile.STATE_CONNECTED:
                    {
                        // During bonding this does nothing; devicePaired starts discovery once
                        // bonding ends.
                        if(device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_NONE)
                        {
                            gatt.discoverServices();
                            connectionState = 0;
                        }
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED:
                    {
                        // A closed client cannot reconnect, so connectGatt builds a new one.
                        gatt.close();
                        connectionState = 3;
                        break;
                    }
                }
            }
            else
            {
                gatt.close();
                connectionState = 3;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            bluetoothGatt = gatt;
            lastSeenTime = System.currentTimeMillis();
            // Subscribing is the only action after discovery; firmware and battery reads wait for
            // the first packet.
            enableNotification();
            try
            {
                // The receiver is still registered here only if devicePaired has not run; the
                // catch keeps a failing unregister from escaping the callback.
                if(context!=null)
                {
                    context.unregisterReceiver(mPairReceiver);
                    context = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // This one-byte level is stored when the read succeeded, and another read is scheduled
            // 60 s later either way, so the battery is polled for as long as the client exists.
            if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC))
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // FORMAT_UINT8 reads byte 0 unsigned, so the level ranges 0 to 255.
                    batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                }
                handler.postDelayed(() -> readBatteryLevel(), 60000);
                observerManager.notifyBatteryReceived(batteryLevel, macAddress);
            }

            else if (characteristic.getUuid().equals(FIRMWARE_CHARACTERISTIC))
            {
                // The battery read is requested only after the firmware reply, so the two reads
                // are never pending at the same time.
                firmware = characteristic.getStringValue(0);
                readBatteryLevel();
            }
            else if (characteristic.getUuid().equals(BATTERY_MODE_CHARACTERISTIC))
            {
                if(characteristic.getValue()!=null)
                {
                    batteryMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                }
            }
        }

        /**
         * Packet layout used here: byte 0 product id, bytes 1-2 temperature, bytes 3-8 the x, y
         * and z values, each as a signed big-endian 16-bit number; shorter packets are ignored.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] data = characteristic.getValue();
            if (data == null || data.length < 9)
            {
                return;
            }

            productId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
            productName = Constants.getProbeName(productId);

            // While displayName is empty, each packet requests the firmware and sets the name; the
            // firmware reply then starts battery polling.
            if(displayName.equals(""))
            {
                readFirmware();
                setDisplayName(productName);
            }

            hexString=Helper.bytesToHex(data);

            // big-endian signed 16-bit values
            short raw = (short) ((data[1]  <<8 & 0xFF00) | (data[2]& 0XFF));
            // Bytes 0x09, 0xC4 give 2500, i.e. 25.00; bytes 0xFF, 0x9C give -100, i.e. -1.00,
            // before the offset is added. The masks stop the low byte's sign from spreading into
            // the high byte.
            temperature = raw/100f;
            temperature +=Helper.tempOffset;
            short x_val = (short) ((data[3] << 8 & 0xFF00) | (data[4] & 0XFF));
            short y_val = (short) ((data[5] << 8 & 0xFF00) | (data[6] & 0XFF));
            short z_val = (short) ((data[7] << 8 & 0xFF00) | (data[8] & 0XFF));

            // With y = 0 and z > 0 the roll is 0°, with y = z > 0 it is 45°, and with y > 0 and z
            // = 0 it is 90°.
            roll = (float) Math.toDegrees(Math.atan2(y_val, z_val));
            // The division is done in double: x = 0 gives 0°, -x equal to sqrt(y² + z²) gives 45°,
            // and when y and z are both 0 with x nonzero the quotient is infinite, so pitch is
            // ±90°.
            pitch = (float) Math.toDegrees(Math.atan(-x_val / Math.sqrt((y_val * y_val) + (z_val * z_val))));

            // Labels for the two values shown and recorded: roll is the first, pitch the second.
            probe1Name = "Roll";
            probe2Name = "Pitch";

            // The first run of updateGraph creates graphData, so later notifications do not start
            // the loop again; a start still pending is dropped first.
            if(graphData==null)
            {
                handler.removeCallbacks(updateGraph);
                handler.post(updateGraph);
            }

            observerManager.notifyTiltNotification(macAddress);
            lastSeenTime = System.currentTimeMillis();
            updateRecording();
            // Created on the first packet, once productId is known from byte 0.
            if(alarmDataModel==null)
            {
                alarmDataModel = new AlarmDataModel(productId,connectionType);
            }
            checkAlarm();
        }

        private byte[] hexToByte(String s)
        {
            int len = s.length() / 2;
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++)
            {
                int start = i * 2;
                data[i] = (byte) Integer.parseInt(s.substring(start, start + 2), 16);
            }
            return data;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {

        }

        /**
         * Notifications need two steps: setCharacteristicNotification enables delivery on the
         * phone, and the descriptor write tells the sensor to send. Without the service nothing is
         * enabled, and without the descriptor only the local step happens.
         */
        private void enableNotification()
        {
            BluetoothGattService service = bluetoothGatt.getService(Constants.TILT_SERVICE);
            if(service!=null)
            {
                BluetoothGattCharacteristic ch = service.getCharacteristic(TEMPERATURE_CHARACTERISTIC);
                bluetoothGatt.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CCC_ID);
                if (descriptor != null)
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }

        /**
         * Returns without reading when there is no client or no firmware service, and then no
         * battery read is started through this path.
         */
        private void readFirmware()
        {
            if(bluetoothGatt==null)
            {
                return;
            }

            BluetoothGattService service = bluetoothGatt.getService(Constants.FIRMWARE_SERVICE);
            if(service!=null)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(FIRMWARE_CHARACTERISTIC);
                bluetoothGatt.readCharacteristic(characteristic);
            }

        }

        /**
         * If the battery service is missing no read is issued, so no reply schedules the next one
         * and polling stops.
         */
        private void readBatteryLevel()
        {
            if(bluetoothGatt==null)
            {
                return;
            }

            BluetoothGattService service = bluetoothGatt.getService(Constants.BATTERY_SERVICE);
            if(service!=null)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
                bluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }
}
