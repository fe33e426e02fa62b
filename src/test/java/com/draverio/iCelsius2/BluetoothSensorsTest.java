/*
 * Runs MainActivity under Robolectric with BLE sensors from BleSensors and checks, through
 * AppHost, what the dashboard shows. run launches the app and waits, choose picks a sensor in the
 * spinner, and show switches bottom tabs; each helper idles the clock so posted work and timed
 * sweeps run before the assertions. The tests cover each product's advertisement or notification
 * path, the service UUID mapping, the sweep of silent sensors, a destroyed activity, scanning
 * without an adapter, graph loop counts and failed battery reads.
 */
package com.draverio.iCelsius2;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.Spinner;

import com.draverio.iCelsius2.dataModel.EZModel;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.fragments.DashboardFragment;
import com.draverio.iCelsius2.interfaces.ScanListener;
import com.draverio.iCelsius2.utils.BeaconScanner;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import host.AppHost;
import host.BleSensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in sensors advertise or notify; MainActivity's scan path puts them on the dashboard. The app's package is
 * instrumented so that its System.currentTimeMillis() follows the device clock that AppHost.idle moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draverio.iCelsius2")
public class BluetoothSensorsTest {
    private MainActivity activity;

    /** Launches the app, switches the sensors on and returns what the dashboard shows a few seconds later. */
    private List<String> run(BleSensors.Sensor... sensors) {
        activity = AppHost.launch();
        for (BleSensors.Sensor sensor : sensors) sensor.start();
        // Three seconds let the first readings and the dashboard refresh run before the texts are
        // read.
        AppHost.idle(3000);
        return AppHost.texts(activity);
    }

