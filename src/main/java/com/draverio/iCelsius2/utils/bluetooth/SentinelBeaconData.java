/*
 * Device built from an ICBlueDevice that always reports a single probe, whatever its product id.
 */
package com.draverio.iCelsius2.utils.bluetooth;

import com.draverio.iCelsius2.utils.wifi.Device;
import com.draverio.icblue_library.ICBlueDevice;

public class SentinelBeaconData extends Device {

    public SentinelBeaconData(ICBlueDevice device) {
        super(device);
    }

    @Override
    public boolean isDualProbe() {
        return false;
    }
}
