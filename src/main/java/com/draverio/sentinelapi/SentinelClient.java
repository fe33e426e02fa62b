/*
 * Narrows the GATT events its owner forwards down to this connection and its two characteristics,
 * and turns them into SentinelCallback calls. Writes become onPostCustomDataResult. Notifications
 * go first to onGattNotification and, unless consumed, on to onReceiveCustomData. No GATT call is
 * made here, so the owner enables notifications and issues the writes; after close every event is
 * dropped.
 */
package com.draverio.sentinelapi;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The custom data channel of a Sentinel device over an open GATT connection: the device notifies
 * its data on one characteristic and takes data written to another. The owner of the GATT
 * callback forwards the write and change events of that connection here.
 */
public class SentinelClient {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic notificationCharacteristic;
    /**
     * Not final, because close clears it; every handler checks for null before using it.
     */
    private SentinelCallback callback;

    public SentinelClient(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic,
                          BluetoothGattCharacteristic notificationCharacteristic, SentinelCallback callback) {
        this.gatt = gatt;
        this.writeCharacteristic = writeCharacteristic;
        this.notificationCharacteristic = notificationCharacteristic;
        this.callback = callback;
    }

    /**
     * Stops all callbacks. The GATT connection itself stays with its owner.
     */
    public void close() {
        callback = null;
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Connections are compared by identity and characteristics only by UUID, so any
        // characteristic with the write UUID on this connection matches.
        if (callback == null || gatt != this.gatt
                || !characteristic.getUuid().equals(writeCharacteristic.getUuid())) {
            return;
        }
        // status is passed through unchanged, 0 being GATT_SUCCESS.
        callback.onPostCustomDataResult(this, status, characteristic.getValue());
    }

    /**
     * Each notification is one message. A notification without a value is reported as an error.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (callback == null || gatt != this.gatt
                || !characteristic.getUuid().equals(notificationCharacteristic.getUuid())) {
            return;
        }
        byte[] data = characteristic.getValue();
        // An empty array is not null and still goes on as a zero-length message.
        if (data == null) {
            callback.onError(this, BluetoothGatt.GATT_FAILURE);
            return;
        }
        // length is always data.length here.
        if (!callback.onGattNotification(this, BluetoothGatt.GATT_SUCCESS, data.length, data)) {
            callback.onReceiveCustomData(this, BluetoothGatt.GATT_SUCCESS, data);
        }
    }
}
