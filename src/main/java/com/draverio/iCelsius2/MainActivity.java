/*
 * Hosts the app's one screen: bottom navigation, the live list of sensors found over Bluetooth LE,
 * local WiFi and a remote server, and the alarm dialog. The scan callback and WiFi data run on the
 * main thread, while remote data runs on the caller's thread; all three lock deviceList, turn a
 * new MAC into a model and update a known one. A sweep repeating every 2 s drops disconnected
 * sensors. Whenever no MAC is being observed, the first list entry becomes the observed one in the
 * shared ObserverManager, which fragments subscribe to. Scanning starts only once location
 * permission is granted and a location provider is on.
 */
package com.draverio.iCelsius2;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.draverio.iCelsius2.dataModel.DualEZModel;
import com.draverio.iCelsius2.dataModel.EZModel;
import com.draverio.iCelsius2.dataModel.ICelsiusBluetoothModel;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.dataModel.ICelsiusRemoteModel;
import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.dataModel.ReceptorModel;
import com.draverio.iCelsius2.dataModel.SentinelTiltModel;
import com.draverio.iCelsius2.dataModel.StoreAndForwardModel;
import com.draverio.iCelsius2.dataModel.TiltModel;
import com.draverio.iCelsius2.database.DatabaseHandler;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.interfaces.AlarmObserver;
import com.draverio.iCelsius2.interfaces.MyObserver;
import com.draverio.iCelsius2.interfaces.ScanListener;
import com.draverio.iCelsius2.utils.DraverioDeviceTypes;
import com.draverio.iCelsius2.utils.BeaconScanner;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.Logger;
import com.draverio.iCelsius2.utils.ObserverManager;
import com.draverio.iCelsius2.utils.RemoteServer;
import com.draverio.iCelsius2.utils.StoreAndForwardReport;
import com.draverio.iCelsius2.utils.WiFiConnector;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AlarmObserver {
    /**
     * Set to this in onCreate so that lambdas and anonymous classes can use it as a Context for
     * toasts, dialogs and GATT connections.
     */
    private MainActivity activity;
    private ScanCallback scanCallback;
    /**
     * Shared with every model built here, so model updates and alarms reach the same observers
     * that fragments register through addBeaconObserver.
     */
    private final ObserverManager observerManager = new ObserverManager();
    /**
     * Kept in step with the observed MAC by updateObserverMac, the data handlers and the sweep,
     * for callers of getConnectionType.
     */
    private ConnectionType connectionType = ConnectionType.NONE;
    /**
     * Updates, the scan callback and the sweep all lock on this list itself. A MAC may appear once
     * per connection type, because lookups match on both fields.
     */
    public final LinkedList<ICelsiusModel> deviceList = new LinkedList<>();
    private WiFiConnector wiFiConnector;
    private Handler handler;
    private RemoteServer remoteServer;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Registered in a field initializer, which runs while the activity is constructed; the
     * activity result API requires registration before the activity reaches STARTED. Scanning
     * starts only if both coarse and fine location are granted.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    // An interrupted request returns an empty map, which counts as not granted.
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION)) && Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        scan();
                    } else {
                        Toast.makeText(activity, "The bluetooth sensors will not be visible in the app without location permission.", Toast.LENGTH_LONG).show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Helper.db is a static handle, so the database opened here is the one other classes reach
        // through Helper.
        Helper.db = new DatabaseHandler(this);
        remoteServer = new RemoteServer(activity);
        scanCallback = new ScanCallback();
        // Bluetooth comes first: if the device has no Bluetooth manager or adapter, or enabling
        // throws, the activity finishes.
        enableBluetooth();
        // Either starts the scan at once or, after the permission prompt, from
        // requestPermissionLauncher's callback.
        requestLocationPermission();
        handler = new Handler(getMainLooper());
        // The first sweep runs after 1 s. The sweep then reposts itself every 2 s on the main
        // looper until onDestroy.
        handler.postDelayed(removeDisconnectedDevices, 1000);
        // logFirebaseEvent needs this instance, so events can only be logged after onCreate.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code belongs to remoteServer; the token is fetched only when the screen it
        // launched returns RESULT_OK.
        if (requestCode == remoteServer.requestCode && resultCode == RESULT_OK)
            remoteServer.getAuthToken();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        // Paired with addAlarmObserver in onStart, so alarm dialogs and ringtones only come up
        // while the activity is visible.
        observerManager.removeAlarmObserver(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        NavController navController = Navigation.findNavController(this, R.id.navHostFragment);
        // Navigation is wired again on every start; the bottom menu items map to destinations with
        // the same ids.
        NavigationUI.setupWithNavController(bottomNavigationView, navController);
        // Building from the menu makes each bottom tab a top-level destination, so the action bar
        // shows no up arrow on those screens.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(bottomNavigationView.getMenu()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        observerManager.addAlarmObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connector is made on the first resume and runs until onDestroy.
        // setModeForWiFiConnector and sendCommandToSensor rely on it, so they need the first
        // onResume to have run.
        if (wiFiConnector == null) wiFiConnector = new WiFiConnector(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(removeDisconnectedDevices);
        // The null check covers a destroy that comes before the first onResume.
        if (wiFiConnector != null) wiFiConnector.stop();
        super.onDestroy();
    }

    private void enableBluetooth() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                if (bluetoothManager.getAdapter() != null) {
                    // Asks the adapter to turn Bluetooth on; no result is checked here.
                    bluetoothManager.getAdapter().enable();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Needs at least one of GPS or network location to be on; otherwise it shows the settings
     * dialog, and locationRequestLauncher calls scan again when the user comes back.
     */
    public void scan() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled && !network_enabled) {
                showLocationEnableDialog();
                return;
            }
        }
        // When the scan fails to start, the callback is stopped and scan is retried after 2 s.
        // This repeats every 2 s until startScanBle returns true.
        if (!BeaconScanner.startScanBle(scanCallback)) {
            new Handler().postDelayed(() -> {
                BeaconScanner.stopScanBle(scanCallback);
                scan();
            }, 2000);
        }

    }

    /**
     * Hides the Activity.setTitle(CharSequence) overload for String callers, showing the whole
     * title in bold in the actionBarTitle colour. It does nothing when there is no support action
     * bar.
     */
    public void setTitle(String title) {
        if (getSupportActionBar() != null) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(title);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.actionBarTitle)), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            getSupportActionBar().setTitle(spannableString);
        }
    }

    @Override
    public void onAlarmTriggered(String alarmMessage, String macAddress, ConnectionType connectionType) {
        try {
            // Plays the system default ringtone on a loop until the dialog is dismissed.
            // Exceptions from making or starting the player or the dialog are caught and printed.
            MediaPlayer player = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
            player.setLooping(true);
            player.start();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogeTheme);
            builder.setTitle("Alarm");
            builder.setMessage(alarmMessage);
            // OK and cancel (back or tapping outside) do the same thing: stop and free the player,
            // clear the alarm flag, and tell the matching model that its alarm was stopped.
            builder.setPositiveButton("OK", (dialog, which) -> {
                if (player.isPlaying()) {
                    player.stop();
                    player.release();
                    observerManager.setAlarmTriggered(false);
                    // The sweep may have removed the sensor while the dialog was open.
                    ICelsiusModel iCelsiusModel = getDeviceInList(macAddress, connectionType);
                    if (iCelsiusModel != null) iCelsiusModel.AlarmStopped();
                }
            });
            builder.setOnCancelListener(dialog -> {
                if (player.isPlaying()) {
                    player.stop();
                    player.release();
                    observerManager.setAlarmTriggered(false);
                    // The sweep may have removed the sensor while the dialog was open.
                    ICelsiusModel iCelsiusModel = getDeviceInList(macAddress, connectionType);
                    if (iCelsiusModel != null) iCelsiusModel.AlarmStopped();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with a WiFi sensor message; the work is posted to the main thread, where the BLE scan
     * callback also changes the list.
     */
    public void updateICelsiusWiFiData(String dataStr) {
        runOnUiThread(() -> {
            synchronized (deviceList) {
                // A throwaway model, built only to read the MAC from the message.
                ICelsiusModel temp = new ICelsiusModel(dataStr, observerManager);
                if (!isDeviceInList(temp.getMacAddress(), ConnectionType.WIFI)) {
                    ICelsiusWirelessModel iCelsiusWirelessModel = new ICelsiusWirelessModel(dataStr, observerManager);
                    deviceList.add(iCelsiusWirelessModel);
                } else {
                    ICelsiusWirelessModel iCelsiusWirelessModel = (ICelsiusWirelessModel) getDeviceInList(temp.getMacAddress(), ConnectionType.WIFI);
                    if (iCelsiusWirelessModel != null) {
                        // Known sensors get the message split into fields on "&" instead of a new
                        // model.
                        iCelsiusWirelessModel.updateData(dataStr.split("&"));
                    }
                }
                // With nothing observed yet, the first list entry is picked, not the sensor just
                // handled, and WIFI is recorded as the connection type.
                if (observerManager.getObservingMacAddress().equals("") && deviceList.size() > 0) {
                    connectionType = ConnectionType.WIFI;
                    observerManager.setObservingMacAddress(deviceList.get(0).getMacAddress(), ConnectionType.WIFI);
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not posted to the main thread; the lock on deviceList guards it
     * against the other updaters. A missing or empty "mac" makes the object be ignored.
     */
    public void updateICelsiusRemoteData(JSONObject object) {
        try {
            String mac = object.optString("mac", "");
            if (!mac.equals("")) {
                synchronized (deviceList) {
                    ICelsiusModel temp = new ICelsiusModel(object, observerManager);
                    // A sensor already listed over local WiFi takes precedence, so remote data for
                    // the same MAC is dropped.
                    if (isDeviceInList(temp.getMacAddress(), ConnectionType.WIFI)) return;
                    if (!isDeviceInList(temp.getMacAddress(), ConnectionType.REMOTE)) {
                        ICelsiusRemoteModel iCelsiusRemoteModel = new ICelsiusRemoteModel(object, observerManager);
                        deviceList.add(iCelsiusRemoteModel);
                    } else {
                        ICelsiusRemoteModel iCelsiusRemoteModel = (ICelsiusRemoteModel) getDeviceInList(temp.getMacAddress(), ConnectionType.REMOTE);
                        if (iCelsiusRemoteModel != null) {
                            iCelsiusRemoteModel.updateData(object);
                        }
                    }
                    if (observerManager.getObservingMacAddress().equals("") && deviceList.size() > 0) {
                        connectionType = ConnectionType.REMOTE;
                        observerManager.setObservingMacAddress(deviceList.get(0).getMacAddress(), ConnectionType.REMOTE);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches on MAC alone, whatever the connection type. The scan callback uses it, so a MAC
     * already listed over WiFi or remote is never added again from Bluetooth.
     */
    private boolean isDeviceInList(String mac) {
        for (ICelsiusModel deviceInList : deviceList) {
            if (deviceInList.getMacAddress().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeviceInList(String mac, ConnectionType connectionType) {
        for (ICelsiusModel deviceInList : deviceList) {
            if (deviceInList.getMacAddress().equals(mac) && deviceInList.getConnectionType() == connectionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search returning the first entry that matches both MAC and type, or null. After the
     * scan callback's any-type check, a MAC held under another type comes back null here, so
     * callers test for null.
     */
    public ICelsiusModel getDeviceInList(String mac, ConnectionType connectionType) {
        for (ICelsiusModel deviceInList : deviceList) {
            if (deviceInList.getMacAddress().equals(mac) && deviceInList.getConnectionType() == connectionType) {
                return deviceInList;
            }
        }
        return null;
    }


    public String getCurrentMacAddress() {
        return observerManager.getObservingMacAddress();
    }

    public void addBeaconObserver(MyObserver observer) {
        if (observerManager != null) {
            observerManager.addObserver(observer);
        } else {
            Log.e("observer", "observer is null");
        }
    }

    public void removeBeaconObserver(MyObserver observer) {
        if (observerManager != null) {
            observerManager.removeObserver(observer);
        }
    }

    /**
     * Updates the local connection type and the observed MAC together, so getConnectionType agrees
     * with what observers follow.
     */
    public void updateObserverMac(String macAddress, ConnectionType connectionType) {
        this.connectionType = connectionType;
        observerManager.setObservingMacAddress(macAddress, connectionType);
    }

    /**
     * Tells each sensor model to convert its graph values after a unit change. The type checks run
     * in the order written, the first match handles the entry, and entries matching none are
     * skipped.
     */
    public void convertGraphValuesForSensors() {
        for (ICelsiusModel iCelsiusModel : deviceList) {
            if (iCelsiusModel instanceof ICelsiusWirelessModel) {
                ((ICelsiusWirelessModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof ReceptorModel) {
                ((ReceptorModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof SentinelTiltModel) {
                ((SentinelTiltModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof TiltModel) {
                ((TiltModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof ICelsiusRemoteModel) {
                ((ICelsiusRemoteModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof ICelsiusBluetoothModel) {
                ((ICelsiusBluetoothModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof EZModel) {
                ((EZModel) iCelsiusModel).unitChanged();
            } else if (iCelsiusModel instanceof DualEZModel) {
                ((DualEZModel) iCelsiusModel).unitChanged();
            }
        }
    }

    public void showHistoryDetailFragment(int recordId) {
        Bundle args = new Bundle();
        // The detail screen reads the record id under the key "recordingId".
        args.putInt("recordingId", recordId);
        // Each navigate call uses an action defined from a bottom-navigation destination. The
        // Navigation library throws if the current destination has no such action.
        Navigation.findNavController(this, R.id.navHostFragment).navigate(R.id.action_bottomNavigation_history_to_historyDetailFragment, args);
    }

    /**
     * After a recording is deleted its detail screen is left, back to the history list.
     */
    public void performDeleteAction() {
        Navigation.findNavController(this, R.id.navHostFragment).popBackStack();
    }

    public void showConfigureFragment() {
        Navigation.findNavController(this, R.id.navHostFragment).navigate(R.id.action_bottomNavigation_dashboard_to_configureFragment1);
    }

    public void showGraphFragment(LineChart chart) {
        FragmentNavigator.Extras.Builder builder = new FragmentNavigator.Extras.Builder();
        // The chart is a shared element under its transition name, so the graph screen can animate
        // from it; no arguments are passed.
        builder.addSharedElement(chart, chart.getTransitionName());
        FragmentNavigator.Extras extras = builder.build();
        Navigation.findNavController(this, R.id.navHostFragment).navigate(R.id.action_bottomNavigation_dashboard_to_graphFragment, null, null, extras);
    }

    public void showSensorInfoFragment() {
        Navigation.findNavController(this, R.id.navHostFragment).navigate(R.id.action_bottomNavigation_dashboard_to_sensorInfoFragment);
    }

    public void setModeForWiFiConnector(WiFiConnector.CurrentMode mode) {
        wiFiConnector.setCurrentMode(mode);
    }

    public void sendCommandToSensor(String commandMsg) {
        wiFiConnector.sendCommandToSensor(commandMsg);
    }

    public void scanDataReceived(String dataMsg) {
        // Access point results are forwarded only while the observed MAC is listed as a WiFi
        // wireless sensor; otherwise the message is dropped. instanceof is false for a null
        // lookup.
        ICelsiusModel iCelsiusModel = getDeviceInList(getCurrentMacAddress(), ConnectionType.WIFI);
        if (!(iCelsiusModel instanceof ICelsiusWirelessModel)) return;
        observerManager.notifyAccessPointReceived(dataMsg);
    }

    public void commandSentToSensor() {
        observerManager.notifyCommandSent();
    }

    public void scanForAccessPointComplete() {
        observerManager.notifyScanApComplete();
    }

    public void startRemoteServer(String googleAccount) {
        // Only hands the account to the remote server; onActivityResult handles the token once the
        // server's own request returns.
        remoteServer.setGoogleAccount(googleAccount);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Turns BLE advertisements into models, posting each one to the main thread and locking the
     * list as the WiFi path does.
     */
    private class ScanCallback implements ScanListener {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, ScanResult result) {
            runOnUiThread(() -> {
                synchronized (deviceList) {
                    // Built only to classify the advertisement and read its MAC.
                    final ICelsiusModel temp = new ICelsiusModel(result, observerManager);
                    switch (temp.getDeviceType()) {
                        case ICELSIUS_BLUETOOTH:
                            // Bluetooth iCelsius devices are not added from the scan
                            break;
                        // Receptor and Sentinel tilt sensors are added once and get a GATT
                        // connection; later advertisements for them are ignored here.
                        case RECEPTOR:
                            if (!isDeviceInList(temp.getMacAddress())) {
                                ReceptorModel receptorModel = new ReceptorModel(result, observerManager);
                                deviceList.add(receptorModel);
                                receptorModel.connectGatt(activity);
                            }
                            break;
                        case SENTINEL_TILT:
                            if (!isDeviceInList(temp.getMacAddress())) {
                                SentinelTiltModel tiltModel = new SentinelTiltModel(result, observerManager);
                                deviceList.add(tiltModel);
                                tiltModel.connectGatt(activity);
                            }
                            break;
                        // Beacon-only types are refreshed from each advertisement once listed,
                        // looked up under BLUETOOTH.
                        case SENTINEL_TILT_BEACON:
                            if (!isDeviceInList(temp.getMacAddress())) {
                                TiltModel tiltModel = new TiltModel(result, observerManager);
                                deviceList.add(tiltModel);
                            } else {
                                TiltModel tiltModel = (TiltModel) getDeviceInList(temp.getMacAddress(), ConnectionType.BLUETOOTH);
                                if (tiltModel != null) tiltModel.updateData(result);
                            }
                            break;
                        case GRILLVILLE_DUAL_EZ:
                            if (!isDeviceInList(temp.getMacAddress())) {
                                DualEZModel dualEZModel = new DualEZModel(result, observerManager);
                                deviceList.add(dualEZModel);
                            } else {
                                DualEZModel dualEZModel = (DualEZModel) getDeviceInList(temp.getMacAddress(), ConnectionType.BLUETOOTH);
                                if (dualEZModel != null) dualEZModel.updateData(result);
                            }
                            break;
                        default:
                            // Any other recognised type is treated as an EZ model; UNKNOWN
                            // advertisements are dropped.
                            if (temp.getDeviceType() != DraverioDeviceTypes.UNKNOWN) {
                                if (!isDeviceInList(temp.getMacAddress())) {
                                    EZModel ezModel = new EZModel(result, observerManager);
                                    deviceList.add(ezModel);
                                } else {
                                    EZModel ezModel = (EZModel) getDeviceInList(temp.getMacAddress(), ConnectionType.BLUETOOTH);
                                    if (ezModel != null) ezModel.updateData(result);
                                }
                            }
                            break;
                    }
                    // With nothing observed, the first list entry is picked and observed as
                    // BLUETOOTH, while the local connection type is set to NONE.
                    if (observerManager.getObservingMacAddress().equals("") && deviceList.size() > 0) {
                        connectionType = ConnectionType.NONE;
                        observerManager.setObservingMacAddress(deviceList.get(0).getMacAddress(), ConnectionType.BLUETOOTH);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main looper through handler and is first posted from onCreate.
     */
    private final Runnable removeDisconnectedDevices = new Runnable() {
        @Override
        public void run() {
            synchronized (deviceList) {
                if (deviceList.size() > 0) {
                    Iterator<ICelsiusModel> iterator = deviceList.iterator();
                    while (iterator.hasNext()) {
                        ICelsiusModel iCelsiusModel = iterator.next();
                        if (iCelsiusModel.isDisconnected()) {
                            // The MAC is cleared in the observer manager before the entry goes, so
                            // a removed sensor is no longer followed. The iterator's remove avoids
                            // a ConcurrentModificationException.
                            observerManager.removeObservingMacAddress(iCelsiusModel.getMacAddress());
                            iterator.remove();
                        }
                    }
                }
                if (deviceList.size() > 0) {
                    if (observerManager.getObservingMacAddress().equals("")) {
                        // Once the observed sensor has been removed, observation moves to the
                        // first remaining entry and takes its connection type.
                        connectionType = deviceList.get(0).getConnectionType();
                        observerManager.setObservingMacAddress(deviceList.get(0).getMacAddress(), deviceList.get(0).getConnectionType());
                    }
                } else {
                    // Fires on every sweep while the list is empty, so every 2 s.
                    observerManager.notifyNoDevice();
                }
                // Reposted from inside the lock, so the sweep keeps running every 2 s until
                // onDestroy removes it.
                handler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Only coarse location is checked here; with it already granted the scan starts at once.
     * Otherwise a rationale dialog or the prompt comes first, and the launcher needs both
     * permissions.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Explain why the permission is needed before asking for it
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogeTheme);
                builder.setTitle("Location Permission");
                builder.setMessage("For scanning the bluetooth devices nearby, the app requires the location permission. Please allow the app to access the location");
                builder.setPositiveButton("OK", (dialog, which) -> requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}));
                builder.show();
            } else {
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            }
        } else {
            scan();
        }
    }

    /**
     * OK opens the system location settings through locationRequestLauncher; Cancel only shows a
     * toast, and scanning stays off until scan runs again.
     */
    private void showLocationEnableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogeTheme);
        builder.setTitle("Enable Location");
        builder.setMessage("The bluetooth scanning requires the location service enabled. Press ok to navigate to the settings");
        builder.setPositiveButton("OK", (dialog, which) ->
                locationRequestLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        builder.setNegativeButton("Cancel", (dialog, which) ->
                Toast.makeText(activity, "location is disabled, The application requires the location enabled to continue", Toast.LENGTH_SHORT).show());
        builder.show();
    }

    /**
     * The result code is not read: on return from settings both location providers are checked
     * again, and the scan starts if either is on.
     */
    private final ActivityResultLauncher<Intent> locationRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (gps_enabled || network_enabled) {
                    scan();
                } else {
                    Toast.makeText(activity, "location is disabled, The application requires the location enabled to continue", Toast.LENGTH_SHORT).show();
                }
            }
        }
    });

    public void saveStoreAndForwardValues(StoreAndForwardModel forwardModel, String strRecord) {
        // The report runs on the shared thread pool executor rather than AsyncTask's default
        // serial one; the log line is written right away on the calling thread.
        new StoreAndForwardReport(forwardModel, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Logger.addRecordToLog(strRecord);
    }

    public void logFirebaseEvent(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // Logged as a SELECT_CONTENT event with the given id and name.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
