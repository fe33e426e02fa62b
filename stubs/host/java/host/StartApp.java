// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it; then switches on one stand-in Bluetooth sensor of each kind (BleSensors)
// and, choosing each in the dashboard's sensor spinner, prints and screenshots what the dashboard shows.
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
        remoteShow(activity, remote);
        bleShow(activity);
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

    // Switches on one stand-in Bluetooth sensor of each kind and shows each on the dashboard.
    private static void bleShow(MainActivity activity) throws Exception {
        String[] kinds = {"ez", "dual-ez", "tilt-beacon", "receptor", "sentinel-tilt"};
        BleSensors.Sensor[] sensors = {new BleSensors.Ez("C4:4F:33:00:00:01", BleSensors.EZ_SERVICE),
                new BleSensors.DualEz("C4:4F:33:00:00:02"), new BleSensors.TiltBeacon("C4:4F:33:00:00:03"),
                new BleSensors.Receptor("C4:4F:33:00:00:04", 204), new BleSensors.SentinelTilt("C4:4F:33:00:00:05")};
        for (int i = 0; i < sensors.length; i++) {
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
            // A GATT sensor's battery is read every 60 s, so its icon may take that long to follow the choice.
            AppHost.idle(sensors[i] instanceof BleSensors.GattSensor ? 60000 : 3000);
            System.out.println("\nSelected " + kinds[i] + " (battery " + sensors[i].battery + " %): "
                    + AppHost.spinnerItems(activity, R.id.dashboard_sensorListSpinner).get(position));
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
            System.out.println("  Icons: " + AppHost.imageName(activity, R.id.dashboard_connectionIcon) + ", "
                    + AppHost.imageName(activity, R.id.dashboard_batteryIcon) + ", " + AppHost.imageName(activity, R.id.dashboard_alarmIcon));
            File png = AppHost.screenshot(activity, new File("target/screenshots/" + kinds[i] + ".png"));
            System.out.println("  Screenshot: " + png.getAbsolutePath());
        }
    }
}
