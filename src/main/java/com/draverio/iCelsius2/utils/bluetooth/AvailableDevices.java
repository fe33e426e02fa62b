/*
 * Keeps a registry of sensor devices keyed by serial number, mixing Bluetooth entries built from
 * ICBlueDevice scans with Wi-Fi entries. It also tracks one current device, whose readings the
 * getters expose. The update methods either refresh an existing entry's fields and last-updated
 * time or register a new one; readings that arrive for an unknown Bluetooth serial only register
 * it. updateDevices sweeps out stale non-Wi-Fi entries and re-elects a current device. Because
 * LongSparseArray keeps keys sorted, index 0 is always the lowest serial, which is the one
 * updateDevices and removeWifiDevice pick when they re-elect.
 */
package com.draverio.iCelsius2.utils.bluetooth;

import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;

import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.wifi.Device;
import com.draverio.iCelsius2.utils.wifi.WifiDevice;
import com.draverio.icblue_library.ICBlueDevice;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.List;

public class AvailableDevices {

    /**
     * Keyed by serial number; LongSparseArray keeps keys in ascending order, so valueAt and keyAt
     * walk entries lowest serial first.
     */
    private LongSparseArray<Device> allDevices = new LongSparseArray<>();
    /**
     * Every getter below reads from this entry; it is null when no device is selected, and then
     * the getters return fixed fallbacks.
     */
    private Device currentDevice = null;

    public AvailableDevices() {
        Handler handler = new Handler();
    }




    /**
     * Stale keys are collected first and removed in a second pass, because removing while indexing
     * would shift later entries past the loop. Example: a Bluetooth entry last updated at 1,000 ms
     * is dropped by a sweep at 11,000 ms or later, a gap of at least 10,000 ms. Wi-Fi entries are
     * never aged out here.
     */
    public void updateDevices() {

        if (allDevices.size() > 0) {

            long currentTime = System.currentTimeMillis();
            List<Long> keys = new ArrayList<>();

            for (int i = 0; i < allDevices.size(); i++) {
                Device device = allDevices.valueAt(i);
                if (device.getConnectionMode() != Constants.ConnectionMode.WIFI) {
                    long timeDifference = currentTime - device.getLastUpdatedTime();
                    if (timeDifference >= 10000L) {
                        keys.add(device.getSerialNumber());
                    }
                }

            }

            for (long key : keys) {
                // Dropping the current device also replaces the shared Constants.data with an
                // empty LineData, discarding the chart points gathered while it was current.
                if (currentDevice != null && currentDevice.getSerialNumber() == key) {
                    currentDevice = null;
                    Constants.data = new LineData();
                    Log.e("updateDevices", "setting current device to null " + key);
                }
                Log.e("updateDevices", "removing device from all device " + key);
                allDevices.remove(key);
            }

            // The body runs at most once. With no current device it takes index 0, the lowest
            // remaining serial; if the current device survived the sweep, nothing changes.
            for (int i = 0; i < allDevices.size(); i++) {
                if (currentDevice == null) {
                    currentDevice = allDevices.valueAt(i);
                    currentDevice.setCurrentDevice(true);
                    break;
                }
            }
        }
    }

    /**
     * Marks the entry whose key equals the scanned serial as current and every other entry as not
     * current. It then empties Constants.snapShotRecord whether or not a match was found. If no
     * key matches, currentDevice keeps its previous value.
     */
    public void setCurrentDevice(ICBlueDevice icBlueDevice) {
        for (int i = 0; i < allDevices.size(); i++) {
            long key = allDevices.keyAt(i);
            if (icBlueDevice.getSerialNumber() == key) {
                currentDevice = allDevices.valueAt(i);
                currentDevice.setCurrentDevice(true);
            } else {
                allDevices.valueAt(i).setCurrentDevice(false);
            }
        }
        Constants.snapShotRecord = new ArrayList<>();
    }

    /**
     * Same flag update as the ICBlueDevice overload, but matched by serial. It returns whether any
     * entry matched and leaves Constants.snapShotRecord untouched.
     */
    public boolean setCurrentDevice(long serialNumber) {

        boolean foundDevice = false;
        for (int i = 0; i < allDevices.size(); i++) {
            if (serialNumber == allDevices.valueAt(i).getSerialNumber()) {
                currentDevice = allDevices.valueAt(i);
                currentDevice.setCurrentDevice(true);
                foundDevice = true;
            } else {
                allDevices.valueAt(i).setCurrentDevice(false);
            }
        }
        if (foundDevice) {
            Log.e("AllDevice", "current device set to " + currentDevice.getSerialNumber());
        }

        return foundDevice;
    }


