/*
 * Contract for the device event hub: observers register here and each notify method fans one event
 * out to them. Most events carry the MAC of the device they concern; device-found, no-device,
 * command-sent and scan-complete events carry nothing, and access-point events carry raw scan
 * data.
 */
package com.draverio.iCelsius2.interfaces;

import com.draverio.iCelsius2.enums.ConnectionType;

public interface MyObservable {
    void addObserver(MyObserver observer);

    void removeObserver(MyObserver observer);

    void notifyReceptorNotification(String macAddress);

    void notifyTiltNotification(String macAddress);

    void notifyTiltBeaconNotification(String macAddress);

    void notifyDeviceSelected(String macAddress, ConnectionType connectionType);

    void notifyDeviceFound();

    void notifyNoDevice();

    void notifyProbeChanged(String macAddress);

    void notifyBatteryReceived(int battery, String macAddress);

    void notifyAccessPointReceived(String scanData);

    void notifyCommandSent();

    void notifyScanApComplete();

    void notifyICelsiusRemoteData(String macAddress);

    void notifyEZDataUpdated(String macAddress);

    void notifyDualEZUpdated(String macAddress);

    void notifyICelsiusBluetoothData(String macAddress);

    void notifyICelsiusWiFiData(String macAddress);
}
