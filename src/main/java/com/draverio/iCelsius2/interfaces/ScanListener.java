/*
 * Callback for each BLE scan hit, receiving the device, its RSSI and the full ScanResult.
 */
package com.draverio.iCelsius2.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface ScanListener {
    void onLeScan(BluetoothDevice bluetoothDevice, int rssi, ScanResult scanResult);
}
