package com.draverio.iCelsius2.interfaces;

/**
 * Listener for Wi-Fi scan results and related events
 */
public interface OnWifiScanResultListener {
    /**
     * Receives the BSSID string reported by a scan.
     */
    void onWifiScan(String bssid);

    void onSsidReConnected();

    void onCommandSent();
}
