/*
 * Callback side of MyObservable, with one method per notify event receiving the same MAC, battery
 * value, connection type or scan data. It also declares onAccountsPermission, which takes a
 * permission flag and has no notify counterpart in MyObservable.
 */
package com.draverio.iCelsius2.interfaces;

import com.draverio.iCelsius2.enums.ConnectionType;

public interface MyObserver {
    void onDeviceSelected(String macAddress, ConnectionType connectionType);

    void onDeviceFound();

    void onNoDevice();

    void onReceptorNotificationReceived(String macAddress);

    void onTiltNotificationReceived(String macAddress);

    void onTiltBeaconNotificationReceived(String macAddress);

    void onProbeChanged(String macAddress);

    void onBatteryReceived(int battery, String macAddress);

    void onAccessPointReceived(String scanData);

    void onCommandSent();

    void onScanApComplete();

    void onICelsiusRemoteData(String macAddress);

    void onEZDataUpdated(String macAddress);

    void onDualEZUpdated(String macAddress);

    void onICelsiusBluetoothData(String macAddress);

    void onICelsiusWiFiData(String macAddress);

    void onAccountsPermission(boolean accountPermissionGranted);

}