    /**
     * Does nothing for a serial already present, so repeated scan results never replace an entry
     * or the fields it has accumulated.
     */
    public void addICBlueDevice(ICBlueDevice icBlueDevice) {
        if (allDevices.get(icBlueDevice.getSerialNumber()) == null) {
            BluetoothDeviceData device = new BluetoothDeviceData(icBlueDevice);
            allDevices.put(icBlueDevice.getSerialNumber(), device);

            // A size of 1 right after the put means the map was empty, so only the first device
            // seen becomes current; later ones join as not current.
            if (allDevices.size() == 1) {
                device.setCurrentDevice(true);
                currentDevice = device;
                Log.e("addICBlueDevice", "setting current device to " + currentDevice.getSerialNumber());
            } else {
                device.setCurrentDevice(false);
            }
        }
    }
    /**
     * For a known serial, copies every field of the reading and refreshes the last-updated time
     * that updateDevices ages against. For an unknown serial it only registers the device, so this
     * first reading is dropped and the fields fill in on the next call.
     */
    public void updateNonPairableDevice(ICBlueDevice icBlueDevice, String name, int id, int batteryLevel, int isCharging, int rssi, double temperature1, String sleepTime, String firmWare) {

        if (allDevices.get(icBlueDevice.getSerialNumber()) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setBatteryLevel(batteryLevel);
            device.setChargingStatus(isCharging);
            device.setRssi(rssi);
            ((BluetoothDeviceData)device).setSleepTime(sleepTime);
            device.setProductId(id);
            device.setProductName(name);
            device.setTemperature1(temperature1);
            device.setLastUpdatedTime();
            device.setFirmWare(firmWare);

        } else {
            addICBlueDevice(icBlueDevice);
        }

    }


    /**
     * Array variant for two-value readings. temperature[0] always goes to probe 1, and
     * temperature[1] is read unconditionally, so the array needs at least two elements. As with
     * the scalar variant, an unknown serial is only registered.
     */
    public void updateNonPairableDevice(ICBlueDevice icBlueDevice, String name, int id, int batteryLevel, int isCharging, int rssi, double temperature[], String sleepTime, String firmWare) {

        if (allDevices.get(icBlueDevice.getSerialNumber()) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setBatteryLevel(batteryLevel);
            device.setChargingStatus(isCharging);
            device.setRssi(rssi);
            ((BluetoothDeviceData)device).setSleepTime(sleepTime);
            device.setProductId(id);
            device.setProductName(name);
            device.setLastUpdatedTime();
            device.setFirmWare(firmWare);
            device.setTemperature1(temperature[0]);
            // Product ids 314, 381 and 382 store the second value as humidity; any other id stores
            // it as the second probe temperature. Example: id 381 with {21.5, 48.0} gives
            // temperature1 21.5 and humidity 48.0.
            switch (id) {
                case 314:
                    device.setHumidity(temperature[1]);
                    break;
                case 381:
                    device.setHumidity(temperature[1]);
                    break;
                case 382:
                    device.setHumidity(temperature[1]);
                    break;
                default:
                    device.setTemperature2(temperature[1]);
                    break;
            }

        } else {
            addICBlueDevice(icBlueDevice);
        }

    }