    /**
     * Selects by the model's index in deviceList, so this relies on spinner positions matching
     * that list.
     */
    private List<String> choose(BleSensors.Sensor sensor) {
        ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner)).setSelection(
                activity.deviceList.indexOf(activity.getDeviceInList(sensor.device.getAddress(), ConnectionType.BLUETOOTH)));
        AppHost.idle(2000);
        return AppHost.texts(activity);
    }

    private void show(int bottomItem) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(bottomItem);
        AppHost.idle(2000);
    }

    private String battery() {
        // The name of the drawable the battery icon currently shows.
        return AppHost.imageName(activity, R.id.dashboard_batteryIcon);
    }

    @Test
    public void ezAdvertisementShowsTemperatureSleepNoticeAndBattery() {
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:01:01", BleSensors.EZ_SERVICE);
        ez.temperature = -3.25f;
        ez.battery = 35;
        // The title is the mac, because getDisplayName falls back to it when no name is set; -3.25
        // is shown to one decimal as "-3.3", and battery 35 picks the quarter icon.
        assertEquals(Arrays.asList("C4:4F:33:00:01:01", "Device goes to sleep in 15 minutes", "-3.3", "℃", "Start Recording"), run(ez));
        assertEquals("ic_battery_quarter", battery());
    }

    @Test
    public void dualEzAdvertisementsFillBothProbesOfTheDualCard() {
        BleSensors.DualEz dual = new BleSensors.DualEz("C4:4F:33:00:01:02");
        // The default values fill both probes, with the full battery icon and a 30 minute sleep
        // notice.
        assertEquals(Arrays.asList("C4:4F:33:00:01:02", "Device goes to sleep in 30 minutes", "21.5", "℃", "60.0", "℃", "Start Recording"), run(dual));
        assertEquals("ic_battery_full", battery());
    }

    @Test
    public void tiltBeaconAdvertisementShowsRollAndPitch() {
        BleSensors.TiltBeacon tilt = new BleSensors.TiltBeacon("C4:4F:33:00:01:03");
        tilt.roll = 30f;
        tilt.pitch = -45f;
        // Roll and pitch are shown as set, each with a degree sign and no conversion.
        assertEquals(Arrays.asList("C4:4F:33:00:01:03", "30.0", "°", "-45.0", "°", "Start Recording"), run(tilt));
    }

    @Test
    public void receptorNotificationsShowTemperatureWithHumidityOnlyForProduct204() {
        BleSensors.Receptor rh = new BleSensors.Receptor("C4:4F:33:00:01:04", 204);
        BleSensors.Receptor receptor = new BleSensors.Receptor("C4:4F:33:00:01:05", 240);
        rh.battery = 55;
        receptor.temperature = 4.5f;
        // Both sensors run; the first one found stays on screen until another is chosen.
        run(rh, receptor);
        // Product 204 adds a humidity value in "%", and battery 55 gives the half icon.
        assertEquals(Arrays.asList("ICBlue RH", "21.5", "℃", "45.0", "%", "Start Recording"), AppHost.texts(activity));
        assertEquals("ic_battery_half", battery());
        // Product 240 shows temperature alone; choosing it also switches the battery icon.
        assertEquals(Arrays.asList("Receptor", "4.5", "℃", "Start Recording"), choose(receptor));
        assertEquals("ic_battery_full", battery());
        // The choice is kept when the dashboard is left and opened again.
        show(R.id.bottomNavigation_alarms);
        show(R.id.bottomNavigation_dashboard);
        assertEquals(Arrays.asList("Receptor", "4.5", "℃", "Start Recording"), AppHost.texts(activity));
        assertEquals(Arrays.asList("ICBlue RH", "Receptor"), AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner));
        // The firmware the sensor reports replaces the "1.0.0" default.
        assertEquals("2.1.0", activity.getDeviceInList(receptor.device.getAddress(), ConnectionType.BLUETOOTH).getFirmware());
    }

    @Test
    public void sentinelTiltNotificationsShowRollPitchAndBattery() {
        BleSensors.SentinelTilt tilt = new BleSensors.SentinelTilt("C4:4F:33:00:01:06");
        tilt.battery = 15;
        run(tilt);
        assertEquals(Arrays.asList("Sentinel Tilt", "-20.0", "°", "15.0", "°", "Start Recording"), AppHost.texts(activity));
        assertEquals(Collections.singletonList("Sentinel Tilt"), AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner));
        // Battery 15 gives the empty icon.
        assertEquals("ic_battery_empty", battery());
    }

    @Test
    public void serviceUuidDecidesTheEzProductAndAnUnknownOneAddsNothing() {
        BleSensors.Ez xt = new BleSensors.Ez("C4:4F:33:00:02:01", BleSensors.INSPECTOR_XT_SERVICE);
        BleSensors.Ez inspector = new BleSensors.Ez("C4:4F:33:00:02:02", BleSensors.INSPECTOR_EZ_SERVICE);
        BleSensors.Ez other = new BleSensors.Ez("C4:4F:33:00:02:03", UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        run(xt, inspector, other);
        // The GO service maps to INSPECTOR_XT, named "Inspector XT".
        assertEquals("Inspector XT", ((EZModel) activity.getDeviceInList(xt.device.getAddress(), ConnectionType.BLUETOOTH)).getProductName());
        assertEquals(244, activity.getDeviceInList(inspector.device.getAddress(), ConnectionType.BLUETOOTH).getProductId());
        // An unknown service UUID gives UNKNOWN, and such a sensor is never listed.
        assertNull(activity.getDeviceInList(other.device.getAddress(), ConnectionType.BLUETOOTH));
    }

    @Test
    public void silentSensorsAreSweptUntilTheNoSensorNoticeReturns() {
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:03:01", BleSensors.EZ_SERVICE);
        BleSensors.Receptor receptor = new BleSensors.Receptor("C4:4F:33:00:03:02", 240);
        run(ez, receptor);
        ez.stop();
        AppHost.idle(8000);
        // 8 s of silence is below the default 10 s disconnectionTime, so both sensors stay.
        assertEquals(2, activity.deviceList.size());
        AppHost.idle(4000);
        // At 12 s of silence the EZ is swept and the receptor is what the dashboard shows.
        assertEquals(Arrays.asList("Receptor", "21.5", "℃", "Start Recording"), AppHost.texts(activity));
        receptor.stop();
        AppHost.idle(13000);
        // With no sensor left the notice returns and the spinner is empty.
        assertEquals(Collections.singletonList("No sensor found!"), AppHost.texts(activity));
        assertTrue(AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner).isEmpty());
    }

    @Test
    public void aDestroyedActivitySweepsNoMoreAndDataOfAnUnlistedSensorIsIgnored() {
        // Built directly rather than through AppHost.launch, so location permissions are granted
        // here first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:03:03", BleSensors.EZ_SERVICE);
        ez.start();
        AppHost.idle(3000);
        DashboardFragment dashboard = (DashboardFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.navHostFragment)
                .getChildFragmentManager().getFragments().get(0);
        // Data for a mac not in deviceList changes nothing on screen.
        dashboard.onICelsiusBluetoothData("C4:4F:33:00:03:04");
        assertEquals(Arrays.asList("C4:4F:33:00:03:03", "Device goes to sleep in 15 minutes", "21.5", "℃", "Start Recording"), AppHost.texts(main.get()));
        ez.stop();
        main.pause().stop().destroy();
        AppHost.idle(15000);
        // 15 s of silence exceeds the 10 s limit, yet the sensor stays listed, so no sweep ran
        // after destroy.
        assertEquals(1, main.get().deviceList.size());
    }

    @Test
    public void aScanThatCannotStartWithoutAnAdapterIsRefusedAndStartsOnceThereIsOne() {
        ScanListener listener = (device, rssi, result) -> { };
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Refused while the adapter reports no Bluetooth support.
        assertFalse(BeaconScanner.startScanBle(listener));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertTrue(BeaconScanner.startScanBle(listener));
        // Stopped so the listener does not outlive the test.
        BeaconScanner.stopScanBle(listener);
    }

    @Test
    public void twoAdvertisementsBeforeTheFirstRefreshRunOneGraphLoop() {
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:04:01", BleSensors.EZ_SERVICE);
        activity = AppHost.launch();
        ez.start();
        ez.start();
        AppHost.idle(500);
        ICelsiusModel model = activity.getDeviceInList(ez.device.getAddress(), ConnectionType.BLUETOOTH);
        int count = model.getGraphData().getEntryCount();
        AppHost.idle(1000);
        // One loop adds 10 entries per second here; a second loop started by the repeated
        // advertisement would add 20.
        assertEquals(count + 10, model.getGraphData().getEntryCount());
    }

    @Test
    public void aFailedBatteryReadKeepsTheLevel() {
        BleSensors.Receptor receptor = new BleSensors.Receptor("C4:4F:33:00:04:02", 240);
        BleSensors.SentinelTilt tilt = new BleSensors.SentinelTilt("C4:4F:33:00:04:03");
        run(receptor, tilt);
        for (BleSensors.GattSensor sensor : Arrays.asList(receptor, tilt)) {
            BluetoothGatt gatt = shadowOf(sensor.device).getBluetoothGatts().get(0);
            shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, new BluetoothGattCharacteristic(
                    UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), 0, 0), BluetoothGatt.GATT_FAILURE);
            // 90 is the level read before, kept despite the failed read.
            assertEquals(90, activity.getDeviceInList(sensor.device.getAddress(), ConnectionType.BLUETOOTH).getBatteryLevel());
        }
    }

    @Test
    public void graphLoopsStopOnceTheirSensorsAreGone() {
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:04:04", BleSensors.EZ_SERVICE);
        BleSensors.Receptor receptor = new BleSensors.Receptor("C4:4F:33:00:04:05", 240);
        BleSensors.SentinelTilt tilt = new BleSensors.SentinelTilt("C4:4F:33:00:04:06");
        BleSensors.TiltBeacon beacon = new BleSensors.TiltBeacon("C4:4F:33:00:04:07");
        run(ez, receptor, tilt, beacon);
        List<ICelsiusModel> models = new ArrayList<>(activity.deviceList);
        assertEquals(4, models.size());
        ez.stop();
        receptor.stop();
        tilt.stop();
        beacon.stop();
        AppHost.idle(53000); // a beacon is kept for 50 s of silence, the others for 10 s
        assertTrue(activity.deviceList.isEmpty());
        for (ICelsiusModel model : models) {
            int count = model.getGraphData().getEntryCount();
            AppHost.idle(1000);
            // Once its sensor is gone, a model's entry count stays fixed over a second, so its
            // graph loop has stopped.
            assertEquals(count, model.getGraphData().getEntryCount());
        }
    }
}
