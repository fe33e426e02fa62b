/*
 * Extends Device with Wi-Fi settings: store-forward, in-flash and communication mode values, a
 * sensor key, a timestamp, the connected SSID and whether the device has two probes. The base
 * constructor marks the device WIFI and sets the reading defaults before this constructor stores
 * the extra fields. getSensorDataModel packs base and Wi-Fi fields into a SensorDataModel.
 */
package com.draverio.iCelsius2.utils.wifi;

import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.utils.Constants;

/**
 * wifi device Data model
 *
 */
public class WifiDevice extends Device {
    private int storeForward;
    private int inFlash;
    private int commMode;
    private long sensorKey;

    private long timeStamp;
    private String ssidConnected;
    /**
     * This is the value isDualProbe returns; setIsDual can change it after construction.
     */
    private boolean isDual = false;

    public WifiDevice(String macAddress, int storeForward, int inFlash, int commMode, long sensorKey,
                      long timeStamp, boolean isDual, String ssidConnected) {
        super(macAddress);
        this.storeForward = storeForward;
        this.inFlash = inFlash;
        this.commMode = commMode;
        this.sensorKey = sensorKey;
        this.timeStamp = timeStamp;
        this.isDual = isDual;
        this.ssidConnected = ssidConnected;

    }

    public int getCommMode() {
        return commMode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getInFlash() {
        return inFlash;
    }

    public int getStoreForward() {
        return storeForward;
    }

    public long getSensorKey() {
        return sensorKey;
    }

    public String getSsidConnected() {
        return ssidConnected;
    }

    public void setCommMode(int commMode) {
        this.commMode = commMode;
    }

    public void setInFlash(int inFlash) {
        this.inFlash = inFlash;
    }

    public void setSensorKey(long sensorKey) {
        this.sensorKey = sensorKey;
    }

    public void setStoreForward(int storeForward) {
        this.storeForward = storeForward;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setIsDual(boolean isDual) {
        this.isDual = isDual;
    }

    @Override
    public boolean isDualProbe() {
        return this.isDual;
    }

    public SensorDataModel getSensorDataModel() {

        // Passes the literals 0, 250 and "No Error" and always the WIFI mode. storeForward is
        // turned into text: 0 gives "OFF" and any other value, such as 1 or -1, gives "ON".
        // commMode is read straight from the field.
        return new SensorDataModel(getSerialNumber(), getProductName(), 0,
                250, getFirmWare(), getProductId(),
                Constants.ConnectionMode.WIFI,"No Error", getRssi(), getSsidConnected(), getBatteryLevel() , getMacAddress(),
        getStoreForward() == 0 ? "OFF" : "ON", commMode);

    }
}
