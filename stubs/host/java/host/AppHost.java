// Stand-in for the Android launcher and screen: starts the app under Robolectric (the host), as a
// user tapping its icon, and reads back what the screen shows.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {
    }

    /** Starts the launcher activity, follows it to MainActivity and lets the main looper run. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before launch, so the app's permission checks pass without anyone
        // being asked, unlike a fresh install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The device's default ringtone, a 3 s sound the app's alarm plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(1500);
        return main;
    }

    /** Runs the main looper's clock forward, as time passing on the device. */
    public static void idle(long millis) {
        // idleFor advances only the looper's virtual clock and runs what falls due; no real time
        // passes, which is why until also sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real time and the main looper run until the condition holds; false after 20 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
            idle(100);
        }
        return true;
    }

    public static CharSequence title(AppCompatActivity activity) {
        return activity.getSupportActionBar() == null ? null : activity.getSupportActionBar().getTitle();
    }

    /** The texts of the visible text views in the content, top to bottom, leaving out the bottom bar. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.navHostFragment), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the visible view showing this text, through its nearest parent that takes taps (a list row). */
    public static void tapText(Activity activity, String text) {
        View view = find(activity.findViewById(R.id.navHostFragment), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static List<String> bottomItems(Activity activity) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        return items;
    }

    /** The entry name of the drawable an image view shows (e.g. "ic_battery_full"), or null. */
    public static String imageName(Activity activity, int viewId) {
        Drawable drawable = ((ImageView) activity.findViewById(viewId)).getDrawable();
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id <= 0 ? null : activity.getResources().getResourceEntryName(id);
    }

    /** The texts of a spinner's items, as its drop-down lists them. */
    public static List<String> spinnerItems(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) collect(spinner.getAdapter().getDropDownView(i, null, spinner), items);
        return items;
    }

    /** Draws the whole window into a PNG file and returns it. */
    public static File screenshot(Activity activity, File file) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), file);
    }

    /** Draws a window's root view (an activity's or a dialog's) into a PNG file and returns it. */
    public static File screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
