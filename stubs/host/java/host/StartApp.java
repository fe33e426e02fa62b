// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it.
package host;

import android.widget.Spinner;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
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

        // WiFi: the stand-in sensor broadcasts on loopback, with five readings waiting in its flash,
        // which the app downloads into a PDF report under target/storage.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/storage").getAbsoluteFile().toPath());
        try (WifiSensor wifi = new WifiSensor(3000123456L, WifiSensor.DUAL)) {
            for (int i = 5; i > 0; i--) wifi.store(WifiSensor.clock() - 600 * i, 20 + i / 10.0, 40 - i);
            AppHost.until(() -> activity.getDeviceInList(wifi.mac, ConnectionType.WIFI) != null);
            ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner))
                    .setSelection(activity.deviceList.indexOf(activity.getDeviceInList(wifi.mac, ConnectionType.WIFI)));
            AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Report generated"));
            System.out.println("WiFi sensor " + wifi.id + " (" + wifi.mac + "), screen:");
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
            System.out.println("Battery icon: " + AppHost.drawableName(activity, R.id.dashboard_batteryIcon)
                    + ", connection icon: " + AppHost.drawableName(activity, R.id.dashboard_connectionIcon));
            System.out.println("Screenshot: " + AppHost.screenshot(activity, new File("target/screenshots/wifi.png")).getAbsolutePath());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        remoteShow(activity, remote);
        configureShow(activity);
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
        for (int i = 0; i < 300 && activity.getDeviceInList("00:1E:C0:12:34:56", ConnectionType.REMOTE) == null; i++) {
            AppHost.idle(100);
            Thread.sleep(10);
        }
        ICelsiusModel sensor = activity.getDeviceInList("00:1E:C0:12:34:56", ConnectionType.REMOTE);
        ((Spinner) activity.findViewById(R.id.dashboard_sensorListSpinner)).setSelection(activity.deviceList.indexOf(sensor));
        for (int i = 0; i < 80; i++) {
            AppHost.idle(100);
            Thread.sleep(10);
        }
        System.out.println("Remote server stand-in at " + remote.url() + ", dashboard:");
        for (String text : AppHost.texts(activity)) System.out.println("  " + text);
        File png = AppHost.screenshot(activity, new File("target/screenshots/remote.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        remote.stop();
    }
}
