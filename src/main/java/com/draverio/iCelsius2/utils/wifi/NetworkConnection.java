/*
 * Finds Wi-Fi sensors on the local network, reads their readings and sends them commands over UDP,
 * and in remote mode fetches the same data from a web service over HTTPS. The constructor creates
 * a multicast lock, a main-thread handler and a one-second poller that starts the broadcast
 * listener whenever currentMode is DIRECT or LOCAL and no listener is running. The listener
 * receives key=value broadcasts on port 54521, parses them into shared fields, registers the
 * device in Constants.ALLDEVICES and the database, and can pull stored records over port 50002.
 * Command methods change currentMode, which ends the listener loop, and start a one-shot thread
 * that learns the sensor's address from one broadcast and sends to port 50001. Remote polling
 * chains GetCookieTask and AuthenticatedRequestTask every five seconds through the shared
 * httpClient.
 */
package com.draverio.iCelsius2.utils.wifi;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.datamodel.StoreForwardModel;
import com.draverio.iCelsius2.datamodel.StoreForwardValues;
import com.draverio.iCelsius2.interfaces.DataInterface;
import com.draverio.iCelsius2.interfaces.OnWifiScanResultListener;
import com.draverio.iCelsius2.interfaces.WifiScannerInterface;
import com.draverio.iCelsius2.utils.Constants;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.SingleClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the data source and the access-point scanner for the UI; all sensor state is kept
 * in instance fields that the listener thread, the command threads, the AsyncTasks and the
 * main-thread handler read and write in turn.
 */
public class NetworkConnection implements DataInterface, WifiScannerInterface {
    /**
     * Selects which work is active. DIRECT and LOCAL keep the broadcast listener alive, SCANAP,
     * CONNECTAP and DATALOGGER are set while a one-shot command thread runs, and REMOTE keeps the
     * five-second web polling chain from onGetAuthToken going.
     */
    public enum ReadMode{
        NONE,DIRECT,SCANAP,CONNECTAP,LOCAL,REMOTE,DATALOGGER
    }
    /**
     * Cast to MainActivity in dialogs, progress calls, store-and-forward saving and data-logger
     * mode, so those paths need an activity of that type here.
     */
    private Context context;
    /**
     * Replaced by GetCookieTask on each remote round and then used by AuthenticatedRequestTask, so
     * the authenticated request must run after the login request on the same client.
     */
    private DefaultHttpClient httpClient;

    // Keys of the message bundle passed to the handler
    private final String STATUS = "STATUS", SUCCESS = "SUCCESS", SSID = "SSID", ISWPA = "ISWPA", PASSWORD = "PASSWORD", SOTIMEOUT = "SOTIMEOUT";
    /**
     * Static, so every new instance replaces it and all pending work of older instances is posted
     * to the newest handler. It is created with the no-argument constructor, which binds it to the
     * Looper of the thread running the constructor.
     */
    private static Handler handler;

    /**
     * Set to non-reference-counted in the constructor, so one release drops the lock however many
     * times acquire was called; it is held while sockets wait for broadcasts.
     */
    private WifiManager.MulticastLock lock;
    private WifiManager wifiManager;

    /**
     * Holds listeners weakly; entries whose listener was collected stay in the list and are
     * skipped during notification because get returns null.
     */
    private ArrayList<WeakReference<OnWifiScanResultListener>> wifiScanResultListener = new ArrayList<>();
    /**
     * isDone turns false as soon as the listener receives a packet and back to true when the
     * listener loop fails; isDone() reports it.
     */
    private boolean isDone = true, authRequested = false;
    /**
     * Token from onGetAuthToken, appended to the login URL by GetCookieTask.
     */
    private String auth_string = "";
    /**
     * Starts true so the first remote round posts the sensor to the account;
     * AuthenticatedRequestTask clears it after a non-null add response, and later rounds fetch
     * sensor data instead.
     */
    private boolean addSensor = true;
    /**
     * Cleared for every received broadcast; a device is only registered when the broadcast carries
     * a Mac field.
     */
    private String macAddress = "";
    /**
     * Key for removing the device from Constants.ALLDEVICES and for matching the entry in the
     * remote JSON; stays -1 until setSerialNumber or a SensorID field sets it.
     */
    private long serialNumber = -1;
    private int storeForward = 0, inFlash = 0;
    private long timeStamp = System.currentTimeMillis();
    /**
     * Also the fallback when the remote rssi string cannot be parsed.
     */
    private int rssi = -100;
    private int batteryPercent = 100;
    private int productId = -1;
    private int commMode = -1;
    private String productName = "iCelsius Wireless";
    private String firmWare = "0.0";
    private long sensorKey = -1;
    private int chargingStatus = 0;
    /**
     * Locally these are reset to 0.0 on every broadcast before parsing; the remote parser presets
     * them to fixed negative values before reading the values array.
     */
    private double temp1 = 0.0, temp2 = 0.0, rtdTemp = 0.0, tempSHT = 0.0;
    private boolean isDual = false;
    /**
     * Smoothed battery voltage in volts; 0 means no reading yet, in which case the next reading is
     * taken without smoothing.
     */
    private double humSHT = 0.0, wetness = 0.0, volts = 0.0;

    /**
     * Feature flags derived from the firmware version by updateFirmwareFeatures; they gate
     * charging-based battery levels, charging status in stored records and store-and-forward
     * transfers.
     */
    private boolean isChargingStatusAvailable = false;
    private boolean isSKAvailable = false, isStoreForwardAvailable = false;
    /**
     * Current battery step from 1 (fullest) to 5; setBatteryLevel uses it to shift its thresholds.
     */
    private int batteryLevel = 1;
    /**
     * In milliseconds; sendChangeToLocalCommandToSensor stores the command's read timeout here and
     * the handler then multiplies the received value by 2.5.
     */
    private int soTimeout = 80 *  1000;
    /**
     * Read by the listener loop, the polling runnables and the remote chain on other threads;
     * changing it is how other methods stop or start those loops.
     */
    public ReadMode currentMode = ReadMode.DIRECT;
    /**
     * Guards against a second listener: the poller and startDirectMode do nothing while it is
     * true. The listener loop and GetCookieTask set it, and every exit path of the listener clears
     * it.
     */
    private boolean threadRunning = false;
    /**
     * Mode requested with the change-AP command ("local", "remote" or other); compared
     * case-insensitively to pick the next ReadMode and to decide whether wifiNetworkChanged
     * notifies.
     */
    private String modeString = "local";

    @Override
    public void setDone() {

    }

    /**
     * True from the first received record packet of a transfer until the records are saved; while
     * true a new transfer request is not sent. If a transfer ends with no packet it never becomes
     * true.
     */
    private boolean isStoreForward = false;
    private boolean isEverStoreForward = false;
    /**
     * Rebuilt for each transfer and handed to Constants.SFM once the transfer ends.
     */
    private List<StoreForwardValues> listSFV;

    /**
     * Kept in fields rather than locals so the listener's catch blocks can close the socket that
     * was open when receive failed.
     */
    private DatagramSocket datagramSocket;
    private DatagramPacket datagramPacket;

    /**
     * samplingValue is sent in the ChangeSampling command; samplingPeriod is only inserted into
     * the confirmation text.
     */
    private int samplingValue = 0;
    private String samplingPeriod = "";
    /**
     * One slot for whichever background thread was started last; each starter drops the previous
     * reference before creating a new thread.
     */
    private Thread thread;
    public NetworkConnection(Context context) {
        this.context = context;
        // getSystemService may give null here, which is why every lock use below checks
        // wifiManager and lock first.
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            lock = wifiManager.createMulticastLock("myLock");
            // Without reference counting, the many acquire calls in the loops need only a single
            // release to free the lock.
            lock.setReferenceCounted(false);
        }

