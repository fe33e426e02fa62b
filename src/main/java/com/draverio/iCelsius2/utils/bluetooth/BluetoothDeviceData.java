/*
 * Device subtype for entries discovered over Bluetooth. It wraps the scanned ICBlueDevice and
 * keeps its BluetoothDevice handle, a pairable flag sampled once at construction, and a sleep-time
 * string that AvailableDevices sets from broadcast readings. Its dual-probe answer depends on the
 * product id written after construction, so it can change as updates arrive.
 */
package com.draverio.iCelsius2.utils.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.wifi.Device;
import com.draverio.icblue_library.ICBlue;
import com.draverio.icblue_library.ICBlueDevice;

public class BluetoothDeviceData extends Device {

    private BluetoothDevice device;
    private String sleepTime;
    private final boolean isPairable;
    private ICBlueDevice icBlueDevice;
    BluetoothDeviceData(ICBlueDevice icBlueDevice) {
        super(icBlueDevice);
        device = icBlueDevice.getBluetoothDevice();
        // Stays "NA" until an updateNonPairableDevice call for an already registered serial
        // supplies a value.
        sleepTime = "NA";
        isPairable = icBlueDevice.isConnectionPossible();
        this.icBlueDevice = icBlueDevice;
    }

    /**
     * GRILLVILLE_DUAL_EZ_PRODUCT_ID counts as dual whatever the device type. Otherwise only
     * SENTINEL devices consult Constants.isDualProbe for their product id, and every other type is
     * single-probe.
     */
    @Override
    public boolean isDualProbe() {
        if (getProductId() == Constants.GRILLVILLE_DUAL_EZ_PRODUCT_ID) {
            return true;
        } else {
            if (icBlueDevice.getDeviceType() == ICBlue.ICBlueDeviceType.SENTINEL) {
                return Constants.isDualProbe(getProductId());
            } else {
                return false;
            }

        }
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean getIsPairable() {
        return isPairable;
    }

    public String getSleepTime() {
        return sleepTime;
    }

    void setSleepTime(String sleepTime) {
        this.sleepTime = sleepTime;
    }

    public ICBlueDevice getIcBlueDevice() {
        return icBlueDevice;

    }
}
