/*
 * Pairs a device's MAC address with the display name shown for it; both are plain mutable values.
 */
package com.draverio.iCelsius2.dataModel;

public class DeviceNameModel {
    private String macAddress;
    private String displayName;

    /**
     * The display name comes first and the MAC address second.
     */
    public DeviceNameModel(String newName, String macAddress) {
        this.macAddress = macAddress;
        this.displayName = newName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