        // Handles the result of a successfully sent change-AP command
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The sender writes the literal strings "STATUS", "SSID" and so on, which equal
                // these constants, so both sides must change together.
                String status = bundle.getString(STATUS);
                Log.e("HandleMessage", "Message received to show connect dialog " + status);
                if (status != null && status.equals(SUCCESS)) {
                    final String ssid = bundle.getString(SSID);
                    soTimeout = bundle.getInt(SOTIMEOUT);
                    // The compound assignment multiplies as a double and casts back to int, so a
                    // read timeout of 20001 ms becomes 50002 ms (50002.5 truncated).
                    soTimeout *= 2.5;
                    Log.e("SOTimeOut", "" + soTimeout);
                    boolean isWPA = bundle.getBoolean(ISWPA);
                    // Open networks need no password, so an empty string is used and
                    // connectToSameSSID ignores it.
                    final String password = (isWPA) ? bundle.getString(PASSWORD) : "";

                    // Joins the phone to the network the sensor was just told to use, so the phone
                    // can follow the sensor there.
                    connectToSameSSID(ssid, isWPA, password);

                    // Unlike scan results, the command-sent event goes to every live listener, not
                    // just the first.
                    for (Iterator<WeakReference<OnWifiScanResultListener>> iterator = wifiScanResultListener.iterator(); iterator.hasNext(); ) {
                        WeakReference<OnWifiScanResultListener> weakReference = iterator.next();
                        OnWifiScanResultListener listener = weakReference.get();
                        if (listener != null) {
                            listener.onCommandSent();
                        }
                    }

                    // The sensor is leaving the current network, so its entry is dropped; it comes
                    // back when its broadcasts are heard again or the remote data arrives.
                    Constants.ALLDEVICES.removeWifiDevice(serialNumber);

                    // Any mode text other than "remote" or "local" falls back to DIRECT. Setting
                    // LOCAL or DIRECT here lets the one-second poller restart the listener on the
                    // new network.
                    if(modeString.toLowerCase().equals("remote")){
                        currentMode = ReadMode.REMOTE;

                    }else if(modeString.toLowerCase().equals("local")){
                        currentMode = ReadMode.LOCAL;
                    }else{
                        currentMode = ReadMode.DIRECT;
                    }
                }

            }
        };

        // Runs every second for the life of the handler and reposts itself unconditionally. Both
        // DIRECT and LOCAL start the same listener, and threadRunning keeps a second one from
        // starting while the first is still inside its loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!threadRunning) {
                    if (currentMode == ReadMode.DIRECT) {
                        startDirectMode();
                    } else if (currentMode == ReadMode.LOCAL) {
                        startDirectMode();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

    }

    /**
     * Used before any broadcast has set it, for example to match the remote JSON entry or to
     * remove the device.
     */
    public void setSerialNumber(long serialNumber){
        this.serialNumber = serialNumber;
    }

    /*
    Sends the access point scan command to the sensor
     */
    private Runnable scanAccessPoints = new Runnable() {
        public void run() {
            try {
                // sendUDPMethod does the whole exchange, sending the scan command and handing
                // replies to the listener; true means at least one reply containing SSID arrived.
                if(sendUDPMethod()) {
                    Log.e("Thread", "udp packet sent successsfully");
                }
                Log.e("Thread","Thread exited scanAccesspoints");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Setting SCANAP first makes the listener loop leave at its next condition check, so its
     * socket on port 54521 is closed and the scan thread owns the next broadcasts.
     */
    public void scanAccessPoints() {
        currentMode = ReadMode.SCANAP;
        if (thread != null) {
            Log.e("Thread", thread.getState().name());
            // Only a thread that was started is interrupted; a thread in state NEW has nothing to
            // stop.
            if (!thread.getState().equals(Thread.State.NEW)) {
                thread.interrupt();
            }
            thread = null;
        }
        thread = new Thread(scanAccessPoints);
        thread.start();
    }


    /**
     * Two phases. First it waits up to five seconds for any broadcast on port 54521 to learn the
     * sensor's address, then sends "ScanAp=1&" to port 50001 on that host. Second it makes up to
     * six five-second receives and hands every reply containing SSID to the first live listener.
     * The first failed receive ends the second phase. Every path leaves currentMode as DIRECT,
     * which lets the poller restart the listener.
     */
    private boolean sendUDPMethod(){
        int i=0;
        boolean dataReceived = false;
        try {
            if (wifiManager != null && lock != null) {
                lock.acquire();
            }

            // Creating the socket unbound lets setReuseAddress take effect before bind, so this
            // socket can share port 54521 with another socket bound there.
            DatagramSocket dataSocket = new DatagramSocket(null);
            dataSocket.setReuseAddress(true);
            dataSocket.setBroadcast(true);
            dataSocket.bind(new InetSocketAddress(54521));
            // If no broadcast arrives within five seconds, receive throws SocketTimeoutException
            // and the catch below returns false.
            dataSocket.setSoTimeout(5000);

            byte[] message = new byte[2048];
            DatagramPacket packet = new DatagramPacket(message, message.length);
            dataSocket.receive(packet);
            Log.e("IP Address", packet.getAddress().getHostAddress());

            // The sensor is addressed at whatever host sent the last broadcast, so with several
            // sensors on the network the command goes to the one heard first.
            InetAddress host = InetAddress.getByName(packet.getAddress().getHostAddress());

            String messageStr = "ScanAp=1&";
            // The command is ASCII, so its character count equals its byte count and can serve as
            // the packet length.
            int msg_length = messageStr.length();
            byte[] dataToSend = messageStr.getBytes();
            // The receiving socket is closed before a second socket is bound to port 50001 for
            // sending.
            dataSocket.close();

            dataSocket = new DatagramSocket(null);
            dataSocket.setReuseAddress(true);
            dataSocket.setBroadcast(true);
            dataSocket.bind(new InetSocketAddress(50001));

            // The command goes to port 50001 on the sensor, from a socket bound to the same port
            // number on the phone.
            DatagramPacket p = new DatagramPacket(dataToSend, msg_length, host, 50001);
            dataSocket.send(p);

            dataSocket.disconnect();
            dataSocket.close();

            Log.e("messageStr", messageStr);
            // The lock is released between the two phases and acquired again for each receive in
            // the second phase.
            if (wifiManager != null && lock != null && lock.isHeld()) {
                lock.release();
            }

        } catch (Exception e) {
            // Any failure in the first phase, including the five-second timeout, skips the scan
            // entirely and returns false.
            if (wifiManager != null && lock != null && lock.isHeld()) {
                lock.release();
            }
            e.printStackTrace();
            currentMode = ReadMode.DIRECT;
            return dataReceived;
        }

        // Each attempt waits at most five seconds, so the second phase lasts at most thirty
        // seconds.
        for (i = 0; i < 6; ++i) {
            try {
                if (wifiManager != null && lock != null) {
                    lock.acquire();
                }

                DatagramSocket dataSocket = new DatagramSocket(null);
                dataSocket.setReuseAddress(true);
                dataSocket.setBroadcast(true);
                dataSocket.bind(new InetSocketAddress(54521));
                dataSocket.setSoTimeout(5000);

                byte[] message = new byte[2048];
                DatagramPacket packet = new DatagramPacket(message, message.length);
                dataSocket.receive(packet);

                // Only the bytes actually received are decoded, using the platform default
                // charset.
                String s = new String(message, 0, packet.getLength());

                if (wifiManager != null && lock != null && lock.isHeld()) {
                    lock.release();
                }

                // Ordinary reading broadcasts do not contain SSID; they are ignored but still use
                // up one of the six attempts.
                if (s.contains("SSID")) {
                    dataReceived = true;
                    // The break delivers each scan result to only the first listener that is still
                    // alive.
                    for (Iterator<WeakReference<OnWifiScanResultListener>> iterator = wifiScanResultListener.iterator(); iterator.hasNext(); ) {
                        WeakReference<OnWifiScanResultListener> weakReference = iterator.next();
                        OnWifiScanResultListener listener = weakReference.get();
                        if (listener != null) {
                            listener.onWifiScan(s);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    if (wifiManager != null && lock != null && lock.isHeld()) {
                        lock.release();
                    }

                    e.printStackTrace();
                    // Setting i to 5 makes the loop's ++i reach 6 and end it: a timeout on the
                    // second attempt (i = 1) ends the scan with no further receives.
                    i = 5;
                } catch (Exception e2) {
                    if (wifiManager != null && lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    e2.printStackTrace();
                    currentMode = ReadMode.DIRECT;
                    return dataReceived;
                }
            }
        }
        // Returning to DIRECT lets the one-second poller start the broadcast listener again.
        currentMode = ReadMode.DIRECT;
        return dataReceived;
    }

    // Asks the user whether to connect the phone to the same SSID as the sensor
    private void showAutoConnectDialog(final String ssid, final boolean isWPA, final String password){

        // Builds a dialog that cannot be dismissed by back or outside taps, so one of its two
        // buttons must be pressed; it has to be called on the UI thread.
        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
        alertBox.setTitle("")
                .setMessage("Do you want to connect your phone to the same SSID ( " + ssid + " ) as your sensor");

        alertBox.setCancelable(false);

        // OK joins the phone to the sensor's network and shows the remote progress indicator only
        // when the mode is REMOTE.
        alertBox.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connectToSameSSID(ssid, isWPA, password);
                if(currentMode == ReadMode.REMOTE) {
                    ((MainActivity)context).showProgressForRemoteMode();
                }
            }
        });

        // Cancel shows the remote progress indicator whatever the mode is.
        alertBox.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)context).showProgressForRemoteMode();
            }
        });
        // The progress indicator is hidden as soon as the dialog is shown, so only one of them is
        // visible at a time.
        alertBox.show();
        ((MainActivity)context).hideProgressForRemoteMode();
    }

    /**
     * WifiConfiguration stores SSIDs wrapped in double quotes, so comparisons use the quoted form.
     * A network already configured on the phone is reused with its stored credentials and the
     * password argument is ignored; otherwise it is added as WPA or open. The network is then
     * looked up again to get the networkId the system assigned, and the phone is switched to it.
     */
    private void connectToSameSSID(String ssid, boolean isWPA, String password) {
        // Connect to the ssid
        boolean notConfigured = true;
        for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
            if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                notConfigured = false;
                break;
            }
        }

        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        if (notConfigured) {
            if (isWPA) {
                // Wrapping the key in quotes marks it as a passphrase rather than a raw
                // hexadecimal key.
                wifiConfiguration.preSharedKey = "\"" + password + "\"";
            } else {
                // With no pre-shared key, the network is configured as open by allowing only
                // KeyMgmt.NONE.
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            wifiManager.addNetwork(wifiConfiguration);
            Log.e("ConnectingAccessPoint", "Added ssid");
        }

        // The second lookup is needed because the id returned by addNetwork is not kept; the first
        // matching configuration is used.
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                Log.e("Conneting", "connecting to SSID : " + config.SSID);
                wifiManager.disconnect();
                // Passing true disables every other configured network, so the reconnect
                // associates with this one.
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }

    /**
     * The broadcast listener. While the mode is DIRECT or LOCAL it receives one broadcast at a
     * time on port 54521 with a ninety-second timeout, updates the shared fields and the device
     * list, and answers store-and-forward announcements. Any exception ends the whole loop and
     * clears threadRunning, and the one-second poller starts a fresh listener, so the catch blocks
     * only decide whether the device is removed.
     */
    private Runnable directModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                try {
                    while (currentMode == ReadMode.DIRECT || currentMode == ReadMode.LOCAL) {
                        // Set inside the loop so the poller sees a running listener for as long as
                        // the loop continues.
                        threadRunning = true;
                        if (wifiManager != null && lock != null) {
                            // Acquired again on every pass; without reference counting repeated
                            // acquires do not stack, and the lock is released once when the loop
                            // ends.
                            lock.acquire();

                            datagramSocket = new DatagramSocket(null);
                            datagramSocket.setReuseAddress(true);
                            datagramSocket.setBroadcast(true);
                            datagramSocket.bind(new InetSocketAddress(54521));
                            // After ninety seconds with no broadcast, receive throws
                            // SocketTimeoutException, which counts toward removing the device.
                            datagramSocket.setSoTimeout(90000);

                            byte[] message = new byte[2048];
                            datagramPacket = new DatagramPacket(message, message.length);
                            datagramSocket.receive(datagramPacket);

                            isDone = false;
                            String s = new String(message, 0, datagramPacket.getLength());
                            Log.e("DirectMsg", s);

                            // Closed right after the receive so ports are free for the
                            // store-and-forward sockets; setLength gives the packet its full
                            // buffer capacity back.
                            datagramSocket.close();
                            datagramPacket.setLength(message.length);

                            // Broadcasts containing SSID are scan replies rather than readings, so
                            // they are not parsed and the device is removed instead.
                            if (!s.contains("SSID")) {
                                // The SSID the phone is connected to now is stored with the
                                // device.
                                String ssid = wifiManager.getConnectionInfo().getSSID();

                                // Broadcasts have the form "Key=Value&Key=Value&"; split drops the
                                // trailing empty piece, so "SensorID=123&RSSI=-60&" gives two
                                // fields.
                                String msg[] = s.split("&");
                                // Firmware features must be known before updateSensorData, because
                                // its battery parsing reads isChargingStatusAvailable;
                                // setProductName needs the productId parsed from sensorType.
                                updateFirmwareFeatures(msg);
                                updateSensorData(msg);
                                setProductName();

                                // A broadcast carrying a Mac resets the missed-broadcast count and
                                // refreshes both the device list and the stored sensor record;
                                // storeForward 0 is stored as "OFF", anything else as "ON".
                                if (!macAddress.equals("")) {
                                    deviceToBeDisconnectedCount = 0;
                                    Constants.ALLDEVICES.addOrUpdateWifiDevice(macAddress, serialNumber, storeForward, inFlash, timeStamp, rssi, batteryPercent, productId, productName, commMode, firmWare, sensorKey, chargingStatus, temp1, temp2, tempSHT, rtdTemp, humSHT, wetness, isDual,ssid );
                                    SensorDataModel sdm = new SensorDataModel(serialNumber, productName, 0, 250, firmWare, productId, Constants.ConnectionMode.WIFI, "No Error", rssi, "-", batteryPercent, macAddress, (storeForward == 0) ? "OFF" : "ON", commMode);
                                    Constants.db.updateSensor(serialNumber, sdm);
                                }
                                if (s.contains("inFlash")) {
                                    // Takes the text after the first '=' of every field by
                                    // position; index 3 is read as the number of stored records
                                    // and index 4 as the sensor's current time. A field without
                                    // '=' throws here, which ends the listener and removes the
                                    // device.
                                    String inFlash[] = new String[msg.length];
                                    for (int i = 0; i < msg.length; i++) {
                                        inFlash[i] = msg[i].split("=")[1];
                                    }
                                    Log.e("StoreAndForward", "Check post 0");
                                    // More than one stored record starts a bulk transfer, but only
                                    // on firmware with store-and-forward support; exactly one
                                    // record is acknowledged directly; zero does nothing.
                                    if (Integer.parseInt(inFlash[3]) > 1 && isStoreForwardAvailable) {
                                        Log.e("StoreAndForward", "Check post 1");
                                        if (!isStoreForward) {
                                            Log.e("StoreAndForward", "Check post 2");
                                            // The sender's address is kept so each record packet
                                            // can be acknowledged at the same host.
                                            String senderIP = datagramPacket.getAddress().getHostAddress();

                                            InetAddress address = InetAddress.getByName(datagramPacket.getAddress().getHostAddress());
                                            // Asks the sensor to start sending its stored records;
                                            // the records then arrive on port 50002.
                                            String message1 = "GetStoreAndForward=1&";
                                            byte[] mesg = message1.getBytes();
                                            int msg_length = message1.length();

                                            DatagramSocket serverSocket = new DatagramSocket(null);
                                            serverSocket.setReuseAddress(true);
                                            serverSocket.setBroadcast(true);
                                            serverSocket.bind(new InetSocketAddress(50001));
                                            DatagramPacket packet = new DatagramPacket(mesg, msg_length, address, 50001);
                                            serverSocket.send(packet);
                                            serverSocket.disconnect();
                                            serverSocket.close();

                                            Log.e("StoreAndForward", "Check post 3");
                                            // The same acknowledgement is sent after every record
                                            // packet received.
                                            String message2 = "AckIndex=1&";
                                            byte[] mesg2 = message2.getBytes();
                                            int msg_length2 = message2.length();
                                            // The sensor's current time in seconds, used with each
                                            // record's time to place the record on the phone's
                                            // clock.
                                            long currentTime = Long.parseLong(inFlash[4]);

                                            // j is always 1, so the do-while ends only through an
                                            // exception, normally the one-second receive timeout
                                            // after the last packet.
                                            int j = 1;

                                            int counter = 1;
                                            // Replaces the shared model, so any earlier transfer's
                                            // records still held there are dropped.
                                            Constants.SFM = new StoreForwardModel();
                                            listSFV = new ArrayList<StoreForwardValues>();
                                            Log.e("StoreAndForward", "Check post 4");
                                            try {
                                                do {
                                                    DatagramSocket serverSocket2 = new DatagramSocket(null);
                                                    serverSocket2.setReuseAddress(true);
                                                    serverSocket2.setBroadcast(true);
                                                    serverSocket2.bind(new InetSocketAddress(50002));
                                                    // One second without a packet ends the transfer
                                                    // through the catch below.
                                                    serverSocket2.setSoTimeout(1000);

                                                    byte[] message2Receive = new byte[2048];

                                                    DatagramPacket packet2 = new DatagramPacket(message2Receive, message2Receive.length);
                                                    serverSocket2.receive(packet2);

                                                    Log.e("NetworkConnection", "packet received " + counter);
                                                    Log.e("StoreAndForward", "Check post 5");
                                                    // Marking the transfer as started here means a
                                                    // transfer that received nothing is not saved.
                                                    isStoreForward = true;
                                                    isEverStoreForward = true;

                                                    long sensorId = 0;
                                                    // Bytes 0 to 3 form an unsigned 32-bit little-endian
                                                    // number; masking with 0xFFL stops sign extension,
                                                    // so bytes 0x39, 0x30, 0x00, 0x00 give 12345. Every
                                                    // packet overwrites the previous sensor and probe
                                                    // ids.
                                                    sensorId = ((message2Receive[0] & 0xFFL)
                                                            | ((message2Receive[1] & 0xFFL) << 8)
                                                            | ((message2Receive[2] & 0xFFL) << 16)
                                                            | ((message2Receive[3] & 0xFFL) << 24));

                                                    Constants.SFM.setSensorId(String.valueOf(sensorId));
                                                    // Bytes 4 to 7 are read the same way as the probe
                                                    // id.
                                                    long probeId = ((message2Receive[4] & 0xFFL)
                                                            | ((message2Receive[5] & 0xFFL) << 8)
                                                            | ((message2Receive[6] & 0xFFL) << 16)
                                                            | ((message2Receive[7] & 0xFFL) << 24));
                                                    Constants.SFM.setProbeId(String.valueOf(probeId));

                                                    Log.e("StoreAndForward", "Check post 6");
                                                    // After a 20-byte header each record takes 8 bytes:
                                                    // a 4-byte time at 20+8i and two 2-byte probe values
                                                    // at 24+8i and 26+8i. A 44-byte packet gives
                                                    // (44-20)/8 = 3 records; leftover bytes are ignored
                                                    // and packets shorter than 28 bytes give none.
                                                    for (int i = 0; i < (packet2.getLength() - 20) / 8; i++) {
                                                        int start_index = i * 8;

                                                        // Unsigned 16-bit little-endian raw values, stored
                                                        // as text without any scaling.
                                                        long probe1Data = ((message2Receive[start_index + 24] & 0xFFL)
                                                                | ((message2Receive[start_index + 25] & 0xFFL) << 8));

                                                        long probe2Data = ((message2Receive[start_index + 26] & 0xFFL)
                                                                | ((message2Receive[start_index + 27] & 0xFFL) << 8));

                                                        int timeStart = 20 + start_index;

                                                        long time = ((message2Receive[timeStart] & 0xFFL)
                                                                | ((message2Receive[timeStart + 1] & 0xFFL) << 8)
                                                                | ((message2Receive[timeStart + 2] & 0xFFL) << 16)
                                                                | ((message2Receive[timeStart + 3] & 0xFFL) << 24));

                                                        // Record time is the phone's current second minus
                                                        // the record's age on the sensor clock: phone time
                                                        // 1,000,000 s, sensor time 5,000 and record time
                                                        // 4,400 give 1,000,000 - 600 = 999,400 s, which is
                                                        // then turned into milliseconds.
                                                        long timestamp = (System.currentTimeMillis() / 1000) - (currentTime - time);
                                                        Date mDate = new Date(timestamp * 1000);

                                                        // Formatted in the device's default locale and time
                                                        // zone.
                                                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                                        String sentTime = formatter.format(mDate);

                                                        StoreForwardValues storeForwardValues = new StoreForwardValues(String.valueOf(probe1Data), String.valueOf(probe2Data), sentTime);
                                                        listSFV.add(storeForwardValues);
                                                        Log.e("StoreAndForward", "Check post 7");
                                                    }

                                                    // Send the acknowledge back
                                                    int serverPort1 = packet2.getPort();
                                                    InetAddress host1 = InetAddress.getByName(senderIP);

                                                    DatagramPacket p = new DatagramPacket(mesg2, msg_length2, host1, serverPort1);
                                                    serverSocket2.send(p);

                                                    serverSocket2.disconnect();
                                                    serverSocket2.close();

                                                    counter++;
                                                    Log.e("StoreAndForward", "Check post 8");
                                                    j = 1;
                                                } while (j == 1);
                                            } catch (Exception endOfTransfer) {
                                                // A failed or timed out receive ends the transfer
                                            }

                                            // Saves only when at least one packet arrived; the
                                            // model gets the smoothed voltage, commMode, firmware
                                            // and, when the firmware reports it, the charging
                                            // status, and saveStoredValues runs on this listener
                                            // thread.
                                            if (isStoreForward) {
                                                Log.e("StoreAndForward", "Check post exception");
                                                Constants.SFM.setValues(listSFV);
                                                Constants.SFM.setBatteryLevel(String.valueOf(volts));
                                                Constants.SFM.setCommMode(String.valueOf(commMode));
                                                Constants.SFM.setFirmware(firmWare);
                                                Constants.SFM.setChargingStatus(isChargingStatusAvailable ? String.valueOf(chargingStatus) : "0");
                                                Log.e("NetworkConnection", "Store and forward completed");
                                                ((MainActivity) context).saveStoredValues();
                                                // Cleared after saving so the next announcement of
                                                // stored records can start a new transfer.
                                                isStoreForward = false;
                                            }
                                        }
                                    } else if (Integer.parseInt(inFlash[3]) == 1) {
                                        // A single stored reading needs no transfer; it is only
                                        // acknowledged so the sensor can move on.
                                        InetAddress address = InetAddress.getByName(datagramPacket.getAddress().getHostAddress());
                                        String message1 = "AckOneDataPoint=1&";
                                        byte[] mesg = message1.getBytes();
                                        int msg_length = message1.length();
                                        DatagramSocket serverSocket = new DatagramSocket(null);
                                        serverSocket.setReuseAddress(true);
                                        serverSocket.setBroadcast(true);
                                        serverSocket.bind(new InetSocketAddress(50001));
                                        DatagramPacket packet = new DatagramPacket(mesg, msg_length, address, 50001);
                                        serverSocket.send(packet);

                                        serverSocket.disconnect();
                                        serverSocket.close();
                                    }
                                }


                            } else {
                                // Reached for scan replies, which mean the sensor is in
                                // access-point scanning rather than reporting readings.
                                Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                            }
                        }
                    }
                    // Normal exit: another method changed currentMode away from DIRECT and LOCAL.
                    threadRunning = false;
                    if (wifiManager != null && lock != null && lock.isHeld()) {
                        lock.release();
                    }

                    Log.e("Thread","Thread exited normally");
                } catch (SocketTimeoutException e) {
                    threadRunning = false;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    isDone = true;
                    deviceToBeDisconnectedCount++;
                    if(deviceToBeDisconnectedCount > 2  && currentMode == ReadMode.DIRECT) {
                        Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                    }
                } catch (IOException e) {
                    threadRunning = false;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    isDone = true;
                    if(deviceToBeDisconnectedCount > 2  && currentMode == ReadMode.DIRECT) {
                        Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                    }
                    Log.e("DirectMode", "IOException");
                } catch (IllegalBlockingModeException e) {
                    threadRunning = false;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    isDone = true;
                    Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                    Log.e("DirectMode", "IllegalBlockingModeException");
                } catch (Exception e) {
                    threadRunning = false;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    isDone = true;
                    Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                    Log.e("Thread","Direct sThread Exception " + e.getMessage());
                }
            }

        }
    };

    /**
     * Consecutive ninety-second timeouts without a broadcast carrying a Mac; reset when such a
     * broadcast arrives.
     */
    private int deviceToBeDisconnectedCount = 0;
    /**
     * Tells the first live listener that Wi-Fi reconnected, but only after a change-AP command
     * chose local or remote mode.
     */
    public void wifiNetworkChanged(){
        if(modeString.toLowerCase().equals("local") || modeString.toLowerCase().equals("remote")) {
            for (Iterator<WeakReference<OnWifiScanResultListener>> iterator = wifiScanResultListener.iterator(); iterator.hasNext(); ) {
                WeakReference<OnWifiScanResultListener> weakReference = iterator.next();
                OnWifiScanResultListener listener = weakReference.get();
                if (listener != null) {
                    listener.onSsidReConnected();
                    break;
                }
            }
        }
    }
    /**
     * Does nothing while a listener is running. Otherwise it frees the lock, drops the previous
     * thread reference (a thread that was never started is interrupted first; a running one is
     * left to finish) and starts a new listener thread.
     */
    private void startDirectMode() {
        if(threadRunning)
            return;
        if (wifiManager != null && lock != null && lock.isHeld()) {
            lock.release();
        }
        if (thread != null) {
            if (thread.getState().equals(Thread.State.NEW)) {
                thread.interrupt();
            }
            thread = null;
        }
        thread = new Thread(directModeRunnable);
        thread.start();
    }

    /**
     * Both createSocket overloads return sockets from sslContext, and init(null, null, null) sets
     * that context up with the platform's default key and trust managers.
     */
    private class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Default trust managers validate the server certificate
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Form fields for the add-sensor request; sensorKey is the value decoded from the broadcast's
     * SK field, or -1 if none has been received.
     */
    public List<NameValuePair> getSensor() {
        List<NameValuePair> listPair = new ArrayList<NameValuePair>(3);
        listPair.add(new BasicNameValuePair("sensorID", String.valueOf(serialNumber)));
        listPair.add(new BasicNameValuePair("sensorKey", String.valueOf(sensorKey)));
        listPair.add(new BasicNameValuePair("sensorNote", "MySensor"));
        return listPair;
    }

    /**
     * Each call stores the token and starts its own chain on the handler: while currentMode is
     * REMOTE it starts a login task and reschedules itself every five seconds. When the mode has
     * changed the chain stops, removes the device and clears threadRunning.
     */
    public void onGetAuthToken(String key) {

        auth_string = key;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("onGetAuthToken","Mode" + currentMode);
                if(currentMode == ReadMode.REMOTE) {
                    // execute runs tasks on AsyncTask's serial executor, one at a time.
                    new GetCookieTask().execute(auth_string);
                    handler.postDelayed(this, 5000);
                }else{ // User has stopped the mode switch
                    Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                    threadRunning = false;
                    return;
                }
            }
        });

    }


    /**
     * Logs in with the token through a GET; the continue parameter selects either the add-sensor
     * page or the data page depending on addSensor. Its result is always false and onPostExecute
     * ignores it, so the authenticated request is started even after a failed login.
     */
    private class GetCookieTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            HttpResponse res = null;
            try {
                threadRunning = true;
                httpClient = new DefaultHttpClient();
                // With redirect handling off, the client stops at the login response itself
                // instead of following it.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
                String URL;
                if(!addSensor) {
                    URL = "https://monitoring.example/_ah/login?continue=https://monitoring.example/user/mobile&auth=" + params[0];
                } else {
                    URL = "https://monitoring.example/_ah/login?continue=https://monitoring.example/user/addUserSensor&auth=" + params[0];
                }

                HttpGet httpGet = new HttpGet(URL);

                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

                DefaultHttpClient client = httpClient;

                SchemeRegistry registry = new SchemeRegistry();
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
                socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", socketFactory, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
                // The request runs on this rebuilt client, which uses the custom scheme registry
                // and a single-connection manager with the same parameters; the next task reuses
                // it through httpClient.
                httpClient = new DefaultHttpClient(mgr, client.getParams());

                // Set verifier
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                res = httpClient.execute(httpGet);
                Log.e("Response", res.toString());

            } catch (Exception e) {
                threadRunning = false;
                Log.e("GetCookieTask", "Error" + e.getMessage());
                return false;
            } finally {
                // Redirects are turned back on before AuthenticatedRequestTask uses the same
                // client. If execute failed, res is null and consumeContent throws, which the
                // inner catch absorbs.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
                try {
                    // The entity has to be consumed to free the single connection of
                    // SingleClientConnManager for the next request.
                    res.getEntity().consumeContent();
                } catch (Exception ignore) {
                    threadRunning = false;
                    Log.e("GetCookieTask", "Finally Error");
                }
            }

            return false;

        }

        /**
         * Runs on the UI thread; the follow-up request goes to the thread-pool executor so it is
         * not queued behind other serial tasks.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if(!addSensor) {
                Log.e("onPostExecute", "onPostExecute get sensor data");
                AuthenticatedRequestTask authRequestTask = new AuthenticatedRequestTask();
                authRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://monitoring.example/user/mobile");
            }else{
                Log.e("onPostExecute", "onPostExecute add sensor");
                AuthenticatedRequestTask authRequestTask = new AuthenticatedRequestTask();
                authRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://monitoring.example/user/addUserSensor");
            }
        }
    }

    /**
     * Uses the client built by GetCookieTask. In data mode it GETs the page and reads the whole
     * body as text in the default charset; in add mode it POSTs the sensor form fields and returns
     * the value of the responseAddSensor header. Any exception makes the result null.
     */
    private class AuthenticatedRequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            try {
                if(!addSensor) {
                    Log.e("AuthenticatedRequest", "get sensor data");
                    HttpGet httpGet = new HttpGet(uri[0]);
                    ByteArrayOutputStream out = null;
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    out = new ByteArrayOutputStream();
                    entity.writeTo(out);
                    out.close();
                    responseString = out.toString();
                }
                else {
                    Log.e("AuthenticatedRequest", "add sensor");
                    HttpPost post = new HttpPost(uri[0]);
                    post.setHeader("Content-type", "application/x-www-form-urlencoded");

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getSensor());
                    post.setEntity(entity);

                    HttpResponse response = httpClient.execute(post);
                    // Header toString gives "name: value", and skipping two characters after the
                    // colon drops ": ", so "responseAddSensor: OK" becomes "OK". A missing header
                    // throws and the result stays null.
                    responseString = response.getFirstHeader("responseAddSensor").toString();

                    responseString = responseString.substring(responseString.indexOf(":") + 2, responseString.length());
                    Log.e("response", responseString);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;
        }

        /**
         * On the add path a non-null response switches the next rounds to data fetching. On the
         * data path the JSON sensorsInformation array is searched for the entry whose sensorID
         * equals serialNumber, its fields are copied into the shared fields and the device is
         * registered. A null or malformed response, or any parse error, ends processing at the
         * outer catch.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if(addSensor) {
                    Log.e("postEx", "add sensor");
                    if (result != null) {
                        Log.e("response", result);
                        addSensor=false;
                    }
                }else{
                    ((MainActivity)context).hideProgressForRemoteMode();
                    Log.e("postEx", "get sensor data");
                    JSONObject jObj = new JSONObject(result);
                    JSONArray jsonArray = new JSONArray(jObj.getJSONArray("sensorsInformation").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());

                        String sensorID = jsonObject.getString("sensorID");
                        if(sensorID != null) {
                            // A non-numeric sensorID throws here and stops processing of every
                            // remaining entry.
                            if (Long.parseLong(sensorID) == serialNumber) {

                                if (jsonObject.has("mac")) {
                                    macAddress = jsonObject.getString("mac");
                                }
                                if (jsonObject.has("probeName")) {
                                    productName = jsonObject.getString("probeName");
                                }

                                if (jsonObject.has("rssi")) {
                                    String rssiStr = jsonObject.getString("rssi");

                                    // The unit is stripped before parsing, so "-67dBm" becomes
                                    // -67; strings of one character leave the previous rssi.
                                    if (rssiStr != null && rssiStr.length() > 1) {
                                        rssiStr = rssiStr.replace("dBm", "");
                                        try {
                                            rssi = Integer.parseInt(rssiStr);
                                        } catch (NumberFormatException e) {
                                            rssi = -100;
                                        }
                                    }

                                }

                                if (jsonObject.has("codeVersion")) {
                                    firmWare = jsonObject.getString("codeVersion");
                                }

                                if (jsonObject.has("chargingStatus")) {
                                    String chargingStatusStr = jsonObject.getString("chargingStatus");

                                    if (chargingStatusStr != null && chargingStatusStr.length() > 0) {

                                        try {
                                            chargingStatus = Integer.parseInt(chargingStatusStr);
                                        } catch (Exception e) {
                                            chargingStatus = 0;
                                        }
                                    }
                                }

                                // Check battery
                                if (jsonObject.has("battery")) {
                                    String battery = jsonObject.getString("battery");
                                    // The volt suffix is removed and updateBattery treats the
                                    // number as millivolts, so "3900V" gives a 3.9 V reading that
                                    // is smoothed like local readings.
                                    updateBattery(battery.replace("V", ""));
                                }

                                // probeID must be present, since getString throws without it; a
                                // value of only one character leaves productId at -1.
                                productId = -1;
                                String productIdStr = jsonObject.getString("probeID");
                                if (productIdStr != null && productIdStr.length() > 1) {
                                    productId = Integer.parseInt(productIdStr);
                                }

                                // Every reading starts at a fixed negative value, and only the
                                // readings the product's case fills replace it.
                                temp1 = -1325;
                                temp2 = -1325;
                                tempSHT = -1325;
                                humSHT = -1354;
                                wetness = -1234;
                                rtdTemp = -1234;
                                JSONArray valuesArray = jsonObject.getJSONArray("values");

                                // The first array element is the main reading; products with two
                                // readings also read the second element. If an element is missing
                                // the exception is logged and the values already set stay, while
                                // unknown product ids keep every preset value.
                                if (valuesArray.length() > 0) {
                                    try {
                                        JSONObject valuesObject = valuesArray.getJSONObject(0);
                                        switch (productId) {
                                            case 100:
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 101:
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 106: //ip1
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 107: // Wireless Bbq
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 111: //ip3
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 116: //IR
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 103: //ip2
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 104:
                                                temp1 = valuesObject.getDouble("value");
                                                break;
                                            case 105:
                                                isDual = true;
                                                temp1 = valuesObject.getDouble("value");
                                                valuesObject = valuesArray.getJSONObject(1);
                                                temp2 = valuesObject.getDouble("value");
                                                break;
                                            case 102:
                                                isDual = true;
                                                temp1 = valuesObject.getDouble("value");
                                                valuesObject = valuesArray.getJSONObject(1);
                                                humSHT = valuesObject.getDouble("value");
                                                break;
                                            case 108: // Dual Wireless  dual bbq rev b
                                                isDual = true;
                                                temp1 = valuesObject.getDouble("value");
                                                valuesObject = valuesArray.getJSONObject(1);
                                                temp2 = valuesObject.getDouble("value");
                                                break;
                                            case 109: // Dual Pro
                                                isDual = true;

                                                temp1 = valuesObject.getDouble("value");
                                                valuesObject = valuesArray.getJSONObject(1);
                                                temp2 = valuesObject.getDouble("value");
                                                break;
                                            case 113: // Wetness
                                                wetness = valuesObject.getDouble("value");
                                                isDual = true;
                                                break;
                                            case 112:  // RTD temp
                                                rtdTemp = valuesObject.getDouble("value");
                                                break;
                                            case 123: // Dual bbq Rev c
                                                isDual = true;
                                                temp1 = valuesObject.getDouble("value");
                                                valuesObject = valuesArray.getJSONObject(1);
                                                temp2 = valuesObject.getDouble("value");
                                                break;
                                        }
                                    } catch (Exception e) {
                                        Log.e("GETSENSORDATA", "value parse error");
                                    }
                                }

                                Log.e("Checkpoint", "" + 0);
                                // The network the sensor is on according to the server, stored
                                // with the device.
                                String connectedSSID = "";
                                if (jsonObject.has("ssid")) {
                                    connectedSSID = jsonObject.getString("ssid");
                                }

                                Log.e("GetData", "data parsed");

                                Constants.ALLDEVICES.addOrUpdateWifiDevice(macAddress, serialNumber, storeForward, inFlash, timeStamp, rssi, batteryPercent, productId, productName, commMode, firmWare, sensorKey, chargingStatus, temp1, temp2, tempSHT, rtdTemp, humSHT, wetness, isDual, connectedSSID);
                            }
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Parses one broadcast into the shared fields. The MAC and most readings are cleared first so
     * a field missing from this broadcast does not keep the last value. Only pieces with exactly
     * one '=' and a non-empty value are used, unknown keys are ignored, and a malformed number
     * throws out to the listener's catch.
     */
    private void updateSensorData(String[] message) {
        macAddress = "";
        temp1 = temp2 = tempSHT = rtdTemp =  humSHT = 0.0;
        for (String aMessage : message) {
            String[] msgs = aMessage.split("=");
            if (msgs.length == 2) {
                switch (msgs[0]) {
                    case "SensorID":
                        serialNumber = Long.valueOf(msgs[1]);
                        break;
                    case "StoreForward":
                        storeForward = Integer.valueOf(msgs[1]);
                        break;
                    case "InFlash":
                        inFlash = Integer.valueOf(msgs[1]);
                        break;
                    case "Timestamp":
                        timeStamp = Long.valueOf(msgs[1]);
                        break;
                    case "battery":
                        // updateBattery reads chargingStatus as already stored, so when
                        // ChargingStatus comes after battery in the message the previous
                        // broadcast's status is used.
                        updateBattery(msgs[1]);
                        break;
                    case "RSSI":
                        rssi = Integer.valueOf(msgs[1]);
                        break;
                    case "ChargingStatus":
                        chargingStatus = Integer.valueOf(msgs[1]);
                        break;
                    case "commMode":
                        commMode = Integer.parseInt(msgs[1]);
                        Log.e("CommMode", "commMode : " + commMode);
                        break;
                    case "Mac":
                        macAddress = msgs[1];
                        break;
                    case "temp1":
                        temp1 = Double.parseDouble(msgs[1]);
                        // Raw temperatures are hundredths with an offset of 250: 27350 becomes
                        // 273.5 - 250 = 23.5.
                        temp1 = (temp1 / 100) - 250;
                        break;
                    case "temp2":
                        temp2 = Double.parseDouble(msgs[1]);
                        temp2 = (temp2 / 100) - 250;
                        break;
                    case "tempSHT":
                        tempSHT = Double.parseDouble(msgs[1]);
                        tempSHT = (tempSHT / 100) - 250;
                        break;
                    case "humSHT":
                        humSHT = Double.parseDouble(msgs[1]);
                        // Humidity and wetness are hundredths with no offset: 4520 becomes 45.2.
                        humSHT = (humSHT / 100);
                        break;
                    case "wetness":
                        wetness = Double.parseDouble(msgs[1]);
                        wetness = (wetness / 100);
                        break;
                    case "SK":
                        sensorKey = Long.valueOf(msgs[1]);
                        // XOR with a fixed constant; applying the same XOR again gives back the
                        // value the sensor sent.
                        sensorKey ^= 0x174b703eL;
                        break;
                    case "sensorType":
                        productId = Integer.parseInt(msgs[1]);
                        break;
                    case "rtdTemp":
                        rtdTemp = Double.parseDouble(msgs[1]);
                        rtdTemp = (rtdTemp / 100) - 250;
                        break;

                }
            }
        }

    }

    /**
     * Takes the first codeVersion field, keeping the previous firmware string if none is present.
     * Charging status is supported for major 1 with minor 1 and patch above 3, major 1 with minor
     * above 1, or major above 1. SK and store-and-forward need major 1, minor 0 and patch above
     * 10, or major 1 with minor above 0, or major above 1. So "1.1.4" enables all three and
     * "1.0.11" only the last two.
     */
    private void updateFirmwareFeatures(String[] message) {
        for (String aMessage : message) {
            String msgs[] = aMessage.split("=");
            if (msgs[0].equals("codeVersion")) {
                firmWare = msgs[1];
                break;
            }
        }
        String versionItems[] = firmWare.split("\\.");
        // Check whether current sensor firmware supports complete range and charging detection
        if (versionItems.length > 0) {
            // For major version 1 the minor part is always read and the patch part is read when
            // the minor is 0 or 1, so shorter strings throw out to the listener's catch; the
            // default "0.0" never reaches them.
            if (Integer.valueOf(versionItems[0]) == 1) {
                if(Integer.parseInt(versionItems[1]) ==1){
                    isChargingStatusAvailable =  Integer.parseInt(versionItems[2]) > 3;
                } else{
                    isChargingStatusAvailable =  Integer.valueOf(versionItems[1]) > 1;
                }

            } else {
                isChargingStatusAvailable = Integer.valueOf(versionItems[0]) > 1;
            }

            if (Integer.valueOf(versionItems[0]) == 1) {
                if(Integer.valueOf(versionItems[1]) == 0){
                    isSKAvailable = Integer.parseInt(versionItems[2]) > 10;
                    // Check whether current sensor firmware supports store and forward function
                    isStoreForwardAvailable = Integer.parseInt(versionItems[2]) > 10;
                } else{
                    isSKAvailable =(Integer.parseInt(versionItems[1]) > 0);
                    isStoreForwardAvailable = (Integer.parseInt(versionItems[1]) > 0);
                }

            }else{
                isSKAvailable =(Integer.parseInt(versionItems[0]) > 1);
                isStoreForwardAvailable = (Integer.parseInt(versionItems[0]) > 1);
            }
        }
    }

    /**
     * Takes millivolts and smooths them with 30 percent weight for the new reading: volts 3.80 and
     * a reading of 4000 give 0.3 × 4.0 + 0.7 × 3.8 = 3.86. Then not charging, or firmware without
     * charging status, uses the voltage thresholds, status 1 maps voltage to levels 4 to 2, status
     * 2 means full, and other statuses leave the level unchanged.
     */
    private void updateBattery(String battery) {
        double volt = Double.valueOf(battery);
        // Smooth the reported millivolts into volts
        if (volts != 0) {
            volts = (0.3 * (volt / 1000)) + (volts * 0.7);
        } else {
            volts = (volt / 1000);
        }

        if (chargingStatus == 0 || !isChargingStatusAvailable) {
            setBatteryLevel();
        } else if (chargingStatus == 1) {
            // Exactly 4.0 V matches none of these branches, so the previous level and percent
            // stay.
            if (volts < 3.5) { //Level4
                batteryLevel = 4;
                batteryPercent = 40;
            } else if (volts < 4.0) { //Level3
                batteryLevel = 3;
                batteryPercent = 60;
            } else if (volts > 4.0) {  //Level2
                batteryLevel = 2;
                batteryPercent = 80;
            }
        } else if (chargingStatus == 2) { //Level1
            batteryLevel = 1;
            batteryPercent = 100;
        }
    }

    /**
     * The deltas widen the band of the current level: at level 2, rising to level 1 needs more
     * than 3.95 V and staying at level 2 needs more than 3.55 V. A reading of 3.88 V therefore
     * keeps level 1 from level 1 (threshold 3.85) and keeps level 2 from level 2.
     */
    private void setBatteryLevel() {
        // Shift the thresholds around the current level so the level does not flip back and forth
        double deltaUp = 0.00;
        double deltaDown = 0.00;
        double deltaLevel2 = 0.00;
        double deltaLevel3 = 0.00;
        switch (batteryLevel) {
            case 1:
                deltaUp = -0.05;
                break;
            case 2:
                deltaUp = 0.05;
                deltaDown = -0.05;
                break;
            case 3:
                deltaDown = 0.05;
                deltaLevel2 = -0.05;
                break;
            case 4:
                deltaLevel2 = 0.05;
                deltaLevel3 = -0.05;
                break;
            case 5:
                deltaLevel3 = 0.05;
                break;
        }

        if (volts > 3.9 + deltaUp) {  //Level1
            batteryLevel = 1;
            batteryPercent = 100;
        } else if (volts > 3.6 + deltaDown) { //Level2
            batteryLevel = 2;
            batteryPercent = 80;
        } else if (volts > 3.3 + deltaLevel2) { //Level3
            batteryLevel = 3;
            batteryPercent = 60;
        } else if (volts > 3.1 + deltaLevel3) {  //Level4
            batteryLevel = 4;
            batteryPercent = 40;
        } else { // Level5
            batteryLevel = 5;
            batteryPercent = 20;
        }

        Log.e("Battery", " " + batteryPercent);
    }

    /**
     * Resets the name and the dual flag on every call, so unknown product ids get the generic name
     * and a single reading.
     */
    private void setProductName() {
        productName = "iCelsius Wireless";
        isDual = false;
        switch (productId) {
            case 100:
                productName = "iCelsius Wireless PRO";
                break;

            case 101:
                productName = "iCelsius Wireless BBQ";
                break;
            case 102:
                productName = "iCelsius Wireless RH";
                isDual = true;
                break;
            case 103:
                productName = "iCelsius Wireless IP2";
                break;
            case 104:
                productName = "iCelsius Wireless BT";
                break;

            case 105:
                productName = "Wireless BBQ Dual";
                isDual = true;
                break;
            case 106:
                productName = "iCelsius Wireless IP1";
                break;
            case 107:
                productName = "Wireless BBQ Rev. B";
                break;
            case 108:
                productName = "Wireless Dual BBQ Rev. B";
                isDual = true;
                break;
            case 109:
                productName = "Wireless Dual Pro";
                isDual = true;
                break;
            case 111:
                productName = "iCelsius Wireless IP3";
                break;
            case 112:
                productName = "iCelsius Wireless RTD";
                break;
            case 113:
                productName = "iCelsius Wireless WETNESS";
                isDual = true;
                break;
            case 116:
                productName = "iCelsius IR";
                break;
            case 123:
                productName = "iCelsius Wireless Dual BBQ rev c";
                isDual = true;
                break;

        }
    }

    @Override
    public LinkedHashMap<String, String> getData() {
        return null;
    }

    /**
     * Reflects the listener: false after a broadcast arrives, true after the listener loop fails.
     */
    @Override
    public boolean isDone() {
        return this.isDone;
    }


    /**
     * Only a weak reference is kept, so the caller must hold its own strong reference or the
     * listener silently stops receiving events; adding the same listener twice makes it get
     * command-sent events twice.
     */
    @Override
    public void addWifiScanner(OnWifiScanResultListener listener) {
        wifiScanResultListener.add(new WeakReference<>(listener));
    }

    @Override
    public void removeWifiScanner(OnWifiScanResultListener listener) {
        // Compares by identity and removes only the first match; entries whose listener was
        // collected stay in the list.
        Iterator<WeakReference<OnWifiScanResultListener>> iterator = wifiScanResultListener.iterator();
        while (iterator.hasNext()){
            if(iterator.next().get() == listener) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * CONNECTAP ends the listener loop. The thread waits up to five seconds for any broadcast to
     * learn the sensor's address and sends the message unchanged to port 50001; on success it
     * hands the SSID, password, security type and timeout to the handler, which switches the
     * phone's Wi-Fi. On failure the mode returns to DIRECT so the listener restarts, and the phone
     * stays on its network.
     */
    public void sendChangeToLocalCommandToSensor(final String mode, final String message, final String ssid, final boolean isWpa, final String password, final int readTimeout) {

        currentMode = ReadMode.CONNECTAP;
        ((MainActivity)context).remoteModeSelected = true;
        modeString = mode;
        Log.e("Command", message);
        if (thread != null) {
            // Only a thread that was never started is interrupted; a running thread is not stopped
            // here and ends by its own mode checks.
            if (thread.getState().equals(Thread.State.NEW)) {
                thread.interrupt();
            }
            thread = null;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiManager != null && lock != null ) {
                        lock.acquire();
                    }

                    DatagramSocket dataSocket = new DatagramSocket(null);
                    dataSocket.setReuseAddress(true);
                    dataSocket.setBroadcast(true);
                    dataSocket.bind(new InetSocketAddress(54521));
                    dataSocket.setSoTimeout(5000);

                    byte[] responseMessage = new byte[2048];
                    DatagramPacket packet = new DatagramPacket(responseMessage, responseMessage.length);
                    dataSocket.receive(packet);

                    String s = packet.getAddress().getHostAddress();
                    Log.e("Command", s);

                    InetAddress host = InetAddress.getByName(packet.getAddress().getHostAddress());

                    // The packet length is the character count of the message, which equals its
                    // byte count only for single-byte characters.
                    int msg_length = message.length();
                    byte[] messageByte = message.getBytes();
                    dataSocket.close();

                    dataSocket = new DatagramSocket(null);
                    dataSocket.setReuseAddress(true);
                    dataSocket.setBroadcast(true);
                    dataSocket.bind(new InetSocketAddress(50001));

                    DatagramPacket p = new DatagramPacket(messageByte, msg_length, host, 50001);
                    dataSocket.send(p);

                    dataSocket.disconnect();
                    dataSocket.close();

                    if(wifiManager != null && lock != null && lock.isHeld() ) {
                        lock.release();
                    }
                    Log.e("Change AP","Send packet successfully");
                    // The handler replaces this value with 2.5 times the timeout carried in the
                    // message.
                    soTimeout = readTimeout;
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("STATUS", "SUCCESS");
                    bundle.putString("SSID", ssid);
                    bundle.putString("PASSWORD", password);
                    bundle.putBoolean("ISWPA", isWpa);
                    bundle.putInt("SOTIMEOUT", readTimeout);
                    msg.setData(bundle);
                    // The Wi-Fi switch and listener callbacks happen on the handler's thread, not
                    // on this background thread.
                    handler.sendMessage(msg);


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Change AP","Send packet failed");
                    currentMode = ReadMode.DIRECT;
                    if (wifiManager != null && lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }

            }

        });
        thread.start();
    }

    /**
     * Stores the sampling settings that the command and the confirmation text need, then replaces
     * the running thread with the data-logger command thread.
     */
    public void setDataLoggerMode(String period, int value) {
        samplingPeriod = period;
        samplingValue = value;
        currentMode = ReadMode.DATALOGGER;
        if (thread != null) {
            if (!thread.getState().equals(Thread.State.NEW)) {
                thread.interrupt();
            }
            thread = null;
        }
        thread = new Thread(dataLoggerModeRunnable);
        thread.start();
    }

    /**
     * Waits up to three seconds for a broadcast to learn the sensor's address, then sends the
     * data-logger command; a value of 60 sends "CommMode=4&ChangeSampling=60&". On success it
     * shows a confirmation dialog on the UI thread and removes the device, since the sensor stops
     * broadcasting in this mode.
     */
    private Runnable dataLoggerModeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (wifiManager != null && lock != null) {
                    lock.acquire();
                }

                DatagramSocket dataSocket = new DatagramSocket(null);
                dataSocket.setReuseAddress(true);
                dataSocket.setBroadcast(true);
                dataSocket.bind(new InetSocketAddress(54521));
                dataSocket.setSoTimeout(3000);

                byte[] message = new byte[2048];
                DatagramPacket packet = new DatagramPacket(message, message.length);
                dataSocket.receive(packet);

                String messageStr = "CommMode=4&ChangeSampling=" + samplingValue + "&";
                InetAddress host = InetAddress.getByName(packet.getAddress().getHostAddress());
                int msg_length = messageStr.length();
                byte[] dataToSend = messageStr.getBytes();
                dataSocket.close();

                dataSocket = new DatagramSocket(null);
                dataSocket.setReuseAddress(true);
                dataSocket.setBroadcast(true);
                dataSocket.bind(new InetSocketAddress(50001));

                DatagramPacket p = new DatagramPacket(dataToSend, msg_length, host, 50001);
                dataSocket.send(p);

                dataSocket.disconnect();
                dataSocket.close();

                if (wifiManager != null && lock != null && lock.isHeld()) {
                    lock.release();
                }

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "The sensor is now configured in Data logger mode (LED will blink red during measurement)."
                                + "It will not establish any WiFi communication, but only store data every " + samplingPeriod +
                                " into the flash memory." + "" +
                                "In order to retrieve the data please press the WiFi button to get back to Direct Mode " +
                                "(Green LED) and simply connect the sensor with the App.";

                        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
                        alertBox.setTitle(context.getString(R.string.app_name));
                        alertBox.setMessage(msg);
                        alertBox.setCancelable(false);

                        // Confirming removes the device again and pops the back stack, leaving the
                        // sensor's screen.
                        alertBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Constants.ALLDEVICES.removeWifiDevice(serialNumber);
                                ((MainActivity)context).getSupportFragmentManager().popBackStack();
                            }
                        });
                        alertBox.show();
                    }

                });
                // Returning to DIRECT restarts the listener through the poller; with the sensor
                // silent it will simply time out.
                currentMode = ReadMode.DIRECT;
                Constants.ALLDEVICES.removeWifiDevice(serialNumber);

            } catch (Exception e){
                // On any failure, including no broadcast within three seconds, the mode returns to
                // DIRECT and the user is told to try again.
                currentMode = ReadMode.DIRECT;
                if (wifiManager != null && lock != null && lock.isHeld()) {
                    lock.release();
                }
                // Toasts must be shown from the UI thread
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Changing to data logger mode failed! Try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
}
