/*
 * Starts and stops Android BLE scans on the default Bluetooth adapter, one scan per ScanListener,
 * and forwards every result to that listener. A static map ties each listener to its scan
 * callback, so stopScanBle must receive the same listener that startScanBle got. A listener
 * already in the map gets false instead of a second scan.
 */
package com.draverio.iCelsius2.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.draverio.iCelsius2.interfaces.ScanListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconScanner {

    /**
     * Values are typed Object so stopScanBle can also stop a BluetoothAdapter.LeScanCallback;
     * startScanBle stores only ScanCallback instances.
     */
    private static final Map<ScanListener, Object> mScanListenerMap = new HashMap<>();

    public static boolean startScanBle(final ScanListener listener) {

        try {
            if (mScanListenerMap.get(listener) != null) {
                return false;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            ScanCallback scanCallback = new ScanCallback() {
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results still arriving after stopScanBle removed the listener are dropped
                    // here.
                    if (mScanListenerMap.get(listener) != null) {
                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();
                        listener.onLeScan(device, rssi, result);
                    }
                }
            };
            // Stored before startScan so the first results already find the listener in the map.
            mScanListenerMap.put(listener, scanCallback);

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

            // Null filters mean every advertisement is reported.
            List<ScanFilter> scanFilters = null;

            // Zero report delay with all-matches callbacks delivers each result at once instead of
            // batching them.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setReportDelay(0)
                    .build();
            scanner.startScan(scanFilters, settings, scanCallback);

        } catch (Exception e) {
            e.printStackTrace();
            // No scan started (no adapter, or Bluetooth off): the listener is dropped and false
            // returned, so the caller retries.
            mScanListenerMap.remove(listener);
            return false;
        }
        return true;
    }

    /**
     * An unknown listener returns at once.
     */
    public static void stopScanBle(ScanListener listener) {
        Object object = mScanListenerMap.remove(listener);

        if (object == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (object instanceof ScanCallback) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            scanner.stopScan((ScanCallback) object);
        } else {
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) object);
        }
    }
}
