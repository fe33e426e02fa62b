// Stand-in for an iCelsius WiFi sensor on the local network (a device), on loopback at 127.0.0.2.
// From its own state it broadcasts '&'-separated key=value readings to UDP port 54521, takes
// commands on port 50001 (ScanAp, the Change.../CommMode configuration, which it applies,
// GetStoreAndForward, AckIndex, AckOneDataPoint) and sends the readings kept in its flash as
// binary records to the asker's port 50002, one packet at a time, each on its acknowledgement. In
// remote mode (CommMode 3) it also posts each reading to the server address it was given.
package host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiSensor implements AutoCloseable {
    /** Sensor types: one temperature probe, two temperature probes, temperature and humidity. */
    public static final int SINGLE = 100, DUAL = 105, HUMIDITY = 102;
    private static final int RECORDS_PER_PACKET = 60;

    public final long id;
    /** The sensor key; readings carry it masked as SK. */
    public final long key;
    public final String mac;
    public final int type;
    /** The probes' readings: degrees C; for HUMIDITY the second is % RH. */
    public volatile double value1 = 24.5, value2 = 48.0;
    public volatile int batteryMillivolts = 3950;
    /** The applied configuration; ChangeSampling is the seconds between readings. */
    public final Map<String, String> settings = new ConcurrentHashMap<>(Map.of(
            "CommMode", "1", "ChangeSampling", "1", "ChangeStoreAndForward", "1", "ChangeSSID", "iCelsius"));
    private final String[][] accessPoints = {{"Home&Net", "6", "3", "80"}, {"Cafe", "11", "1", "45"}};
    /** Stored readings {sensor time in s, raw value 1, raw value 2}, oldest first. */
    private final List<long[]> flash = new ArrayList<>();
    private final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean running = true;
    private InetSocketAddress forwardTo, scanTo;
    private int forwardCount, forwardTries;
    private long forwardAt, scanAt;

    public WifiSensor(long id, int type) throws IOException {
        this.id = id;
        key = id % 100000;
        this.type = type;
        mac = String.format("5C:CF:7F:%02X:%02X:%02X", id >> 16 & 255, id >> 8 & 255, id & 255);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress("127.0.0.2", 50001));
        socket.setSoTimeout(50);
        thread = new Thread(this::run, "WifiSensor");
        thread.setDaemon(true);
        thread.start();
    }

    /** The sensor's clock: seconds since 1970. */
    public static long clock() {
        return System.currentTimeMillis() / 1000;
    }

    /** Keeps a reading taken at the given sensor time in flash, as in data logger mode. */
    public void store(long time, double v1, double v2) {
        synchronized (flash) {
            flash.add(new long[]{time, raw(v1, true), raw(v2, type != HUMIDITY)});
        }
    }

    public int inFlash() {
        synchronized (flash) {
            return flash.size();
        }
    }

    private static long raw(double value, boolean temperature) {
        return Math.round(((temperature ? 250 : 0) + value) * 100);
    }

    private void run() {
        long nextReading = 0;
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                long now = System.currentTimeMillis();
                if (now >= nextReading) {
                    nextReading = now + 1000 * Long.parseLong(settings.get("ChangeSampling"));
                    if (settings.get("CommMode").equals("4")) store(clock(), value1, value2);
                    broadcast();
                }
                if (forwardTo != null && now >= forwardAt) forward();
                if (scanTo != null && now >= scanAt) scanAnswer();
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(new String(buffer, 0, packet.getLength()), packet.getAddress());
            } catch (SocketTimeoutException e) {
                // no command: go on broadcasting
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    /** Broadcasts the current reading now (the sensor also does so every ChangeSampling seconds). */
    public void broadcast() {
        try {
            send(reading().getBytes(), new InetSocketAddress("127.255.255.255", 54521));
            if (settings.get("CommMode").equals("3")) post();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String reading() {
        long r1 = raw(value1, true), r2 = raw(value2, type != HUMIDITY);
        String probes = type == SINGLE ? "temp1=" + r1 : type == DUAL ? "temp1=" + r1 + "&temp2=" + r2 : "tempSHT=" + r1 + "&humSHT=" + r2;
        return "SensorID=" + id + "&Mac=" + mac + "&StoreForward=" + settings.get("ChangeStoreAndForward") + "&inFlash=" + inFlash()
                + "&Timestamp=" + clock() + "&codeVersion=1.1.4&sensorType=" + type + "&commMode=" + settings.get("CommMode")
                + "&ChargingStatus=0&battery=" + batteryMillivolts + "&RSSI=70&SK=" + (key ^ 0x174b703e) + "&" + probes + "&";
    }

    private void post() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(settings.get("Changewiboxaddress")).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("sensorID=" + id + "&sensorKey=" + key + "&mac=" + mac + "&codeVersion=1.1.4&rssi=-60dBm&battery="
                + batteryMillivolts + "V&probeID=" + type + "&chargingStatus=0&value=" + value1 + "&value=" + value2).getBytes());
        c.getResponseCode();
        c.disconnect();
    }

    private void handle(String command, InetAddress from) throws IOException {
        for (String pair : command.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length < 2) continue;
            switch (keyValue[0]) {
                case "ScanAp":
                    // The list comes once the sensor has scanned for access points, half a second on.
                    scanTo = new InetSocketAddress(from, 54521);
                    scanAt = System.currentTimeMillis() + 500;
                    break;
                case "GetStoreAndForward":
                    forwardTo = new InetSocketAddress(from, 50002);
                    forwardCount = 0;
                    forwardTries = 0;
                    forwardAt = System.currentTimeMillis() + 100;
                    break;
                case "AckIndex":
                    drop(forwardCount);
                    forwardCount = 0;
                    forwardTries = 0;
                    forwardAt = System.currentTimeMillis() + 100;
                    break;
                case "AckOneDataPoint":
                    drop(1);
                    break;
                default:
                    if (keyValue[0].startsWith("Change") || keyValue[0].equals("CommMode")) settings.put(keyValue[0], keyValue[1]);
            }
        }
    }

    private void drop(int count) {
        synchronized (flash) {
            flash.subList(0, Math.min(count, flash.size())).clear();
        }
    }

    /** Answers ScanAp with the access points it found. */
    private void scanAnswer() throws IOException {
        StringBuilder list = new StringBuilder("ScanAp=" + accessPoints.length);
        for (String[] ap : accessPoints) {
            list.append("&SSID=").append(ap[0].replace("&", "&&")).append("&Channel=").append(ap[1])
                    .append("&Security=").append(ap[2]).append("&RSSI=").append(ap[3]);
        }
        send(list.append("&").toString().getBytes(), scanTo);
        scanTo = null;
    }

    /** Sends the next packet of stored records (again, until acknowledged); bytes 8-19 stay zero. */
    private void forward() throws IOException {
        ByteBuffer packet;
        synchronized (flash) {
            forwardCount = Math.min(flash.size(), RECORDS_PER_PACKET);
            packet = ByteBuffer.allocate(20 + 8 * forwardCount).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt((int) id).putInt(type).position(20);
            for (long[] record : flash.subList(0, forwardCount)) {
                packet.putInt((int) record[0]).putShort((short) record[1]).putShort((short) record[2]);
            }
        }
        if (forwardCount == 0 || forwardTries++ == 5) {
            forwardTo = null;
            return;
        }
        send(packet.array(), forwardTo);
        forwardAt = System.currentTimeMillis() + 500;
    }

    private void send(byte[] data, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        socket.close();
        thread.join();
    }
}
