/*
 * Drives a Bluetooth LE scan for the ICBlue singleton and turns each advertisement into calls on
 * ICBlue's callbacks. A scan runs either for a fixed period, ended by a delayed runnable on the
 * handler, or continuously until stopScan is called. The scanning and continuousScanning flags
 * keep the two modes from overlapping. Each result is classified by ICBlue from its raw
 * advertisement bytes, with an advertised-name fallback. It is then routed to a decoder that reads
 * the manufacturer-specific bytes, derives temperature, firmware version and a MAC-based id, and
 * reports them to any registered listener.
 */
package com.draverio.icblue_library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.draverio.icblue_library.ICBlue.ICBlueDeviceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.GRILLVILLE_DUAL_EZ;
import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.GRILLVILLE_EZ;
import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.INSPECTOR_EZ;
import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.INSPECTOR_XT;
import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.RECEPTOR;
import static com.draverio.icblue_library.ICBlue.ICBlueDeviceType.SENTINEL;

/**
 * This instance is the ScanCallback passed to BluetoothLeScanner.startScan, so the same instance
 * must be given to stopScan for the scan to end.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ICBlueScanner extends ScanCallback {

    private final String TAG = "ICBlueScanner";
    private BluetoothLeScanner leScanner;
    private Handler handler;
    private List<ICBlueDeviceType> deviceTypeToScanFor;
    private List<ScanFilter> scanFilter;
    /**
     * Timed-scan length in milliseconds, replaced by the period argument on each startScan before
     * the stop timer is posted.
     */
    private long SCAN_PERIOD = 10000;
    private int nameCount;
    /**
     * True while a timed or continuous scan runs; startScan refuses to start while it is set, and
     * stopScan clears it.
     */
    private boolean scanning = false;
    /**
     * True only for a scan started by startScanContinous, which returns early on repeated calls;
     * stopScan clears it together with scanning.
     */
    private boolean continuousScanning = false;


    /**
     * The Handler built with no arguments binds to the calling thread's Looper, so this must run
     * on a thread that has one, and the stop timer later runs on that thread. The scanner taken
     * from the adapter may be null, which both start methods check before scanning.
     */
    @SuppressLint("NewApi")
    ICBlueScanner(BluetoothAdapter bluetoothAdapter) {
        this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
        handler = new Handler();
        //device types to scan for
        this.deviceTypeToScanFor = new ArrayList<>();
        deviceTypeToScanFor.add(RECEPTOR);
        deviceTypeToScanFor.add(INSPECTOR_EZ);
        deviceTypeToScanFor.add(GRILLVILLE_DUAL_EZ);
        deviceTypeToScanFor.add(GRILLVILLE_EZ);
        deviceTypeToScanFor.add(INSPECTOR_XT);
        setScanFilters();
    }

    /**
     * Gets called for every devices that is advertising.
     */
    @Override
    @SuppressLint("NewApi")
    public void onScanResult(int callbackType, ScanResult result) {
        // ICBlue decides the type from the full raw advertisement; only an UNKNOWN result falls
        // back to the name check below.
        ICBlueDeviceType deviceType = ICBlue.getInstance().getDeviceType(result.getScanRecord().getBytes());
        if (deviceType == ICBlueDeviceType.UNKNOWN) {
            //sentinel has to be detected on its advertised name
            String name = result.getScanRecord().getDeviceName();
            // The comparison ignores case, so "Sentinel" or "SENTRACE" also match; a missing name
            // keeps the type UNKNOWN.
            if (name != null && (name.toLowerCase().equals("sentrace") || name.toLowerCase().equals("sentinel"))) {
                deviceType = ICBlueDeviceType.SENTINEL;
            }
        }
        // Sentinel results are decoded here and then also reach sendData below, whose switch has
        // no case for them, so nothing further is sent for them.
        if (deviceType == SENTINEL && ICBlue.getInstance().callbacks != null) {
            sendSentinelData(result, deviceType);
        }

        // Every type other than RECEPTOR, UNKNOWN included, goes to sendData; RECEPTOR is instead
        // wrapped with its RSSI and full scan result and reported as a device that can be paired.
        if (deviceType != RECEPTOR)
            sendData(result, deviceType);
        else {
            ICBlueDevice device = new ICBlueDevice(result.getDevice(), deviceType, result.getRssi(), result);
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onPairableDeviceFound(device);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScanFailed(int errorCode) {
        // The platform's failure code is passed to the listener unchanged.
        if (ICBlue.getInstance().callbacks != null) {
            ICBlue.getInstance().callbacks.onScanError(errorCode);
        }
    }

    /**
     * Batch results arrive only with a report delay above zero; every settings object built by
     * getScanSettings uses zero, so results come through onScanResult instead.
     */
    @Override
    @SuppressLint("NewApi")
    public void onBatchScanResults(List<ScanResult> results) {

    }

    /**
     * Start scanning for peripherals.
     *
     * @param scanMode : Takes in one of the Android Bluetooth le SCanMode value
     * @param period   : Takes the scanPeriod
     */
    @SuppressLint("NewApi")
    void startScan(int scanMode, long period) {
        // A second start while any scan runs, timed or continuous, only produces a message and
        // leaves the running scan and its timer as they are.
        if (scanning) {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("A Bluetooth le Scan is already in progress");
            return;
        }
        // An empty type list only produces a message; the scan still goes ahead below.
        if (this.deviceTypeToScanFor.size() == 0) {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("Add a ICBlueDeviceType to scan for. (ICBlue.SetDevicesForScan(ICBlueDeviceType t))");
        }
        if (leScanner != null) {
            Log.i(TAG, "scanning started");
            // The period is in milliseconds because Handler.postDelayed takes milliseconds; a
            // period of 10000 stops the scan ten seconds after this call.
            SCAN_PERIOD = period;
            //Begin scanning for new BLE devices
            leScanner.startScan(this.scanFilter, getScanSettings(scanMode), this);
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD); //stops the scan once the scan period is exceeded.
            // The flag is set only on this branch, so a null scanner leaves the object free to try
            // starting again.
            scanning = true;
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onScanStarted();
        } else {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("Bluetooth Le scanner is null, Scanning not initiated");
        }
    }


    /**
     * Runnable class for stop scanning the device at the end of the scan period.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Passes its own name so the log in stopScan shows the scan was ended by its timer
            // rather than by an outside call.
            stopScan("stopScanRunnable");
        }
    };


    /**
     * Stops the scanning
     */
    @SuppressLint("NewApi")
    void stopScan(String caller) {
        Log.e(TAG, "StopScan called from " + caller);
        // Both flags are cleared before the platform call, so even when stopping throws, the
        // object accepts a new start afterwards.
        scanning = false;
        continuousScanning = false;
        Log.i(TAG, "Stopping the scan");
        if (leScanner != null) {
            try {
                leScanner.stopScan(this);
                // onScanCompleted is sent only when the platform stop did not throw; an
                // IllegalStateException becomes a message instead.
                if (ICBlue.getInstance().callbacks != null)
                    ICBlue.getInstance().callbacks.onScanCompleted();

            } catch (IllegalStateException e) {
                if (ICBlue.getInstance().callbacks != null)
                    ICBlue.getInstance().callbacks.onMessage("Could not stop scan! Check the bluetooth adapter state");
            }
        }
        // Removing the pending stop runnable matters when a scan is stopped early: otherwise the
        // old timer would fire later and end a scan started after this one.
        handler.removeCallbacks(stopScanRunnable);
    }

    /**
     * Starts a scan with no stop timer, so it runs until stopScan is called. A timed scan already
     * running is stopped at the platform and its timer removed, so that timer cannot end the new
     * continuous scan.
     */
    @SuppressLint("NewApi")
    void startScanContinous(int scanMode) {
        if (continuousScanning) {
            return;
        }
        if (scanning) {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("A Bluetooth le Scan is already in progress");
            leScanner.stopScan(this);
            handler.removeCallbacks(stopScanRunnable);
        }
        if (this.deviceTypeToScanFor.size() == 0) {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("Add a ICBlueDeviceType to scan for. (ICBlue.SetDevicesForScan(ICBlueDeviceType t))");
        }
        if (leScanner != null) {
            //Begin scanning for new BLE devices
            leScanner.startScan(this.scanFilter, getScanSettings(scanMode), this);
            scanning = true;
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onScanStarted();
            continuousScanning = true;
        } else {
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onMessage("Bluetooth Le scanner is null, Scanning not initiated");
        }
    }


    /**
     * Called on initialization.
     * Set the scan filters. The list is left empty, so every advertising device is reported.
     */
    private void setScanFilters() {
        scanFilter = new ArrayList<>();
    }


    /**
     * Builds the settings for both start methods. setMatchMode and setCallbackType exist only from
     * API 23, so below Android M only the caller's scan mode is applied. From M on, the argument
     * is ignored and the scan always uses low latency, aggressive matching, a callback for every
     * matching advertisement and no report delay.
     */
    @SuppressLint("NewApi")
    private android.bluetooth.le.ScanSettings getScanSettings(int scanMode) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .build();
        }
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0)
                .build();
    }


    /**
     * Only four types have a decoder here; any other type, such as SENTINEL, RECEPTOR or UNKNOWN,
     * is ignored.
     */
    private void sendData(ScanResult result, ICBlueDeviceType deviceType) {
        switch (deviceType) {
            case GRILLVILLE_EZ:
                sendEZData(result);
                break;
            case INSPECTOR_XT:
                // The INSPECTOR_XT type is decoded by sendGOData and reported through
                // onGODataReceived.
                sendGOData(result);
                break;
            case INSPECTOR_EZ:
                sendInspectorData(result);
                break;
            case GRILLVILLE_DUAL_EZ:
                sendDualEZData(result);
                break;
            default:
                break;
        }
    }


    //sentinel data
    private void sendSentinelData(ScanResult result, ICBlueDeviceType deviceType) {

    /*
     Manufacturer specific data: bytes 0-3 id (little endian), 6-7 voltage, 8-9 temperature
     */
        final int SENTINAL_COMPANY_ID = 0X02E5;

        // Only the data stored under the company ID above is read; a record without it, or with
        // fewer than the ten bytes needed for offsets up to 9, is dropped without any callback.
        byte[] manufacturerData = null;
        if (result.getScanRecord() != null) {
            manufacturerData = result.getScanRecord().getManufacturerSpecificData(SENTINAL_COMPANY_ID);
        }
        if (manufacturerData != null && manufacturerData.length >= 10) {
            // Bytes 0 to 3 are read as a little-endian int: 01 02 03 04 gives 0x04030201 =
            // 67305985. getInt is signed, so when byte 3 has its top bit set the id widens to a
            // negative long.
            ByteBuffer bb = ByteBuffer.wrap(manufacturerData, 0, 4); //Mac ID
            bb.order(ByteOrder.LITTLE_ENDIAN);
            long id = bb.getInt();
            // Voltage is a little-endian unsigned 16-bit value: byte 6 = 0x2C and byte 7 = 0x01
            // give 0x012C = 300.
            int voltage = ((manufacturerData[7] & 0xff) << 8) | ((manufacturerData[6] & 0xff));
            ICBlueDevice device = new ICBlueDevice(result.getDevice(), result.getRssi(), id, voltage);
            if (ICBlue.getInstance().callbacks != null) {
                ICBlue.getInstance().callbacks.onSentinelDeviceFound(result, device);
                // Byte 9 is passed first and byte 8 second to match getTemperature's high-then-low
                // parameter order; the resulting string goes to the notification keyed by the
                // Bluetooth address.
                ICBlue.getInstance().updateNotification(getTemperature(manufacturerData[9], manufacturerData[8]), result.getDevice().getAddress());
            }
        }
    }

    /**
     * Decodes an unsigned 16-bit raw value in hundredths, subtracts 250 and rounds to one decimal.
     * For example most = 0x75 and least = 0x30 give 0x7530 = 30000, then 300.00 - 250 = 50.0,
     * returned as "50.0".
     */
    private String getTemperature(byte most, byte least) {
        String temp = bytesToHex(new byte[]{least, most}); //Temperature
        // The hex string is built low byte first, but it equals "FFFF" only when both bytes are
        // 0xFF, so byte order does not affect this check; that raw value yields "-.-" instead of a
        // number.
        if (temp.equals("FFFF")) {
            return "-.-";
        } else {
            int m = (most & 0xFF) << 8;
            int l = least & 0xFF;
            float t = ((m | l) / 100.0f) - 250;
            // Rounds to one decimal place: 23.47 becomes Math.round(234.7) = 235, then 23.5.
            float tempInCelsius = Math.round(t * 10) / 10.0f;
            return String.valueOf(tempInCelsius);
        }
    }

    //helper function for temperature conversion

    /*    Converts a byte array into an upper-case hex string */

    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0 to 255 so both nibble indexes stay within 0 to
            // 15; byte -1 gives 255, written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns null when the record or its manufacturer data is missing or empty. SparseArray keeps
     * keys in ascending order, so with several entries the one with the lowest company ID is used.
     * The company ID itself is not part of the returned bytes.
     */
    private byte[] firstManufacturerData(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getManufacturerSpecificData() == null
                || record.getManufacturerSpecificData().size() == 0) {
            return null;
        }
        return record.getManufacturerSpecificData().valueAt(0);
    }

    //Grillvill Dual EZ data
    private void sendDualEZData(ScanResult result) {


        // The second frame needs bytes 0 to 2 and the first frame needs 0 to 5, hence the two
        // length checks.
        byte[] data = firstManufacturerData(result);
        if (data == null || data.length < 3) {
            return;
        }
        // frameType equals "1" only when byte 0 is 1; any other value, 0 and 2 included, is
        // handled as the second frame.
        String frameType = String.valueOf(data[0]);
        ICBlueDevice device = new ICBlueDevice(result.getDevice(), ICBlueDeviceType.GRILLVILLE_DUAL_EZ, result.getRssi(), ICBlue.GRILLVILLE_DUAL_EZ_PRODUCT_ID);

        int rssi = result.getRssi();
        String deviceUUID = result.getDevice().getAddress();

        if (frameType.equals("1")) {
            if (data.length < 6) {
                return;
            }
            //MAC address without separators, last six hex digits
            String mac = deviceUUID.replace(":", "");
            // The MAC id is the last three octets of the address: "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF", the substring from index 6 is "DDEEFF", parsed as hex 14544639.
            long MACID = Long.parseLong(mac.substring(6, mac.length()), 16);

            // The round trip through a string yields the signed byte value, -128 to 127, so 0xFF
            // arrives as -1.
            int byte1 = Integer.parseInt(String.valueOf(data[1]));

            int byte2 = Integer.parseInt(String.valueOf(data[2]));

            byte buffer1[] = new byte[2];
            buffer1[0] = data[3];
            buffer1[1] = data[4];

            // Bytes 3 and 4 form a signed big-endian short in hundredths: 0x09 0xC4 is 2500,
            // giving 25.0, and 0xFF 0x38 is -200, giving -2.0.
            double tempC = ByteBuffer.wrap(buffer1).order(ByteOrder.BIG_ENDIAN).getShort() / 100.0;

            long byte5 = Long.parseLong(Byte.toString(data[5]));

            //Update complete objects
            if (ICBlue.getInstance().callbacks != null) {
                //send values in chart
                ICBlue.getInstance().callbacks.onDualEZData1Received(device, byte1, byte2, tempC, byte5, rssi, MACID);
                // Only the first frame updates the notification; the second frame's probe reading
                // goes to the listener alone.
                ICBlue.getInstance().updateNotification(String.valueOf(tempC), deviceUUID);

            }
        } else {
            // In the second frame the probe temperature sits at bytes 1 and 2, decoded the same
            // way as the first frame's bytes 3 and 4.
            byte buffer1[] = new byte[2];
            buffer1[0] = data[1];
            buffer1[1] = data[2];
            double tempCProbe2 = ByteBuffer.wrap(buffer1).order(ByteOrder.BIG_ENDIAN).getShort() / 100.0;
            if (ICBlue.getInstance().callbacks != null)
                ICBlue.getInstance().callbacks.onDualEZData2Received(device, tempCProbe2, rssi);
        }
    }

    //Inspector EZ data
    private void sendInspectorData(ScanResult result) {

        // The payload layout is: bytes 0 and 1 passed on as signed values, byte 2 the version,
        // bytes 3 and 4 the temperature, and an optional byte 5 holding an error code.
        int rssi = result.getRssi();
        String deviceUUID = result.getDevice().getAddress();
        byte[] manufacturerData = firstManufacturerData(result);
        if (manufacturerData == null || manufacturerData.length < 5) {
            return;
        }

        int byte0 = Integer.parseInt(String.valueOf(manufacturerData[0]));
        int byte1 = Integer.parseInt(String.valueOf(manufacturerData[1]));

        //MAC address without separators, last six hex digits
        String mac = deviceUUID.replace(":", "");
        long MACID = Long.parseLong(mac.substring(6, mac.length()), 16);

        byte[] buffer = new byte[2];
        buffer[0] = manufacturerData[3];
        buffer[1] = manufacturerData[4];

        double tempC = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getShort() / 100.0;
        // The high nibble is the major and the low nibble the minor version: 0x12 gives "1.2".
        byte fullVersion = manufacturerData[2];
        int major = fullVersion >> 4;
        int minor = fullVersion & 0x0F;
        String firmwareVersion = major + "." + minor;
        String errorCode = "NA"; // firmware up to 1.0 doesn't report an error code, so we send NA.
        // Byte 5 is read only when present and the version is above 1.0, such as 1.1 or 2.0; a
        // major of 0, version 1.0 or a five-byte payload leaves "NA".
        if (manufacturerData.length > 5 && (major > 1 || (major == 1 && minor != 0))) {
            errorCode = Byte.toString(manufacturerData[5]);
        }
        // The device carries the type and product ID fixed by this decoder, independent of what
        // ICBlue returned.
        ICBlueDevice device = new ICBlueDevice(result.getDevice(), ICBlueDeviceType.INSPECTOR_EZ, result.getRssi(), ICBlue.INSPECTOR_EZ_PRODUCT_ID);
        if (ICBlue.getInstance().callbacks != null) {
            ICBlue.getInstance().callbacks.onInspectorDataReceived(device, byte0, byte1, rssi, MACID, tempC, errorCode, firmwareVersion);
            ICBlue.getInstance().updateNotification(String.valueOf(tempC), deviceUUID);
        }
    }

    //GoBoard data
    private void sendGOData(ScanResult result) {
        // Same payload layout and version rule as sendInspectorData; only the device type, product
        // ID and callback differ.
        int rssi = result.getRssi();
        String deviceUUID = result.getDevice().getAddress();
        byte[] manufacturerData = firstManufacturerData(result);
        if (manufacturerData == null || manufacturerData.length < 5) {
            return;
        }

        int byte0 = Integer.parseInt(String.valueOf(manufacturerData[0]));
        int byte1 = Integer.parseInt(String.valueOf(manufacturerData[1]));

        //MAC address without separators, last six hex digits
        String mac = deviceUUID.replace(":", "");
        long MACID = Long.parseLong(mac.substring(6, mac.length()), 16);

        byte[] buffer = new byte[2];
        buffer[0] = manufacturerData[3];
        buffer[1] = manufacturerData[4];

        double tempC = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getShort() / 100.0;

        byte fullVersion = manufacturerData[2];
        int major = fullVersion >> 4;
        int minor = fullVersion & 0x0F;
        String firmwareVersion = major + "." + minor;

        String errorCode = "NA"; // firmware up to 1.0 doesn't report an error code, so we send NA.
        if (manufacturerData.length > 5 && (major > 1 || (major == 1 && minor != 0))) {
            errorCode = Byte.toString(manufacturerData[5]);
        }

        ICBlueDevice device = new ICBlueDevice(result.getDevice(), ICBlueDeviceType.INSPECTOR_XT, result.getRssi(), ICBlue.GRILLVILLE_GO_PRODUCT_ID);
        if (ICBlue.getInstance().callbacks != null) {
            ICBlue.getInstance().callbacks.onGODataReceived(device, byte0, byte1, rssi, MACID, tempC, errorCode, firmwareVersion);
            ICBlue.getInstance().updateNotification(String.valueOf(tempC), deviceUUID);
        }
    }

    //EZ data
    private void sendEZData(ScanResult result) {
        // The listener gets this message for every GRILLVILLE_EZ advertisement, before the length
        // check, so it is sent even when the payload is then dropped.
        if (ICBlue.getInstance().callbacks != null)
            ICBlue.getInstance().callbacks.onMessage("Sending data for ez");

        int rssi = result.getRssi();
        String deviceUUID = result.getDevice().getAddress();
        byte[] manufacturerData = firstManufacturerData(result);
        if (manufacturerData == null || manufacturerData.length < 5) {
            return;
        }
        int byte0 = Integer.parseInt(String.valueOf(manufacturerData[0]));
        int byte1 = Integer.parseInt(String.valueOf(manufacturerData[1]));

        //MAC address without separators, last six hex digits
        String mac = deviceUUID.replace(":", "");
        long MACID = Long.parseLong(mac.substring(6, mac.length()), 16);

        byte[] buffer = new byte[2];
        buffer[0] = manufacturerData[3];
        buffer[1] = manufacturerData[4];

        double tempC = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getShort() / 100.0;
        byte fullVersion = manufacturerData[2];
        int major = fullVersion >> 4;
        int minor = fullVersion & 0x0F;
        String firmwareVersion = major + "." + minor;
        String errorCode = "NA"; // firmware up to 1.0 doesn't report an error code, so we send NA.
        if (manufacturerData.length > 5 && (major > 1 || (major == 1 && minor != 0))) {
            errorCode = Byte.toString(manufacturerData[5]);
        }

        ICBlueDevice device = new ICBlueDevice(result.getDevice(), ICBlueDeviceType.GRILLVILLE_EZ, result.getRssi(), ICBlue.GRILLVILLE_EZ_PRODUCT_ID);
        if (ICBlue.getInstance().callbacks != null) {
            // Both the listener and the notification get the same tempC, the notification as
            // String.valueOf text, so 25.0 appears as "25.0".
            ICBlue.getInstance().callbacks.onEZDataReceived(device, byte0, byte1, rssi, MACID, tempC, errorCode, firmwareVersion);
            ICBlue.getInstance().updateNotification(String.valueOf(tempC), deviceUUID);
        }
    }
}
