/*
 * Exchanges UDP text and binary packets with a sensor on the local Wi-Fi network and reports the
 * results to a MainActivity. A main-thread Handler ticks every 500 ms and, when no worker is
 * running, starts a worker thread for the current mode. DIRECT listens for broadcast readings,
 * records the sender's address and switches to LOGGER or LOGGER1 when a reading reports stored
 * flash data. LOGGER, LOGGER1, SCAN and SENDCOMMAND send one request to the recorded address, read
 * any replies, then fall back to DIRECT. Workers and the Handler share currentMode, threadRunning,
 * ipAddress, the socket and the multicast lock; every worker must clear threadRunning when it
 * ends, or no later mode can start.
 */
package com.draverio.iCelsius2.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.dataModel.StoreAndForwardModel;
import com.draverio.iCelsius2.dataModel.StoreAndForwardValues;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The context passed in is cast to MainActivity by every worker that reports back, so it must be
 * one.
 */
public class WiFiConnector {

    private final Context context;
    private DatagramSocket datagramSocket;
    private DatagramPacket datagramPacket;
    private final WifiManager wifiManager;
    /**
     * Created non-reference-counted, so a single release undoes any number of acquires.
     */
    private WifiManager.MulticastLock lock;
    private Thread thread;
    /**
     * Text sent by sendCommandRunnable; it is set by sendCommandToSensor before the mode switches.
     */
    private String commandToSend = "";
    /**
     * The sensor's own clock value, taken from the last DIRECT reading that announced stored data.
     * LOGGER uses it to turn record times into wall-clock times, and it is reset to 0 after each
     * LOGGER or LOGGER1 run.
     */
    private long timeStampLive = 0;
    /**
     * Source address of the last packet received in DIRECT mode; every outgoing request is sent
     * here.
     */
    private String ipAddress = "";
    private final Handler handler;
    private CurrentMode currentMode = CurrentMode.DIRECT;
    /**
     * Set by a worker when it starts and cleared when it ends; the Handler and each start method
     * launch a thread only while it is false.
     */
    private boolean threadRunning = false;
    public enum CurrentMode {
        DIRECT, LOGGER, LOGGER1, SCAN, SENDCOMMAND
    }
    public WiFiConnector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // A Wi-Fi multicast lock lets the device receive broadcast and multicast packets that
            // it would otherwise filter out.
            lock = wifiManager.createMulticastLock("myLock");
            lock.setReferenceCounted(false);
        }
        // Handler() binds to the looper of the constructing thread, so construction must happen on
        // a thread that has a Looper, such as the main thread.
        handler = new Handler();
        // The first tick runs 1000 ms after construction; mode changes made before then take
        // effect on that tick.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!threadRunning) {
                    switch (currentMode) {
                        case DIRECT:
                            startDirectMode();
                            break;
                        case LOGGER1:
                            startLogger1Mode();
                            break;
                        case LOGGER:
                            startLoggerMode();
                            break;
                        case SENDCOMMAND:
                            sendCommand();
                            break;
                        case SCAN:
                            startScanAp();
                            break;
                    }
                }
                // The tick reschedules itself whether or not it started a worker, and this repeats
                // until stop() removes it.
                handler.postDelayed(this, 500);
            }
        }, 1000);
    }

    /**
     * Releases the multicast lock and drops the worker reference so a new Thread can replace it.
     * Only a thread that was never started is interrupted; a started one is left to finish on its
     * own.
     */
    private void releaseThread() {
        if(wifiManager!=null && lock!=null && lock.isHeld())
            lock.release();
        if (thread != null) {
            if (thread.getState().equals(Thread.State.NEW)) {
                thread.interrupt();
            }
            thread = null;
        }
    }

    /** Stops the mode loop and closes the socket, so no thread goes on listening. */
    public void stop() {
        // A null token removes every pending callback, including the self-rescheduling tick, so no
        // new worker is started.
        handler.removeCallbacksAndMessages(null);
        // Closing the socket makes a blocked receive throw, and clearing threadRunning ends the
        // DIRECT loop condition.
        closeSocketOnException();
    }

    public void setCurrentMode(CurrentMode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * The start methods all follow one pattern: skip if a worker runs, release the old one, start
     * a new thread on the mode's runnable.
     */
    private void startDirectMode() {
        if(threadRunning)
            return;
        releaseThread();
        thread = new Thread(directModeRunnable);
        thread.start();
    }

    /**
     * The command is not sent at once. The DIRECT loop leaves after its current receive returns or
     * times out, which can take up to 10 s, and the next tick then starts the send.
     */
    public void sendCommandToSensor(String command) {
        this.commandToSend = command;
        setCurrentMode(CurrentMode.SENDCOMMAND);
    }

    private void startScanAp() {
        if(threadRunning)
            return;
        releaseThread();
        thread = new Thread(scanAccessPointsRunnable);
        thread.start();
    }

    private void sendCommand() {
        if(threadRunning)
            return;
        releaseThread();
        thread = new Thread(sendCommandRunnable);
        thread.start();
    }

    private void startLoggerMode() {
        if(threadRunning)
            return;
        releaseThread();
        thread = new Thread(loggerModeRunnable);
        thread.start();
    }

    private void startLogger1Mode() {
        if(threadRunning)
            return;
        releaseThread();
        thread = new Thread(logger1ModeRunnable);
        thread.start();
    }

    /**
     * Sends one "AckOneDataPoint=1&" request to the sensor and returns to DIRECT; no reply is
     * read.
     */
    private final Runnable logger1ModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecks the mode and flag because either can change between the tick that started
            // this thread and the moment it runs.
            if(currentMode == CurrentMode.LOGGER1 && !threadRunning) {
                try {
                    threadRunning = true;
                    if(wifiManager!=null && lock!=null) {
                        lock.acquire();
                    }
                    InetAddress hostAddress = InetAddress.getByName(ipAddress);
                    // An unbound socket is created so that SO_REUSEADDR can be set before bind;
                    // otherwise the option would not apply. This lets port 50001 be rebound right
                    // after the previous mode closed it.
                    datagramSocket = new DatagramSocket(null);
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.setBroadcast(true);
                    datagramSocket.bind(new InetSocketAddress(50001));
                    byte[] data = "AckOneDataPoint=1&".getBytes();
                    datagramPacket = new DatagramPacket(data, data.length, hostAddress, 50001);
                    datagramSocket.send(datagramPacket);
                    datagramSocket.disconnect();
                    datagramSocket.close();
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                    setCurrentMode(CurrentMode.DIRECT);
                    threadRunning = false;
                } catch (Exception e) {
                    timeStampLive = 0;
                    closeSocketOnException();
                    setCurrentMode(CurrentMode.DIRECT);
                    threadRunning = false;
                }
            }
        }
    };

    /**
     * Asks the sensor for its stored readings, then receives data packets on port 50002 and
     * acknowledges each one until none arrives within a second. It parses every record into a
     * StoreAndForwardValues and hands the full set to MainActivity.
     */
    private final Runnable loggerModeRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentMode == CurrentMode.LOGGER && !threadRunning) {
                try {
                    if(wifiManager!=null && lock!=null) {
                        lock.acquire();
                    }
                    threadRunning = true;
                    InetAddress hostAddress = InetAddress.getByName(ipAddress);
                    datagramSocket = new DatagramSocket(null);
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.setBroadcast(true);
                    datagramSocket.bind(new InetSocketAddress(50001));
                    byte[] data = "GetStoreAndForward=1&".getBytes();
                    datagramPacket = new DatagramPacket(data, data.length, hostAddress, 50001);
                    datagramSocket.send(datagramPacket);
                    datagramSocket.disconnect();
                    datagramSocket.close();
                    boolean loop = true;
                    StoreAndForwardModel storeAndForwardModel = new StoreAndForwardModel();
                    List<StoreAndForwardValues> values = new ArrayList<>();
                    StringBuilder receivedBytes = new StringBuilder();
                    while (loop) {
                        // Packets are received until a receive or send fails (e.g. on timeout)
                        try {
                            // A fresh socket is bound for each packet and closed after the
                            // acknowledgement.
                            datagramSocket = new DatagramSocket(null);
                            datagramSocket.setReuseAddress(true);
                            datagramSocket.setBroadcast(true);
                            datagramSocket.bind(new InetSocketAddress(50002));
                            // A receive that waits more than 1000 ms throws
                            // SocketTimeoutException, which ends the loop; this is the normal way
                            // the transfer finishes.
                            datagramSocket.setSoTimeout(1000);
                            byte[] dat = new byte[2048];
                            datagramPacket = new DatagramPacket(dat, dat.length);
                            datagramSocket.receive(datagramPacket);
                            receivedBytes.append(Helper.bytesToHex(dat));
                            // Bytes 0-3 hold the sensor id, bytes 4-7 the probe id; 8-byte records start at offset 20
                            long lowBytes, highBytes;
                            // Reads an unsigned little-endian 32-bit value; for example, bytes
                            // 0x01 0x02 0x00 0x00 give 0x0201 = 513. The ids are overwritten by
                            // each packet, so the last packet's ids are kept.
                            lowBytes = dat[0] & 0xFFL;
                            lowBytes |= (dat[1] & 0xFFL) << 8;
                            highBytes = (dat[2] & 0xFFL) << 16;
                            highBytes |= (dat[3] & 0xFFL) << 24;
                            storeAndForwardModel.setSensorId(String.valueOf(highBytes | lowBytes));
                            lowBytes = dat[4] & 0xFFL;
                            lowBytes |= (dat[5] & 0xFFL) << 8;
                            highBytes = (dat[6] & 0xFFL) << 16;
                            highBytes |= (dat[7] & 0xFFL) << 24;
                            storeAndForwardModel.setProbeId(String.valueOf(highBytes | lowBytes));
                            // Record count is (length − 20) / 8 with integer division. A 60-byte
                            // packet gives 5 records at offsets 20, 28, …, 52; a packet shorter
                            // than 28 bytes gives none.
                            for (int i = 0; i < ((datagramPacket.getLength() - 20) / 8); i++) {
                                long probeChannel, probeValue, sensorTime, readingTime;
                                // Within each 8-byte record, bytes 0–3 hold the sensor time, bytes
                                // 4–5 the channel and bytes 6–7 the value, all unsigned
                                // little-endian.
                                probeChannel = (long) dat[24 + (i * 8)] & 0xFF;
                                probeChannel |= ((long) dat[25 + (i * 8)] & 0xFF) << 8;
                                probeValue = (long) dat[26 + (i * 8)] & 0xFF;
                                probeValue |= ((long) dat[27 + (i * 8)] & 0xFF) << 8;
                                sensorTime = (long) dat[20 + (i * 8)] & 0xFF;
                                sensorTime |= ((long) dat[21 + (i * 8)] & 0xFF) << 8;
                                sensorTime |= ((long) dat[22 + (i * 8)] & 0xFF) << 16;
                                sensorTime |= ((long) dat[23 + (i * 8)] & 0xFF) << 24;
                                // Subtracts the record's age in sensor seconds from the phone's
                                // current second. For example, with now = 1,000,000, timeStampLive
                                // = 5000 and sensorTime = 4400, the result is 1,000,000 − 600 =
                                // 999,400.
                                readingTime = (System.currentTimeMillis() / 1000) - (timeStampLive - sensorTime);
                                Date converteddate = new Date(readingTime * 1000);
                                // Formats in the device's default locale and time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                values.add(new StoreAndForwardValues(String.valueOf(probeChannel), String.valueOf(probeValue), sdf.format(converteddate)));
                            }
                            // The acknowledgement goes back to whatever port and address the data
                            // packet came from.
                            int port = datagramPacket.getPort();
                            InetAddress address = InetAddress.getByName(datagramPacket.getAddress().getHostAddress());
                            byte[] data2 = "AckIndex=1&".getBytes();
                            datagramPacket = new DatagramPacket(data2, data2.length, address, port);
                            datagramSocket.send(datagramPacket);
                            datagramSocket.disconnect();
                            datagramSocket.close();
                            loop = true;
                        } catch (Exception e) {
                            // Any failure, including the timeout, only ends the loop; records
                            // parsed so far are kept and saved below.
                            loop = false;
                        }
                    }
                    storeAndForwardModel.setValues(values);
                    // Saves only when at least one record was parsed, passing the hex of every
                    // received buffer along with it.
                    if(values.size()>0) {
                        ((MainActivity) context).saveStoreAndForwardValues(storeAndForwardModel, receivedBytes.toString());
                    }
                    // Clean-up resets the timestamp, closes the socket, releases the lock and
                    // clears the flag, then returns to DIRECT.
                    timeStampLive = 0;
                    closeSocketOnException();
                    setCurrentMode(CurrentMode.DIRECT);
                    threadRunning = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    timeStampLive = 0;
                    closeSocketOnException();
                    setCurrentMode(CurrentMode.DIRECT);
                    threadRunning = false;
                }
            }
        }
    };

    /**
     * Used both for errors and by stop(). Clearing threadRunning here is what lets the next tick
     * launch a worker after a failure.
     */
    private void closeSocketOnException(){
        if(datagramSocket!=null) {
            datagramSocket.close();
        }
        if(lock!=null && lock.isHeld()) {
            lock.release();
        }
        threadRunning = false;
    }

    /**
     * Listens on port 54521 for as long as the mode stays DIRECT. Each text packet goes to
     * MainActivity, and each one is checked for a report of stored flash data.
     */
    private final Runnable directModeRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentMode == CurrentMode.DIRECT && !threadRunning && context!=null) {
                try {
                    threadRunning = true;
                    if(wifiManager!=null && lock!=null) {
                        lock.acquire();
                        datagramSocket = new DatagramSocket(null);
                        datagramSocket.setReuseAddress(true);
                        datagramSocket.setBroadcast(true);
                        datagramSocket.bind(new InetSocketAddress(54521));
                        // The 10 s timeout makes receive return at least that often, so the loop
                        // can see a mode change even when the sensor is silent.
                        datagramSocket.setSoTimeout(10000);
                        byte[] dat = new byte[2048];
                        // Exits when another mode is set, by sendCommandToSensor, setCurrentMode
                        // or checkHasInFlash, or when threadRunning is cleared.
                        while (currentMode == CurrentMode.DIRECT && threadRunning) {
                            try {
                                datagramPacket = new DatagramPacket(dat, 0, dat.length);
                                datagramSocket.receive(datagramPacket);
                                // Decodes only the received length, using the platform default
                                // charset.
                                String data = new String(dat, 0, datagramPacket.getLength());
                                // Every received packet updates the target address for later
                                // requests.
                                ipAddress = datagramPacket.getAddress().getHostAddress();
                                datagramPacket.setLength(dat.length);
                                // Packets containing "SSID" are not forwarded as readings, but
                                // they are still checked for flash data.
                                if (!data.contains("SSID")) {
                                    ((MainActivity) context).updateICelsiusWiFiData(data);
                                }
                                // May switch the mode and clear threadRunning, which ends this
                                // loop. Parse errors it throws are caught just below and the loop
                                // continues.
                                checkHasInFlash(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Releases the port and lock after the loop, so the next mode's worker can
                        // bind and acquire them.
                        datagramSocket.close();
                        threadRunning = false;
                        if (lock != null && lock.isHeld()) {
                            lock.release();
                        }
                    }
                } catch (Exception e) {
                    closeSocketOnException();
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends commandToSend as one packet and always returns to DIRECT, telling MainActivity the
     * send finished whether or not it succeeded.
     */
    private final Runnable sendCommandRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(currentMode != CurrentMode.SENDCOMMAND)
                    return;
                threadRunning = true;
                if(wifiManager!=null && lock!=null) {
                    lock.acquire();
                }
                InetAddress hostAddress = InetAddress.getByName(ipAddress);
                // The packet length is the string's char count, applied to the encoded bytes; for
                // ASCII commands the two are equal.
                int len = commandToSend.length();
                byte[] data = commandToSend.getBytes();
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setReuseAddress(true);
                datagramSocket.setBroadcast(true);
                datagramSocket.bind(new InetSocketAddress(50001));
                datagramPacket = new DatagramPacket(data, len, hostAddress, 50001);
                datagramSocket.send(datagramPacket);
                datagramSocket.disconnect();
                datagramSocket.close();
                threadRunning = false;
                if(wifiManager!=null && lock!=null && lock.isHeld()) {
                    lock.release();
                }
                currentMode = CurrentMode.DIRECT;
                ((MainActivity) context).commandSentToSensor();
            } catch (IOException e) {
                currentMode = CurrentMode.DIRECT;
                ((MainActivity) context).commandSentToSensor();
                closeSocketOnException();
            }
        }
    };

    /**
     * Sends "ScanAp=1&", then reads nine replies on port 54521 and forwards each to MainActivity
     * before reporting the scan complete.
     */
    private final Runnable scanAccessPointsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(currentMode != CurrentMode.SCAN)
                    return;
                threadRunning = true;
                if(wifiManager!=null && lock!=null) {
                    lock.acquire();
                }
                InetAddress hostAddress = InetAddress.getByName(ipAddress);
                byte[] data = "ScanAp=1&".getBytes();
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setReuseAddress(true);
                datagramSocket.setBroadcast(true);
                datagramSocket.bind(new InetSocketAddress(50001));
                datagramPacket = new DatagramPacket(data, data.length, hostAddress, 50001);
                datagramSocket.send(datagramPacket);
                datagramSocket.disconnect();
                datagramSocket.close();
                if(wifiManager!=null && lock!=null && lock.isHeld()) {
                    lock.release();
                }
                if(wifiManager!=null && lock!=null) {
                    lock.acquire();
                }
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setBroadcast(true);
                datagramSocket.setReuseAddress(true);
                datagramSocket.bind(new InetSocketAddress(54521));
                datagramSocket.setSoTimeout(10000);
                byte[] receiveData = new byte[2048];
                // Exactly nine replies are expected, each within 10 s. A timeout on any of them
                // throws an IOException, which still returns to DIRECT and reports completion.
                for (int i = 0; i < 9; i++) {
                    datagramPacket = new DatagramPacket(receiveData, receiveData.length);
                    datagramSocket.receive(datagramPacket);
                    String data1 = new String(receiveData, 0, datagramPacket.getLength());
                    ((MainActivity) context).scanDataReceived(data1);
                }
                datagramSocket.close();
                if(wifiManager!=null && lock!=null && lock.isHeld()) {
                    lock.release();
                }
                currentMode = CurrentMode.DIRECT;
                threadRunning = false;
                ((MainActivity) context).scanForAccessPointComplete();
            } catch (IOException e) {
                currentMode = CurrentMode.DIRECT;
                ((MainActivity) context).scanForAccessPointComplete();
                closeSocketOnException();
            }
        }
    };

    /**
     * Expects '&'-separated key=value fields, with inFlash in field 3 and Timestamp in field 4.
     * For example, "a=1&b=2&c=3&inFlash=5&Timestamp=7200&codeVersion=1.0.12" has inFlash 5 > 1 and
     * version 1.0.12 qualifies, so timeStampLive becomes 7200 and the mode becomes LOGGER. Fewer
     * fields or a non-numeric count throw to the caller.
     */
    private void checkHasInFlash(String data) throws Exception {
        if (data.contains("inFlash")) {
            String[] dataArray = data.split("&");
            String[] dataInFlash = dataArray[3].split("=");
            if (dataInFlash[0].contains("inFlash")) {
                if (Integer.parseInt(dataInFlash[1]) > 1) {
                    if (isStoreForwardAvailable(dataArray)) {
                        String[] dataTimeStamp = dataArray[4].split("=");
                        if (dataTimeStamp[0].contains("Timestamp")) {
                            timeStampLive = Long.parseLong(dataTimeStamp[1]);
                        }
                        // Clearing the flag ends the DIRECT loop and lets the next tick start the
                        // logger worker.
                        threadRunning = false;
                        setCurrentMode(CurrentMode.LOGGER);
                    }
                } else if (Integer.parseInt(dataInFlash[1]) == 1) {
                    threadRunning = false;
                    setCurrentMode(CurrentMode.LOGGER1);
                }
            }
        }
    }

    /**
     * Uses the codeVersion field, or "1.0.0" when none is present. Major > 1 is true. Major 1
     * needs minor > 0, or minor 0 with patch > 10. For example, 1.0.11 is true, 1.0.10 false and
     * 1.2.0 true.
     */
    private boolean isStoreForwardAvailable(String[] dataArray) {
        String version = "1.0.0";
        for(String dataCodeVersion : dataArray) {
            String[] dataCodeVersions = dataCodeVersion.split("=");
            if(dataCodeVersions[0].equals("codeVersion")) {
                version = dataCodeVersions[1];
                break;
            }
        }
        // A version with fewer parts than a branch reads throws ArrayIndexOutOfBoundsException,
        // and a non-numeric part throws NumberFormatException. Both pass through checkHasInFlash
        // to the DIRECT loop's catch.
        String[] versionSplitter = version.split("\\.");
        if(versionSplitter.length>0) {
            if(Integer.parseInt(versionSplitter[0])==1) {
                if(Integer.parseInt(versionSplitter[1])==0) {
                    return Integer.parseInt(versionSplitter[2])>10;
                } else
                    return Integer.parseInt(versionSplitter[1]) > 0;
            } else if(Integer.parseInt(versionSplitter[0])>1) {
                return true;
            }
        }
        return false;
    }
}
