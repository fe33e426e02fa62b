/*
 * Adds and removes OnWifiScanResultListener callbacks for scan, reconnect and command-sent events.
 */
package com.draverio.iCelsius2.interfaces;

public interface WifiScannerInterface {

    void addWifiScanner(OnWifiScanResultListener newListener);

    void removeWifiScanner(OnWifiScanResultListener listener);
}
