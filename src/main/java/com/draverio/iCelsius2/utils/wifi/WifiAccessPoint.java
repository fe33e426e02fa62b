/*
 * Holds one access point from a scan as strings for SSID, channel, security and signal strength.
 * Each field has a non-null default, so the getters never return null before a setter runs. log
 * writes all four to the Android log.
 */
package com.draverio.iCelsius2.utils.wifi;

import android.util.Log;

/**
 * access point scan result Data model
 *
 */
public class WifiAccessPoint {
    private String ssid = "";
    private String channel = "";
    private String security = "1";
    private String rssi = "-100";

    public WifiAccessPoint() {

    }

    public String getChannel() {
        return channel;
    }

    public String getRssi() {
        return rssi;
    }

    public String getSecurity() {
        return security;
    }

    public String getSsid() {
        return ssid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void log() {
        // Written at error level, so the line shows even when the log is filtered to errors only.
        Log.e("WifiAccessPoint", "SSID :" + this.ssid + " Security : " + security + " rssi : " + rssi + " channel : " + channel);
    }

}