    /**
     * On update, humidity and temperature2 are written every time. A new entry gets temperature2
     * only when isDualProbe is set, gets no humidity, and is the only path that uses
     * ssidConnected.
     */
    public void addOrUpdateWifiDevice(String macAddress, long serialNumber, int availRecords, int totalRecords, long currentTime, int rssi, int batLevel, int productId, String productName, int commMode, String firmWare, long sensorKey, int chargingStatus, double temperature1, double temperature2, double temperature_102, double temperature_112, double humidity, double humidity_113, boolean isDualProbe, String ssidConnected) {

        Log.e("addOrUpdateWifiDevice", macAddress);
        if (allDevices.get(serialNumber) != null) {

            Device device = allDevices.get(serialNumber);
            device.setBatteryLevel(batLevel);
            device.setChargingStatus(chargingStatus);
            device.setRssi(rssi);
            device.setProductId(productId);
            device.setProductName(productName);
            device.setTemperature1(temperature1);
            device.setHumidity(humidity);
            device.setTemperature2(temperature2);
            // After the generic values are written, product ids 112 and 102 replace temperature1
            // with their own field and id 113 replaces humidity; other ids keep the generic
            // values. Example: id 102 with temperature1 20.0 and temperature_102 22.5 ends with
            // 22.5.
            switch (productId) {
                case 112:
                    device.setTemperature1(temperature_112);
                    break;
                case 102:
                    device.setTemperature1(temperature_102);
                    break;
                case 113:
                    device.setHumidity(humidity_113);
                    break;
            }

            ((WifiDevice)device).setIsDual(isDualProbe);
            device.setLastUpdatedTime();
            device.setFirmWare(firmWare);
            device.setSerialNumber(serialNumber);
            ((WifiDevice)device).setCommMode(commMode);
            ((WifiDevice)device).setInFlash(totalRecords);
            ((WifiDevice)device).setSensorKey(sensorKey);
            ((WifiDevice)device).setStoreForward(availRecords);
            ((WifiDevice)device).setTimeStamp(currentTime);

        } else {
            // A new entry takes the generic temperature1 only; the per-product fields used on
            // update are not consulted until the next call for this serial.
            WifiDevice device = new WifiDevice(macAddress, availRecords, totalRecords, commMode, sensorKey, currentTime, isDualProbe, ssidConnected);
            device.setBatteryLevel(batLevel);
            device.setChargingStatus(chargingStatus);
            device.setRssi(rssi);
            device.setProductId(productId);
            device.setProductName(productName);
            device.setTemperature1(temperature1);

            if (isDualProbe) {
                device.setTemperature2(temperature2);
            }

            device.setLastUpdatedTime();
            device.setFirmWare(firmWare);
            device.setSerialNumber(serialNumber);
            allDevices.put(serialNumber, device);
            // As in addICBlueDevice, only the very first entry in the map becomes current.
            if (allDevices.size() == 1) {
                device.setCurrentDevice(true);
                currentDevice = device;
            }
        }
    }

    /**
     * Applies a second-probe reading that arrives separately from the main one. Because it
     * refreshes the last-updated time, it keeps the entry from being swept.
     */
    public void updateNonPairableProbe2(ICBlueDevice icBlueDevice, double temperature2, int rssi) {

        if (allDevices.get(icBlueDevice.getSerialNumber()) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setTemperature2(temperature2);
            device.setRssi(rssi);
            device.setLastUpdatedTime();
        } else {
            addICBlueDevice(icBlueDevice);
        }
    }

    /**
     * Updates only product id, name, temperature and, for ICBLUE_RH_PRODUCT_ID, humidity; battery,
     * RSSI and firmware are left as they were.
     */
    public void updatePairableDevice(ICBlueDevice icBlueDevice, int productId, double temperature, double humidity) {

        if (allDevices.get(icBlueDevice.getSerialNumber(), null) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setProductId(productId);
            device.setProductName(icBlueDevice.getProductName());
            device.setTemperature1(temperature);

            if (productId == Constants.ICBLUE_RH_PRODUCT_ID) {
                device.setHumidity(humidity);
            }
            device.setLastUpdatedTime();

        } else {
            addICBlueDevice(icBlueDevice);
        }
    }

    /**
     * This method and the two updaters after it change one field for a known serial and ignore
     * unknown ones. None of them refreshes the last-updated time, so they do not keep a Bluetooth
     * entry from being removed by updateDevices.
     */
    public void updateRSSI(ICBlueDevice icBlueDevice, int rssi) {

        if (allDevices.get(icBlueDevice.getSerialNumber(), null) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setRssi(rssi);
        }
    }

    public void updateFirmware(ICBlueDevice icBlueDevice, String firmware) {

        if (allDevices.get(icBlueDevice.getSerialNumber(), null) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setFirmWare(firmware);
        }
    }

    public void updateBatteryLevel(ICBlueDevice icBlueDevice, int batteryLevel) {

        if (allDevices.get(icBlueDevice.getSerialNumber(), null) != null) {
            Device device = allDevices.get(icBlueDevice.getSerialNumber());
            device.setBatteryLevel(batteryLevel);
        }
    }

    /**
     * currentDevice is cleared when it is the removed device or the map becomes empty;
     * updateDevices then makes the lowest remaining serial current.
     */
    public void removeDevice(ICBlueDevice icBlueDevice) {

        if (allDevices.get(icBlueDevice.getSerialNumber(), null) != null) {
            // Compares by reference against the stored object, the same instance currentDevice
            // holds when this entry was selected.
            boolean wasCurrent = allDevices.get(icBlueDevice.getSerialNumber()) == currentDevice;
            allDevices.remove(icBlueDevice.getSerialNumber());

            if (allDevices.size() == 0 || wasCurrent) {
                currentDevice = null;
            }
        }
    }

