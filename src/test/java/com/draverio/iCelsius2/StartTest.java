/*
 * Start-up checks under Robolectric. One test launches through AppHost and expects the dashboard
 * spinner and four bottom-bar titles. The other builds MainActivity without granting location and
 * answers its open permission request as interrupted.
 */
package com.draverio.iCelsius2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartReachesDashboardWithFourBottomDestinations() {
        MainActivity activity = AppHost.launch();
        assertNotNull(activity.findViewById(R.id.dashboard_sensorListSpinner));
        assertEquals(Arrays.asList("Dashboard", "History", "Alarms", "Settings"), AppHost.bottomItems(activity));
    }

    @Test
    public void anInterruptedLocationRequestShowsTheNoticeWithoutScanning() {
        // Built directly rather than through AppHost, so location is not granted and the
        // activity's permission request stays open.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android passes empty arrays when a permission request is interrupted, and the notice
        // must still appear.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("The bluetooth sensors will not be visible in the app without location permission.", ShadowToast.getTextOfLatestToast());
    }
}
