// The start command: launches the app under Robolectric (the host), prints what the screen shows
// and writes a screenshot of it.
package host;

import com.draverio.iCelsius2.MainActivity;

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
    }
}