    /**
     * Acts only if at least one Wi-Fi entry exists, and stops after the first. It removes the
     * entry under serialNumber; if that entry was current, currentDevice is cleared and the lowest
     * remaining serial becomes current.
     */
    public void removeWifiDevice(long serialNumber) {
        for (int i = 0; i < allDevices.size(); i++) {
            Device device = allDevices.valueAt(i);
            if (device.getConnectionMode() == Constants.ConnectionMode.WIFI) {
                // wasCurrent must be read before the remove, since afterwards get(serialNumber)
                // returns null.
                boolean wasCurrent = allDevices.get(serialNumber) != null && allDevices.get(serialNumber) == currentDevice;
                allDevices.remove(serialNumber);
                if (wasCurrent) {
                    currentDevice = null;
                    if (allDevices.size() > 0) {
                        // setCurrentDevice(long) also clears the current flag on every other
                        // remaining entry.
                        setCurrentDevice(allDevices.valueAt(0).getSerialNumber());
                    }
                }

                break;
            }
        }
    }

    public int getDeviceCount() {
        return allDevices.size();
    }

    public Device getDevice(long serialNumber) {
        return allDevices.get(serialNumber, null);
    }

    /**
     * Passes true as the boolean argument, whereas getTemperature passes the global
     * Helper.TEMP_IN_CELSIUS setting. sensorNumber 1 selects probe 1 and any other value selects
     * probe 2. With no current device it returns -325, a value callers can test for.
     */
    public float getTemperatureInCelsius(int sensorNumber) {

        if (currentDevice != null) {

            if (sensorNumber == 1) {
                return (float) currentDevice.getTemperature1(true);
            } else {
                return (float) currentDevice.getTemperature2(true);
            }

        } else {
            return -325;
        }
    }


    /**
     * Same probe selection and -325 fallback as above, but the boolean argument follows the
     * Helper.TEMP_IN_CELSIUS setting.
     */
    public float getTemperature(int sensorNumber) {

        if (currentDevice != null) {

            if (sensorNumber == 1) {
                return (float) currentDevice.getTemperature1(Helper.TEMP_IN_CELSIUS);
            } else {
                return (float) currentDevice.getTemperature2(Helper.TEMP_IN_CELSIUS);
            }

        } else {
            return -325;
        }
    }

    public float getHumidity() {
        if (currentDevice != null) {
            // The int cast drops the fraction before widening back to float, so 45.8 becomes 45.0;
            // with no current device the result is 0.
            return (int) currentDevice.getHumidity();
        }
        return 0;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public int getBatteryLevel() {
        // Falls back to 100 here, and to "ICBlue" in getDeviceName, when nothing is current.
        return (currentDevice != null) ? currentDevice.getBatteryLevel() : 100;
    }

    public String getDeviceName() {
        return (currentDevice != null) ? currentDevice.getProductName() : "ICBlue";
    }

    public String getTemperatureUnit() {
        // Picks the single-character degree Celsius (U+2103) or degree Fahrenheit (U+2109) symbol
        // from the same global flag that getTemperature uses.
        return Helper.TEMP_IN_CELSIUS ? "\u2103" : "\u2109";
    }

    public boolean isDualProbe() {

        if (currentDevice == null) {
            return false;
        }

        return currentDevice.isDualProbe();
    }

    /**
     * Returns the first Wi-Fi entry in serial order, or null when there is none.
     */
    public Device getWifiDevice() {
        for (int i = 0; i < allDevices.size(); i++) {
            Device device = allDevices.valueAt(i);
            if (device.getConnectionMode() == Constants.ConnectionMode.WIFI) {
                return device;
            }
        }
        return null;
    }

    /**
     * Includes Bluetooth entries whose ICBlueDevice reports a connection is possible at call time.
     * This is asked live, not read from the isPairable flag that BluetoothDeviceData captured when
     * it was built.
     */
    public List<Device> getPairableDevices() {
        List<Device> list = new ArrayList<>();
        for (int i = 0; i < allDevices.size(); i++) {
            Device device = allDevices.valueAt(i);
            if (device.getConnectionMode() == Constants.ConnectionMode.BLUETOOTH) {
                BluetoothDeviceData data = (BluetoothDeviceData) device;
                if (data.getIcBlueDevice().isConnectionPossible()) {
                    list.add(device);
                }
            }
        }
        return list;
    }
}
