package com.draverio.iCelsius2.interfaces;

/**
 * Listener for Wi-Fi scan results and related events
 */
public interface OnWifiScanResultListener {
    /**
     * Receives the scan reply, which lists the access points found.
     */
    void onWifiScan(String scanData);

    void onSsidReConnected();

    void onCommandSent();
}
