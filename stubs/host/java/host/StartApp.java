// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it; then switches on one stand-in Bluetooth sensor of each kind (BleSensors)
// and, choosing each in the dashboard's sensor spinner, prints and screenshots what the dashboard shows; last, with
// a stand-in EZ, the Graph, Sensor Info and Alarms screens, an alarm and the unit switch; the WiFi
// sensor with its store-and-forward report and the configure wizard in between and after.
package host;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Exit status is 0 only when the test passed; each failure's stack trace is printed first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        RemoteServerStandIn remote = remoteSetUp();
        MainActivity activity = AppHost.launch();
        AppHost.idle(3000);
        System.out.println("Action bar: " + AppHost.title(activity));
        System.out.println("Screen:");
        for (String text : AppHost.texts(activity)) System.out.println("  " + text);
        System.out.println("Bottom bar: " + String.join(" | ", AppHost.bottomItems(activity)));
        File png = AppHost.screenshot(activity, new File("target/screenshots/dashboard.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        remoteShow(activity, remote);
        bleShow(activity);
        wifiShow(activity);
        screensShow(activity);
        configureShow(activity);
        remote.stop();
    }

    // WiFi: the stand-in sensor broadcasts on loopback, with five readings waiting in its flash,
    // which the app downloads into a PDF report under target/storage.
    private static void wifiShow(MainActivity activity) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(new File("target/storage").getAbsoluteFile().toPath());
        try (WifiSensor wifi = new WifiSensor(3000123456L, WifiSensor.DUAL)) {
            // i runs 5 down to 1, so the readings lie 3000, 2400, 1800, 1200 and 600 s before now,
            // oldest first, with values 20.5 down to 20.1 and 35 up to 39.
            for (int i = 5; i > 0; i--) wifi.store(WifiSensor.clock() - 600 * i, 20 + i / 10.0, 40 - i);
            AppHost.until(() -> activity.getDeviceInList(wifi.mac, ConnectionType.WIFI) != null);
            ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner))
                    .setSelection(activity.deviceList.indexOf(activity.getDeviceInList(wifi.mac, ConnectionType.WIFI)));
            // String.valueOf turns "no toast yet" (null) into "null", so startsWith never throws
            // while waiting.
            AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report generated"));
            System.out.println("WiFi sensor " + wifi.id + " (" + wifi.mac + "), screen:");
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
            System.out.println("Battery icon: " + AppHost.imageName(activity, R.id.dashboard_batteryIcon)
                    + ", connection icon: " + AppHost.imageName(activity, R.id.dashboard_connectionIcon));
            System.out.println("Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/wifi.png")).getAbsolutePath());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    // The dashboard's connection icon opens the configure wizard for a direct-mode WiFi sensor: local
    // WiFi mode on the access point "Cafe" that the sensor's scan found; the sensor applies the command.
    private static void configureShow(MainActivity activity) throws Exception {
        try (WifiSensor wifi = new WifiSensor(3000654321L, WifiSensor.SINGLE)) {
            AppHost.until(() -> activity.getDeviceInList(wifi.mac, ConnectionType.WIFI) != null);
            ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner))
                    .setSelection(activity.deviceList.indexOf(activity.getDeviceInList(wifi.mac, ConnectionType.WIFI)));
            AppHost.idle(500);
            activity.findViewById(R.id.dashboard_connectionIcon).performClick();
            AppHost.idle(500);
            activity.findViewById(R.id.radio_local).performClick();
            AppHost.until(() -> AppHost.texts(activity).contains("Cafe"));
            AppHost.tapText(activity, "Cafe");
            activity.findViewById(R.id.configureStep_continue).performClick();
            // The wizard is done once the sensor has applied CommMode 2, the mode the wizard sends
            // for local WiFi.
            AppHost.until(() -> wifi.settings.get("CommMode").equals("2"));
            AppHost.idle(500);
            System.out.println("Configure wizard (WiFi sensor " + wifi.id + ", local WiFi mode on \"Cafe\"):");
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
            System.out.println("The sensor's settings now: " + wifi.settings);
            System.out.println("Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/configure.png")).getAbsolutePath());
        }
    }

    // Remote server stand-in with a sensor that has posted its data, added by a signed-in Google
    // account that the settings name, with remote mode on.
    private static RemoteServerStandIn remoteSetUp() throws Exception {
        RemoteServerStandIn remote = new RemoteServerStandIn();
        remote.addGoogleAccount("user@example.com", "ah-token-1");
        remote.sensorPosts("sensorID=1234&sensorKey=5678&mac=00:1E:C0:12:34:56&codeVersion=1.1.4&rssi=-60dBm"
                + "&battery=3950V&probeID=102&chargingStatus=0&value=23.5&value=48.0");
        remote.userAdds("user@example.com", "1234", "Greenhouse");
        ICelsius.getInstance().updateSettings(Constants.SHARED_KEY_REMOTE_SERVER, remote.url());
        ICelsius.getInstance().updateSettings(Constants.SHARED_KEY_GOOGLE_ACCOUNT, "user@example.com");
        ICelsius.getInstance().updateSettings(Constants.SHARED_KEY_REMOTE_MODE_ACTIVE, true);
        return remote;
    }

    // Waits for the remote sensor, selects it on the dashboard and shows it.
    private static void remoteShow(MainActivity activity, RemoteServerStandIn remote) throws Exception {
        AppHost.until(() -> activity.getDeviceInList("00:1E:C0:12:34:56", ConnectionType.REMOTE) != null);
        ICelsiusModel sensor = activity.getDeviceInList("00:1E:C0:12:34:56", ConnectionType.REMOTE);
        ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner)).setSelection(activity.deviceList.indexOf(sensor));
        // Eighty rounds of idle(100) with a 10 ms real sleep between them make 8 s of idling, with
        // some real time passing for the remote exchange.
        for (int i = 0; i < 80; i++) {
            AppHost.idle(100);
            Thread.sleep(10);
        }
        System.out.println("Remote server stand-in at " + remote.url() + ", dashboard:");
        for (String text : AppHost.texts(activity)) System.out.println("  " + text);
        File png = AppHost.screenshot(activity, new File("target/screenshots/remote.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // Switches on one stand-in Bluetooth sensor of each kind and shows each on the dashboard.
    private static void bleShow(MainActivity activity) throws Exception {
        String[] kinds = {"ez", "dual-ez", "tilt-beacon", "receptor", "sentinel-tilt"};
        BleSensors.Sensor[] sensors = {new BleSensors.Ez("C4:4F:33:00:00:01", BleSensors.EZ_SERVICE),
                new BleSensors.DualEz("C4:4F:33:00:00:02"), new BleSensors.TiltBeacon("C4:4F:33:00:00:03"),
                new BleSensors.Receptor("C4:4F:33:00:00:04", 204), new BleSensors.SentinelTilt("C4:4F:33:00:00:05")};
        for (int i = 0; i < sensors.length; i++) {
            // Batteries 90, 70, 50, 30 and 10 % in sensor order, so each dashboard shows a
            // different level.
            sensors[i].battery = 90 - 20 * i;
            sensors[i].start();
            AppHost.idle(500);
        }
        AppHost.idle(3000);
        System.out.println("\nSensor spinner: " + String.join(" | ", AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner)));
        Spinner spinner = activity.findViewById(R.id.dashboard_sensorListSpinner);
        for (int i = 0; i < kinds.length; i++) {
            int position = 0;
            while (!activity.deviceList.get(position).getMacAddress().equals(sensors[i].device.getAddress())) position++;
            spinner.setSelection(position);
            AppHost.idle(3000);
            System.out.println("\nSelected " + kinds[i] + " (battery " + sensors[i].battery + " %): "
                    + AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner).get(position));
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
            System.out.println("  Icons: " + AppHost.imageName(activity, R.id.dashboard_connectionIcon) + ", "
                    + AppHost.imageName(activity, R.id.dashboard_batteryIcon) + ", " + AppHost.imageName(activity, R.id.dashboard_alarmIcon));
            File png = AppHost.screenshot(activity, new File("target/screenshots/" + kinds[i] + ".png"));
            System.out.println("  Screenshot: " + png.getAbsolutePath());
        }
    }

    // With a stand-in EZ sensor chosen: its graph, its info, the Alarms screen, an alarm and the unit switch.
    private static void screensShow(MainActivity activity) throws Exception {
        BleSensors.Ez ez = new BleSensors.Ez("C4:4F:33:00:00:07", BleSensors.EZ_SERVICE);
        ez.temperature = 22f;
        ez.start();
        AppHost.idle(3000);
        ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner)).setSelection(activity.deviceList.indexOf(activity.getDeviceInList("C4:4F:33:00:00:07", ConnectionType.BLUETOOTH)));
        AppHost.idle(3000);
        ez.temperature = 26.5f;
        AppHost.idle(3000);
        activity.findViewById(R.id.dashboard_graphView).performClick();
        AppHost.idle(3000);
        LineChart graph = activity.findViewById(R.id.graph_lineChart);
        System.out.println("\nGraph of the EZ (22.0 then 26.5 ℃): " + AppHost.title(activity) + ", " + graph.getData().getEntryCount()
                + " points, limit line " + graph.getAxisLeft().getLimitLines().get(0).getLabel());
        System.out.println("  Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/graph.png")).getAbsolutePath());
        activity.onBackPressed();
        AppHost.idle(1000);
        activity.findViewById(R.id.dashboard_infoIcon).performClick();
        AppHost.idle(1000);
        System.out.println("\n" + AppHost.title(activity) + ": " + String.join(" | ", AppHost.texts(activity)));
        System.out.println("  Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/info.png")).getAbsolutePath());
        activity.onBackPressed();
        BottomNavigationView bottom = activity.findViewById(R.id.bottomNavigationView);
        bottom.setSelectedItemId(R.id.bottomNavigation_alarms);
        AppHost.idle(1000);
        // Switches probe 1's alarm on, activates the high limit, then taps minus five times (the
        // id is listed five times).
        for (int id : new int[]{R.id.alarm_probe1Switch, R.id.alarm_probe1HighLimitActive, R.id.alarm_probe1HighLimitMinus,
                R.id.alarm_probe1HighLimitMinus, R.id.alarm_probe1HighLimitMinus, R.id.alarm_probe1HighLimitMinus, R.id.alarm_probe1HighLimitMinus}) {
            activity.findViewById(id).performClick();
            AppHost.idle(200);
        }
        System.out.println("\nAlarms, after switch on, High limit, 5 x minus: " + String.join(" | ", AppHost.texts(activity)));
        // Check boxes animate into their checked look; the picture shows where they end.
        activity.findViewById(R.id.navHostFragment).jumpDrawablesToCurrentState();
        System.out.println("  Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/alarms.png")).getAbsolutePath());
        activity.onBackPressed();
        AppHost.idle(3000);
        System.out.println("Dashboard: alarm icon " + AppHost.imageName(activity, R.id.dashboard_alarmIcon) + ", high limit "
                + ((TextView) activity.findViewById(R.id.dashboard_alarmHighLimit)).getText());
        ez.temperature = 30.2f;
        AppHost.idle(3000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Reading 30.2 ℃: dialog \"" + ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + "\": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("  Screenshot: " + AppHost.screenshot(dialog.getWindow().getDecorView(), new File("target/screenshots/alarm.png")).getAbsolutePath());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(2000);
        System.out.println("OK: dialog showing " + dialog.isShowing() + ", alarm icon " + AppHost.imageName(activity, R.id.dashboard_alarmIcon));
        activity.findViewById(R.id.dashboard_singleProbeUnit).performClick();
        AppHost.idle(3000);
        System.out.println("\nUnit tapped: " + String.join(" | ", AppHost.texts(activity)) + "; graph limit line "
                + ((LineChart) activity.findViewById(R.id.dashboard_graphView)).getAxisLeft().getLimitLines().get(0).getLabel());
        System.out.println("  Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/fahrenheit.png")).getAbsolutePath());
    }
}
