// Stand-in for the remote sensor server: an HTTP server on loopback with its own state. Logins turn a
// known Google "ah" token into a session cookie for its user; users add sensors (id, key, note);
// sensors post their data; /user/mobile lists the user's sensors with the last data each posted.
package host;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every route is registered through on(), which rethrows any handler failure as an IOException.
 * The state lives in concurrent maps shared by the public setup methods, called on the caller's
 * thread, and the server's handlers. A session exists only after /_ah/login has matched a token
 * registered through acceptToken or addGoogleAccount. /user/mobile and /user/addUserSensor find
 * the user by the SACSID cookie. addUserSensor succeeds only for a sensor whose last post carried
 * the same sensorKey, and /user/mobile removes that key from each sensor it returns.
 */
public class RemoteServerStandIn {
    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // "ah" token -> user
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // cookie -> user
    private final Map<String, Map<String, String>> notes = new ConcurrentHashMap<>(); // user -> sensorID -> note
    private final Map<String, JSONObject> lastData = new ConcurrentHashMap<>(); // sensorID -> last post
    /** How many times /user/mobile was asked for. */
    public final AtomicInteger mobileRequests = new AtomicInteger();

    public RemoteServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        on("/_ah/login", this::login);
        on("/user/mobile", this::mobile);
        on("/user/addUserSensor", this::addUserSensor);
        on("/sensor/newSensorData", this::newSensorData);
        server.start();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private void on(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The account's token as Google would vouch for it: this token logs in as this user. */
    public void acceptToken(String token, String user) {
        tokens.put(token, user);
    }

    /** A "com.google" account with its "ah" token on the device (Robolectric's AccountManager), accepted here. */
    public void addGoogleAccount(String name, String token) {
        Account account = new Account(name, "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "ah", token);
        acceptToken(token, name);
    }

    /** The user has added this sensor (as through /user/addUserSensor). */
    public void userAdds(String user, String sensorId, String note) {
        notes.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(sensorId, note);
    }

    /** A sensor posting its data, form-encoded: sensorID, sensorKey, mac, codeVersion, rssi, battery, probeID, chargingStatus, value (once per probe). */
    public void sensorPosts(String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/sensor/newSensorData").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
        c.disconnect();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String user = tokens.get(q.getOrDefault("auth", ""));
        if (user == null) {
            send(ex, 401, "Invalid auth token");
            return;
        }
        String cookie = UUID.randomUUID().toString();
        sessions.put(cookie, user);
        ex.getResponseHeaders().add("Set-Cookie", "SACSID=" + cookie + "; Path=/");
        ex.getResponseHeaders().add("Location", q.getOrDefault("continue", "/"));
        send(ex, 302, "Logged in");
    }

    private void mobile(HttpExchange ex) throws Exception {
        mobileRequests.incrementAndGet();
        String user = user(ex);
        if (user == null) {
            send(ex, 401, "Login required");
            return;
        }
        JSONArray sensors = new JSONArray();
        for (Map.Entry<String, String> e : notes.getOrDefault(user, Map.of()).entrySet()) {
            JSONObject s = new JSONObject(lastData.getOrDefault(e.getKey(), new JSONObject()).toString());
            s.remove("sensorKey");
            sensors.put(s.put("sensorID", e.getKey()).put("sensorNote", e.getValue()));
        }
        send(ex, 200, new JSONObject().put("sensorsInformation", sensors).toString());
    }

    private void addUserSensor(HttpExchange ex) throws Exception {
        String user = user(ex);
        if (user == null) {
            send(ex, 401, "Login required");
            return;
        }
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = f.getOrDefault("sensorID", "");
        JSONObject data = lastData.get(id);
        String answer;
        if (data == null || !data.optString("sensorKey").equals(f.get("sensorKey"))) {
            answer = "Sensor id or key is not valid";
        } else if (notes.getOrDefault(user, Map.of()).containsKey(id)) {
            answer = "You are already associate with this sensor";
        } else {
            userAdds(user, id, f.getOrDefault("sensorNote", ""));
            answer = "Sensor association successful";
        }
        ex.getResponseHeaders().add("responseAddSensor", answer);
        send(ex, 200, answer);
    }

    private void newSensorData(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject().put("date", System.currentTimeMillis() / 1000).put("values", new JSONArray());
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            String v = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
            if (kv[0].equals("value")) data.getJSONArray("values").put(new JSONObject().put("value", v));
            else data.put(kv[0], v);
        }
        lastData.put(data.optString("sensorID"), data);
        send(ex, 200, "OK");
    }

    private String user(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";\\s*")) {
                if (c.startsWith("SACSID=") && sessions.containsKey(c.substring(7))) return sessions.get(c.substring(7));
            }
        }
        return null;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
