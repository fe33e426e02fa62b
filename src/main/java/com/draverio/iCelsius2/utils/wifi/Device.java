/*
 * Holds the latest readings and identity of one sensor device, shared by Wi-Fi and Bluetooth
 * subclasses that supply isDualProbe. One constructor starts from a MAC address alone and marks
 * the device as WIFI. The other copies product id, serial number, name and MAC from an
 * ICBlueDevice and marks it BLUETOOTH. Both set the probe temperatures to -320, which the range
 * checks treat as out of range, so a reading counts only once a setter stores it. Temperature
 * getters convert to Fahrenheit on request and round to one decimal.
 */
package com.draverio.iCelsius2.utils.wifi;

import com.draverio.iCelsius2.utils.Constants;
import com.draverio.icblue_library.ICBlueDevice;

/**
 * DataModel to store device info
 *
 */
public abstract class Device {

    private double temperature1;
    private double temperature2;
    private double humidity;

    private int batteryLevel;
    private int rssi;
    private int productId;
    private int chargingStatus;

    /**
     * Wall-clock milliseconds; it starts at construction time and changes only through
     * setLastUpdatedTime.
     */
    private long lastUpdatedTime; // to track when data received last time
    private long serialNumber;

    private String productName;
    private String firmWare;

    private String macAddress;
    private Constants.ConnectionMode connectionMode;

    private boolean isCurrentDevice;
    /**
     * Becomes true after setTemperature1, setTemperature2 or setHumidity runs; no method in this
     * class sets it back to false.
     */
    private boolean temperatureUpdated = false;


    /**
     * Create a device object that represent what app can reach via the given mac
     * address
     *
     * @param macAddress reachable mac address for any device connects via wifi
     */
    public Device(String macAddress) {
        // This constructor has only the MAC, so product id and serial number stay -1 until set.
        // The -320 temperatures sit exactly on the exclusive bound of the range checks, so they
        // read as out of range.
        this.productId = -1;

        this.temperature1 = -320;
        this.temperature2 = -320;

        this.humidity = 0;
        this.batteryLevel = 0;
        this.lastUpdatedTime = System.currentTimeMillis();
        this.serialNumber = -1;
        this.rssi = -100;

        this.productName = "";
        this.chargingStatus = 0;
        this.firmWare = "0.0";
        this.macAddress = macAddress;

        this.connectionMode = Constants.ConnectionMode.WIFI;


    }

    /**
     * Create a device object that connects via bluetooth
     *
     * @param device device discovered by ICBlueDiscover
     */
    public Device(ICBlueDevice device) {
        // Identity comes from the discovered Bluetooth device, while readings start at the same
        // defaults as the Wi-Fi constructor.
        this.productId = device.getProductId();

        this.temperature1 = -320;
        this.temperature2 = -320;

        this.humidity = 0;
        this.batteryLevel = 0;
        this.lastUpdatedTime = System.currentTimeMillis();
        this.serialNumber = device.getSerialNumber();
        this.rssi = -100;

        this.productName = device.getProductName();
        this.chargingStatus = 0;
        this.firmWare = "0.0";
        this.macAddress = device.getMacAddress();

        this.connectionMode = Constants.ConnectionMode.BLUETOOTH;

        temperatureUpdated = false;

    }

    public String getMacAddress() {
        return this.macAddress;
    }


    /**
     * Humidity is rounded to one decimal like the temperatures, so 45.67 becomes 45.7.
     */
    public float getHumidity() {
        return roundToFloat(this.humidity);
    }

    public int getChargingStatus() {
        return this.chargingStatus;
    }


    public String getProductName() {
        return this.productName;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }


    public int getProductId() {
        return this.productId;
    }


    public long getSerialNumber() {
        return this.serialNumber;
    }


    public boolean getIsCurrentDevice() {
        return this.isCurrentDevice;
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getFirmWare() {
        return this.firmWare;
    }

    public long getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public Constants.ConnectionMode getConnectionMode() {
        return connectionMode;
    }


    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
        temperatureUpdated = true;
    }

    public void setChargingStatus(int chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    public void setTemperature1(double temperature1) {
        this.temperature1 = temperature1;
        temperatureUpdated = true;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }


    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setTemperature2(double temperature2) {
        this.temperature2 = temperature2;
        temperatureUpdated = true;
    }

    public void setCurrentDevice(boolean isCurrentDevice) {
        this.isCurrentDevice = isCurrentDevice;
    }


    public void setFirmWare(String firmWare) {
        this.firmWare = firmWare;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Stamps the current time instead of taking a value, so it should be called when the data
     * arrives.
     */
    public void setLastUpdatedTime() {
        this.lastUpdatedTime = System.currentTimeMillis();
    }


    public float getTemperature1(boolean isCelsius) {
        return getTemperature(this.temperature1, isCelsius);
    }


    public float getTemperature2(boolean isCelsius) {
        return getTemperature(this.temperature2, isCelsius);
    }

    /**
     * Stored values are Celsius. For Fahrenheit it applies C*9/5+32 before rounding, so 25.0
     * becomes 77.0 and the -320 default becomes -544.0.
     */
    private float getTemperature(double temperature, boolean isCelsius) {
        if (!isCelsius) {
            temperature = (temperature * 9 / 5) + 32;
        }

        return roundToFloat( temperature);
    }

    /**
     * Scales by 10, rounds half up to a whole number, then divides by 10f to keep one decimal:
     * 23.46 becomes 234.6, then 235, then 23.5.
     */
    private float roundToFloat(double temperature) {
        return Math.round(temperature * 10) / 10f;
    }

    public boolean isTemperatureUpdated() {
        return temperatureUpdated;
    }

    public abstract boolean isDualProbe();

    public boolean isTemperature1InRange() {
        // Both bounds are exclusive, so exactly -320 or 320 counts as out of range.
        return this.temperature1 > -320 && this.temperature1 < 320;
    }

    public boolean isTemperature2InRange() {
        // For product ids 314, 382, 381, 113 and 102 the second temperature always counts as in
        // range, whatever its value, even the -320 default. Other products use the same exclusive
        // bounds as the first probe.
        if (getProductId() == 314 || getProductId() == 382 ||
                getProductId() == 381 || getProductId() == 113 || getProductId() == 102)
            return true;
        else
            return (this.temperature2 > -320 && this.temperature2 < 320);
    }
}
