package com.draverio.iCelsius2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartReachesDashboardWithFourBottomDestinations() {
        MainActivity activity = AppHost.launch();
        assertNotNull(activity.findViewById(R.id.dashboard_sensorListSpinner));
        assertEquals(Arrays.asList("Dashboard", "History", "Alarms", "Settings"), AppHost.bottomItems(activity));
    }
}
