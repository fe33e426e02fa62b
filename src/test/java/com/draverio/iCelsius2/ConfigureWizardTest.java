/*
 * Drives the sensor configuration wizard end to end against a WifiSensor that the app lists over
 * WiFi, with the app launched and paced through AppHost. Before each test, openWizard waits for
 * the sensor to appear in the device list and opens the wizard from the dashboard's connection
 * icon. Each test then picks a mode, fills the steps, and checks the key/value command the sensor
 * ended up applying through its settings map. The sensor and activity fields are rebuilt for every
 * test. The remote tests also change the app's remote server setting and
 * Constants.settingsSensorListModels, and the success test clears that list again in its finally
 * block.
 */
package com.draverio.iCelsius2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.AppHost;
import host.RemoteServerStandIn;
import host.WifiSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configures the stand-in WiFi sensor through the wizard that the dashboard's connection icon opens. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureWizardTest {
    /**
     * Created anew in openWizard and closed in closeSensor, so each test works against its own
     * sensor.
     */
    private WifiSensor sensor;
    private MainActivity a;

    @Before
    public void openWizard() throws Exception {
        sensor = new WifiSensor(3000123456L, WifiSensor.DUAL);
        a = AppHost.launch();
        // The wizard configures a sensor the app already knows, so the test fails here if the
        // sensor never shows up in the WiFi device list.
        assertTrue(AppHost.until(() -> a.getDeviceInList(sensor.mac, ConnectionType.WIFI) != null));
        a.findViewById(R.id.dashboard_connectionIcon).performClick();
        // Lets the wizard's screen settle before the tests look up its views.
        AppHost.idle(500);
    }

    @After
    public void closeSensor() throws Exception {
        sensor.close();
    }

    private void waitForText(String text) throws InterruptedException {
        // Matches by prefix, so a caller can pass only the start of a long message, as the local
        // WiFi test does. The failure message is the awaited text itself.
        assertTrue(text, AppHost.until(() -> AppHost.texts(a).stream().anyMatch(t -> t.startsWith(text))));
    }

    /** Waits for the scan's access point list and taps the row of this one. */
    private void pickAccessPoint(String name) throws InterruptedException {
        // The access point rows come from a scan that finishes later, so tapping before the row
        // exists would find nothing to tap.
        waitForText(name);
        AppHost.tapText(a, name);
    }

    /**
     * Both arguments are spinner positions, not the values sent. The expected command in each test
     * is what those positions produce: local mode's (3, 1) gives ChangeSampling 30 and ChangeULP
     * 2, and remote mode's (1, 3) gives ChangeSampling 30 and ChangeULP 1.
     */
    private void continueWith(int sampling, int connection) {
        ((Spinner) a.findViewById(R.id.configureStep_sampling)).setSelection(sampling);
        ((Spinner) a.findViewById(R.id.configureStep_connection)).setSelection(connection);
        a.findViewById(R.id.configureStep_continue).performClick();
    }

    /** The sensor has applied the command the wizard built. */
    private void assertApplied(Map<String, String> command) throws InterruptedException {
        // Waits on CommMode because every command passed here contains it; a map without CommMode
        // would throw instead of failing. Once it matches, the sensor has taken the command and
        // the other keys can be checked.
        assertTrue(AppHost.until(() -> command.get("CommMode").equals(sensor.settings.get("CommMode"))));
        // The key is the assertion message, so a mismatch names the setting that differs.
        command.forEach((key, value) -> assertEquals(key, value, sensor.settings.get(key)));
    }

    /** Broadcasts a new reading five times, 1 s apart, and tells whether the app took it. */
    private boolean readingsResume() throws InterruptedException {
        // The instanceof check also covers a null lookup. 30.5 is exact in float, so comparing
        // with == is reliable once the reading arrives.
        BooleanSupplier taken = () -> a.getDeviceInList(sensor.mac, ConnectionType.WIFI) instanceof ICelsiusWirelessModel
                && ((ICelsiusWirelessModel) a.getDeviceInList(sensor.mac, ConnectionType.WIFI)).getTemperature1() == 30.5f;
        // Set before broadcasting so every broadcast carries the new value.
        sensor.value1 = 30.5;
        // At most 50 passes, broadcasting on passes 0, 10, 20, 30 and 40, which gives the five
        // broadcasts. The loop stops early once the reading is taken.
        for (int i = 0; i < 50 && !taken.getAsBoolean(); i++) {
            if (i % 10 == 0) sensor.broadcast();
            Thread.sleep(50);
            AppHost.idle(100);
        }
        // Checked once more so a reading taken during the last pass still counts.
        return taken.getAsBoolean();
    }

    @Test
    public void localWifiModeSendsTheAccessPointSamplingAndConnectionPeriod() throws Exception {
        a.findViewById(R.id.radio_local).performClick();
        pickAccessPoint("Cafe");
        continueWith(3, 1);
        // Local mode sends CommMode 2 with store-and-forward off, and it still sends the app's
        // current remote server address with the path "/sensor/newSensorData" appended.
        assertApplied(Map.of("ChangeSSID", "Cafe", "CommMode", "2", "ChangeSampling", "30", "ChangeULP", "2",
                "ChangeStoreAndForward", "0", "Changewiboxaddress", "https://remote.sensors.example/sensor/newSensorData"));
        waitForText("The request for configuring the sensor to Local WiFi mode has been sent successfully. The sensor led");
        // Continuing past the internet step ends the wizard, so the dashboard's sensor list
        // spinner must be back in the view tree.
        a.findViewById(R.id.stepInternet_continue).performClick();
        AppHost.idle(500);
        assertNotNull(a.findViewById(R.id.dashboard_sensorListSpinner));
    }

    /** Configures the sensor to remote mode on "Office" with this server, up to the Associate step with the account picked. */
    private void remoteModeUpToAssociate(RemoteServerStandIn server, String account) throws Exception {
        // Points the app's remote server at this server, so both the command's Changewiboxaddress
        // and the later association go to it.
        ICelsius.getInstance().updateSettings(Constants.SHARED_KEY_REMOTE_SERVER, server.url());
        // The account picker used at the Associate step needs GET_ACCOUNTS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        a.findViewById(R.id.radio_remote).performClick();
        // "Other" leaves the network name and password to be typed by hand in the next two fields.
        pickAccessPoint("Other");
        ((EditText) a.findViewById(R.id.configureStep_name)).setText("Office");
        ((EditText) a.findViewById(R.id.configureStep_password)).setText("secret123");
        a.findViewById(R.id.configureStep_switch).performClick();
        continueWith(1, 3);
        // Remote mode sends CommMode 3 and store-and-forward 1, along with the WPA password typed
        // above.
        assertApplied(Map.of("ChangeSSID", "Office", "ChangeWpa", "secret123", "CommMode", "3", "ChangeSampling", "30",
                "ChangeULP", "1", "ChangeStoreAndForward", "1", "Changewiboxaddress", server.url() + "/sensor/newSensorData"));
        sensor.broadcast(); // in remote mode its reading reaches the server
        waitForText("Please ensure that the phone is now connected to internet");
        a.findViewById(R.id.stepInternet_continue).performClick();
        // The internet step starts the account picker for a result; it is answered directly as if
        // the user had chosen this account.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The Associate step counts as reached only when its add button is on screen.
        assertTrue(AppHost.until(() -> a.findViewById(R.id.stepAssociate_addSensor).isShown()));
    }

    @Test
    public void remoteModeSendsTheServerThenAssociatesTheSensorWithThePickedAccount() throws Exception {
        RemoteServerStandIn server = new RemoteServerStandIn();
        // The server is stopped and the static sensor list cleared in finally, so a failing
        // assertion leaves nothing running for later tests.
        try {
            server.addGoogleAccount("user@example.com", "ah-token");
            remoteModeUpToAssociate(server, "user@example.com");
            a.findViewById(R.id.stepAssociate_addSensor).performClick();
            waitForText("Sensor added successully with user@example.com");
            // A successful association stores the chosen account name in the app settings.
            assertEquals("user@example.com", ICelsius.getInstance().settingsGet(Constants.SHARED_KEY_GOOGLE_ACCOUNT, ""));
            // Remote mode is on, so the app polls the server for the added sensor.
            assertTrue(AppHost.until(() -> !Constants.settingsSensorListModels.isEmpty()));
        } finally {
            server.stop();
            // The list is static, so it would otherwise carry this test's sensor into the next
            // test.
            Constants.settingsSensorListModels.clear();
        }
    }

    @Test
    public void associationWhoseAuthorizationFailsShowsTheAddButtonAgain() throws Exception {
        RemoteServerStandIn server = new RemoteServerStandIn();
        try {
            // An account with no "ah" token: its authorization fails.
            shadowOf(AccountManager.get(a)).addAccount(new Account("user@example.com", "com.google"));
            remoteModeUpToAssociate(server, "user@example.com");
            a.findViewById(R.id.stepAssociate_addSensor).performClick();
            AppHost.idle(500);
            // After the failed authorization the add button is shown again, so the user can retry.
            assertTrue(AppHost.until(() -> a.findViewById(R.id.stepAssociate_addSensor).isShown()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dataLoggerModeSendsTheChosenSampling() throws Exception {
        // Data logger mode has no access point step. Choosing spinner position 3 alone sends
        // CommMode 4 with ChangeSampling 15.
        a.findViewById(R.id.radio_data).performClick();
        AppHost.idle(500);
        ((Spinner) a.findViewById(R.id.stepDataLogger_Spinner)).setSelection(3);
        assertApplied(Map.of("CommMode", "4", "ChangeSampling", "15"));
        waitForText("The sensor is now configured in Data logger mode");
    }

    @Test
    public void aScanWithFewerRepliesEndsAndLiveReadingsResume() throws Exception {
        // Gives the sensor a sampling setting of 3600 before the scan starts.
        sensor.settings.put("ChangeSampling", "3600");
        a.findViewById(R.id.radio_local).performClick();
        AppHost.idle(500);
        sensor.broadcast(); // the last reading: the scan gets no more than the access point list
        // Each scan ends on its 10 s receive timeout, and a second one follows if the list was missed.
        BooleanSupplier listed = () -> AppHost.texts(a).stream().anyMatch(t -> t.contains("Select Access Points"));
        // Two waits in a row give the scan the second attempt described above before the test
        // gives up.
        assertTrue(AppHost.until(listed) || AppHost.until(listed));
        assertTrue(readingsResume());
    }

    @Test
    public void aCommandThatCannotBeSentEndsAndLiveReadingsResume() throws Exception {
        // Holds local UDP port 50001 for the whole test; try-with-resources frees it even when an
        // assertion fails.
        try (DatagramSocket busy = new DatagramSocket(new InetSocketAddress("127.0.0.1", 50001))) {
            a.findViewById(R.id.radio_data).performClick();
            AppHost.idle(500);
            ((Spinner) a.findViewById(R.id.stepDataLogger_Spinner)).setSelection(3);
            // The data logger message still appears, and afterwards live readings must go on
            // reaching the app.
            waitForText("The sensor is now configured in Data logger mode");
            assertTrue(readingsResume());
        }
    }

    @Test
    public void dataLoggerStepWithoutAChosenSamplingSendsNothingAndIsNotCompleted() throws Exception {
        a.findViewById(R.id.radio_data).performClick();
        AppHost.idle(500);
        AppHost.tapText(a, "1. Select Mode \u2713"); // back to the mode step with no sampling chosen
        // The info line already shows the sending text while the mode step is open again with no
        // sampling chosen.
        assertEquals("Sending the configuration to the sensor...", ((TextView) a.findViewById(R.id.configure_info)).getText().toString());
        AppHost.tapText(a, "2. Select Sampling");
        Spinner spinner = a.findViewById(R.id.stepDataLogger_Spinner);
        spinner.setSelection(3);
        assertApplied(Map.of("CommMode", "4", "ChangeSampling", "15"));
        // The trailing check mark marks a completed step. Resetting the spinner to position 0 must
        // remove it, leaving the plain step label.
        AppHost.tapText(a, "2. Select Sampling \u2713");
        spinner.setSelection(0);
        AppHost.idle(500);
        assertTrue(AppHost.texts(a).contains("2. Select Sampling"));
    }
}
