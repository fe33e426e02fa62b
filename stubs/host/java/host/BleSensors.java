// Stand-in for the Bluetooth LE sensors the app reads, under Robolectric's Bluetooth: Grillville EZ / Inspector XT /
// Inspector EZ, Dual EZ and the tilt beacon (readings in their advertisements), Receptor and Sentinel tilt (readings
// in GATT notifications, with battery and firmware reads). While switched on, each sensor advertises its raw record
// every second to the scans the app has running; a GATT sensor answers connectGatt and notifies its subscriber.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class BleSensors {
    // Services and characteristics named by the Bluetooth SIG or by the sensors' own GATT tables.
    static final UUID RECEPTOR_SERVICE = UUID.fromString("07811600-dc0e-11e3-b754-0002a5d5c51b");
    static final UUID TILT_SERVICE = UUID.fromString("07811601-dc0e-11e3-b754-0002a5d5c51b");
    static final UUID TILT_BEACON_SERVICE = UUID.fromString("b7ff26b3-e7bd-11e6-bf01-fe55135034f3");
    static final UUID DUAL_EZ_SERVICE = UUID.fromString("b7ff26b2-e7bd-11e6-bf01-fe55135034f3");
    public static final UUID EZ_SERVICE = UUID.fromString("bfc80560-fbd9-11e5-bb0d-0002a5d5c51b");
    public static final UUID INSPECTOR_XT_SERVICE = UUID.fromString("48c20400-37bd-11e6-8f8f-0002a5d5c51b");
    public static final UUID INSPECTOR_EZ_SERVICE = UUID.fromString("33da24ca-6a0b-11e6-8b77-86f30ca893d3");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Company id 0xFFFF, the one the Bluetooth SIG sets aside for tests. */
    static final int COMPANY = 0xFFFF;

    private BleSensors() {
    }

    /** A sensor that advertises. Its readings are its own state, encoded afresh on every advertisement. */
    public abstract static class Sensor {
        public final BluetoothDevice device;
        public final UUID service;
        public int battery = 90;
        public float temperature = 21.5f;
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean on;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                tick();
                handler.postDelayed(this, 1000);
            }
        };

        Sensor(String address, UUID service) {
            this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            this.service = service;
        }

        public void start() {
            on = true;
            // Ticks run on the main looper, so advertising happens only while a test idles that
            // looper, not continuously as from a powered sensor.
            handler.post(tick);
        }

        public void stop() {
            on = false;
            handler.removeCallbacks(tick);
        }

        void tick() {
            advertise();
        }

        /** The raw record: the advertisement followed by the scan response. */
        abstract byte[] record();

        /** Hands one advertisement to every running scan whose filters (if any) it passes. */
        void advertise() {
            // Every result carries a fixed RSSI of -60, whereas Android reports the strength of
            // each received signal.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record()), -60, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            // Each scan's ScanSettings are ignored, and results always arrive one by one through
            // onScanResult with CALLBACK_TYPE_ALL_MATCHES. Android honours those settings, for
            // instance batching results through onBatchScanResults when a report delay is set.
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                List<ScanFilter> filters = scan.scanFilters();
                ScanCallback callback = scan.scanCallback();
                if (callback != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }

        /** Flags (LE general discoverable, no BR/EDR), the complete list of 128-bit service UUIDs, then the data. */
        byte[] record(byte[] manufacturerData) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            field(out, 0x01, new byte[]{0x06});
            field(out, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
            if (manufacturerData != null) {
                field(out, 0xFF, ByteBuffer.allocate(2 + manufacturerData.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) COMPANY).put(manufacturerData).array());
            }
            return out.toByteArray();
        }

        private static void field(ByteArrayOutputStream out, int type, byte[] data) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }
    }

    /** Signed big-endian hundredths, e.g. 25.00 -> 0x09 0xC4. */
    static byte[] hundredths(float value) {
        return ByteBuffer.allocate(2).putShort((short) Math.round(value * 100)).array();
    }

    /** The accelerometer's x, y, z (1000 = 1 g) for a sensor at rest, rolled and pitched by the given degrees. */
    static byte[] gravity(float roll, float pitch) {
        double r = Math.toRadians(roll), p = Math.toRadians(pitch);
        return ByteBuffer.allocate(6).putShort((short) Math.round(-1000 * Math.sin(p)))
                .putShort((short) Math.round(1000 * Math.cos(p) * Math.sin(r)))
                .putShort((short) Math.round(1000 * Math.cos(p) * Math.cos(r))).array();
    }

    /** Grillville EZ, Inspector XT or Inspector EZ, told apart by the service it advertises. */
    public static class Ez extends Sensor {
        public int charging, firmware = 0x11, sleepMinutes = 15;

        public Ez(String address, UUID service) {
            super(address, service);
        }

        @Override
        byte[] record() {
            byte[] t = hundredths(temperature);
            return record(new byte[]{(byte) battery, (byte) charging, (byte) firmware, t[0], t[1], (byte) sleepMinutes});
        }
    }

    /** Dual EZ: its advertisements take turns, one for probe 1 (with battery and sleep time), one for probe 2. */
    public static class DualEz extends Sensor {
        public int charging, sleepMinutes = 30;
        public float temperature2 = 60f;
        private boolean probe2;

        public DualEz(String address) {
            super(address, DUAL_EZ_SERVICE);
        }

        @Override
        byte[] record() {
            probe2 = !probe2;
            byte[] t = hundredths(probe2 ? temperature2 : temperature);
            return record(probe2 ? new byte[]{2, t[0], t[1]}
                    : new byte[]{1, (byte) charging, (byte) battery, t[0], t[1], (byte) sleepMinutes});
        }
    }

    /** Tilt beacon: battery, temperature, firmware and the accelerometer at fixed places of its 42-byte record. */
    public static class TiltBeacon extends Sensor {
        public float roll = 10f, pitch = -5f;
        public int firmware = 0x12;

        public TiltBeacon(String address) {
            super(address, TILT_BEACON_SERVICE);
        }

        @Override
        byte[] record() {
            // record offsets 25 battery, 26-27 temperature, 28-34 reserved, 35 firmware, 36-41 x, y, z
            return record(ByteBuffer.allocate(17).put((byte) battery).put(hundredths(temperature)).put(new byte[7])
                    .put((byte) firmware).put(gravity(roll, pitch)).array());
        }
    }

    /**
     * A sensor read over GATT. It advertises its service until connected; on connectGatt it offers its service
     * (one notifying characteristic), the battery service and device information (firmware revision), and once
     * the app has written the notification bit to the characteristic's CCC descriptor it notifies every second.
     */
    public abstract static class GattSensor extends Sensor {
        public String firmware = "2.1.0";
        private final UUID characteristic;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic data, level;

        GattSensor(String address, UUID service, UUID characteristic) {
            super(address, service);
            this.characteristic = characteristic;
            shadowOf(device).setGattConnectionInterceptor(this::accept);
        }

        private void accept(BluetoothGatt newGatt) {
            if (!on) return;
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            data = new BluetoothGattCharacteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            data.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            level = new BluetoothGattCharacteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(firmware.getBytes(StandardCharsets.UTF_8));
            shadow.addDiscoverableService(service(service, data));
            shadow.addDiscoverableService(service(BATTERY_SERVICE, level));
            shadow.addDiscoverableService(service(DEVICE_INFO_SERVICE, revision));
            shadow.allowCharacteristicNotification(data);
            // The connection callback is posted to the main looper and so runs only when a test
            // idles it, whereas Android calls BluetoothGattCallback on a binder thread unless a
            // handler is given.
            handler.post(() -> shadow.notifyConnection(device.getAddress()));
        }

        private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic characteristic) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic);
            return service;
        }

        private boolean connected() {
            return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
        }

        @Override
        void tick() {
            if (!connected()) {
                advertise();
                return;
            }
            level.setValue(new byte[]{(byte) battery});
            if (Arrays.equals(data.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                byte[] value = notification();
                data.setValue(value);
                // The notification is delivered synchronously on the ticking main-looper thread
                // rather than on a Bluetooth binder thread as on Android.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, value);
            }
        }

        /** Switching off drops the link, which the app hears as a disconnection. */
        @Override
        public void stop() {
            super.stop();
            if (connected()) shadowOf(gatt).notifyDisconnection(device.getAddress());
        }

        @Override
        byte[] record() {
            return record(null);
        }

        abstract byte[] notification();
    }

    /** Receptor: notifies product id, two bytes the app leaves unread (sent as 0) and the temperature; product 204 adds the humidity. */
    public static class Receptor extends GattSensor {
        public final int productId;
        public float humidity = 45f;

        public Receptor(String address, int productId) {
            super(address, RECEPTOR_SERVICE, UUID.fromString("b46e6240-dc0f-11e3-b30d-0002a5d5c51b"));
            this.productId = productId;
        }

        @Override
        byte[] notification() {
            ByteBuffer out = ByteBuffer.allocate(productId == 204 ? 7 : 5).put((byte) productId).put(new byte[2]).put(hundredths(temperature));
            if (productId == 204) out.put(hundredths(humidity));
            return out.array();
        }
    }

    /** Sentinel tilt: notifies product id, temperature and the accelerometer's x, y, z. */
    public static class SentinelTilt extends GattSensor {
        public float roll = -20f, pitch = 15f;

        public SentinelTilt(String address) {
            super(address, TILT_SERVICE, UUID.fromString("b46e6241-dc0f-11e3-b30d-0002a5d5c51b"));
        }

        @Override
        byte[] notification() {
            return ByteBuffer.allocate(9).put((byte) 210).put(hundredths(temperature)).put(gravity(roll, pitch)).array();
        }
    }
}
