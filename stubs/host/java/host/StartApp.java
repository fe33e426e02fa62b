// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it; then switches on one stand-in Bluetooth sensor of each kind (BleSensors)
// and, choosing each in the dashboard's sensor spinner, prints and screenshots what the dashboard shows.
package host;

import android.widget.Spinner;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;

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
        MainActivity activity = AppHost.launch();
        AppHost.idle(3000);
        System.out.println("Action bar: " + AppHost.title(activity));
        System.out.println("Screen:");
        for (String text : AppHost.texts(activity)) System.out.println("  " + text);
        System.out.println("Bottom bar: " + String.join(" | ", AppHost.bottomItems(activity)));
        File png = AppHost.screenshot(activity, new File("target/screenshots/dashboard.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());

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
            png = AppHost.screenshot(activity, new File("target/screenshots/" + kinds[i] + ".png"));
            System.out.println("  Screenshot: " + png.getAbsolutePath());
        }
    }
}
