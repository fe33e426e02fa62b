// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it.
package host;

import android.widget.Spinner;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.enums.ConnectionType;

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
    }
}
