/*
 * Robolectric tests of the app's remote mode against a RemoteServerStandIn. Before any test
 * launches MainActivity through AppHost, setUp starts a fresh server, points the remote-server
 * setting at its URL, grants GET_ACCOUNTS and posts a first reading of 23.5. Each test then signs
 * an account in, either directly in settings or through the account picker, and drives the
 * settings screen. It asserts on dashboard texts, saved settings, toasts and the server's count of
 * mobile requests. Readings arrive by polling, so the waits mix real sleeps with looper idling.
 * tearDown resets the statics in Helper and Constants that the app changes, so test order does not
 * matter.
 */
package com.draverio.iCelsius2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.ICelsiusRemoteModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import host.AppHost;
import host.RemoteServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    /**
     * MAC is the address carried in the posted sensor data, and the tests look the remote device
     * up by it with getDeviceInList.
     */
    private static final String USER = "user@example.com", MAC = "00:1E:C0:12:34:56";
    /**
     * Tests write values here before launch, and the assertions read back what the app saved.
     */
    private final ICelsius settings = ICelsius.getInstance();
    private RemoteServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so accounts, associations and the request counter start
        // empty.
        server = new RemoteServerStandIn();
        settings.updateSettings(Constants.SHARED_KEY_REMOTE_SERVER, server.url());
        // AppHost.launch grants only the location permissions, so account access is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        sensorPosts("23.5");
    }

    @After
    public void tearDown() throws Exception {
        // Lets a poll still in flight finish, and puts back what the app keeps in statics.
        for (int i = 0; i < 20; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
        // The server stops only after the loop above, so a request still in flight gets its
        // answer.
        server.stop();
        // Statics outlive a test in the same JVM. Later tests assume Celsius, no offset and an
        // empty sensor list, for example the 23.5 and isEmpty checks.
        Helper.isCelsius = true;
        Helper.tempOffset = 0;
        Constants.settingsSensorListModels.clear();
    }

    private void sensorPosts(String value) throws Exception {
        // Sensor id 1234 and key 5678 match the pair used by userAdds and by the add-sensor
        // dialog; only the value changes here.
        server.sensorPosts("sensorID=1234&sensorKey=5678&mac=" + MAC + "&codeVersion=1.1.4&rssi=-60dBm"
                + "&battery=3950V&probeID=100&chargingStatus=0&value=" + value);
    }

    /** The account is on the device and named in the settings, with remote mode on. */
    private MainActivity launchSignedIn(boolean sensorAdded) {
        // The token is registered with the server, unlike
        // refusedLoginFailsTheAssociationAndShowsNoSensor, which puts a token on the device
        // without addGoogleAccount.
        server.addGoogleAccount(USER, "ah-token");
        // With sensorAdded false the account has no sensor yet, which the add-sensor dialog test
        // needs.
        if (sensorAdded) server.userAdds(USER, "1234", "Greenhouse");
        // Saved before launch, so the app starts already signed in with remote mode on.
        settings.updateSettings(Constants.SHARED_KEY_GOOGLE_ACCOUNT, USER);
        settings.updateSettings(Constants.SHARED_KEY_REMOTE_MODE_ACTIVE, true);
        return AppHost.launch();
    }

    private static void show(Activity a, int bottomItem) {
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigationView)).setSelectedItemId(bottomItem);
        AppHost.idle(500);
    }

    private static BooleanSupplier shows(Activity a, String text) {
        // The condition is evaluated afresh on each round of AppHost.until, so it sees texts that
        // arrive with later polls.
        return () -> AppHost.texts(a).contains(text);
    }

    private static Dialog addSensorDialog(Activity a, String id, String key, String name) {
        a.findViewById(R.id.settings_addSensor).performClick();
        // This is read right after the click, so it is the dialog that click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.dialogAddSensor_sensorIdLayout, R.id.dialogAddSensor_sensorKeyLayout, R.id.dialogAddSensor_sensorNameLayout};
        String[] values = {id, key, name};
        for (int i = 0; i < 3; i++) ((TextInputLayout) dialog.findViewById(fields[i])).getEditText().setText(values[i]);
        dialog.findViewById(R.id.dialogAddSensor_addSensor).performClick();
        // Returned so the caller can check field errors and whether the dialog stayed open.
        return dialog;
    }

    @Test
    public void remoteSensorOfTheAccountShowsOnDashboardAndUpdatesOnEachPoll() throws Exception {
        MainActivity a = launchSignedIn(true);
        AppHost.until(shows(a, "23.5"));
        // The row title carries the sensor id the server posted, 1234.
        assertTrue(AppHost.texts(a).contains("ICelsius remote 1234"));
        sensorPosts("24.0");
        AppHost.until(shows(a, "24.0"));
        // Logging in again (as Settings does on each token) keeps one poll loop, every 5 s.
        for (int i = 0; i < 3; i++) a.startRemoteServer(USER);
        // Two seconds of looper time let the repeated logins settle before counting starts.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) AppHost.idle(100);
        server.mobileRequests.set(0);
        // 150 rounds advance the looper 15 s. One loop polling every 5 s makes 2 or 3 requests in
        // that span, depending on its phase; a loop per login would make about three times as
        // many.
        for (int i = 0; i < 150; i++, Thread.sleep(10)) AppHost.idle(100);
        assertTrue(server.mobileRequests.toString(), server.mobileRequests.get() >= 2 && server.mobileRequests.get() <= 3);
    }

    @Test
    public void offsetIsSavedOnDoneAndAddedToReadings() throws Exception {
        MainActivity a = launchSignedIn(true);
        show(a, R.id.bottomNavigation_settings);
        EditText offset = a.findViewById(R.id.settings_offset);
        offset.setText("1.5");
        // Done on the keyboard is what saves the offset; the next line checks that it is stored at
        // once.
        offset.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1.5f, settings.settingsGet(Constants.SHARED_KEY_TEMPERATURE_OFFSET, 0f));
        show(a, R.id.bottomNavigation_dashboard);
        // 23.5 plus the 1.5 offset gives 25.0.
        AppHost.until(shows(a, "25.0"));
    }

    @Test
    public void dataWithoutValuesAddsTheOffsetNoFurther() throws Exception {
        // The offset is set on the static directly, without the settings screen, so the first
        // reading shows as 23.5 + 1 = 24.5.
        Helper.tempOffset = 1f;
        MainActivity a = launchSignedIn(true);
        AppHost.until(shows(a, "24.5"));
        // The same sensor data as before, but with no value field.
        server.sensorPosts("sensorID=1234&sensorKey=5678&mac=" + MAC + "&codeVersion=1.1.4&rssi=-60dBm&battery=3950V&probeID=100&chargingStatus=0");
        server.mobileRequests.set(0);
        // Counting from zero and waiting for two requests ensures that at least one poll fetched
        // the value-less data.
        AppHost.until(() -> server.mobileRequests.get() >= 2);
        for (int i = 0; i < 20; i++, Thread.sleep(10)) AppHost.idle(100);
        // Adding the offset again to the stored 24.5 would give 25.5, so the reading must still be
        // 24.5.
        assertEquals(24.5f, ((ICelsiusRemoteModel) a.getDeviceInList(MAC, ConnectionType.REMOTE)).getTemperature1(), 0f);
    }

    @Test
    public void fahrenheitChipIsSavedAndConvertsTheReadingAndGraph() throws Exception {
        MainActivity a = launchSignedIn(true);
        AppHost.until(shows(a, "23.5"));
        show(a, R.id.bottomNavigation_settings);
        a.findViewById(R.id.farhenheit).performClick();
        // Clicking the chip saves the unit at once, and the setting now reads false.
        assertEquals(false, settings.settingsGet(Constants.SHARED_KEY_MEASUREMENT_UNIT, true));
        show(a, R.id.bottomNavigation_dashboard);
        // 23.5 °C converts to 23.5 × 9 / 5 + 32 = 74.3.
        AppHost.until(shows(a, "74.3"));
        // The graph's probe line label must change too, to the value followed by U+2109, the
        // degree Fahrenheit sign.
        AppHost.until(() -> "74.3 \u2109".equals(a.getDeviceInList(MAC, ConnectionType.REMOTE).getProbeLine1().getLabel()));
    }

    @Test
    public void remoteSwitchOffForgetsTheAccountAndStopsPolling() throws Exception {
        MainActivity a = launchSignedIn(true);
        // Waiting for the device first shows that polling had started, so a later unchanged
        // reading means it stopped.
        AppHost.until(() -> a.getDeviceInList(MAC, ConnectionType.REMOTE) != null);
        show(a, R.id.bottomNavigation_settings);
        ((SwitchMaterial) a.findViewById(R.id.settings_remoteSwitch)).setChecked(false);
        assertEquals("", settings.settingsGet(Constants.SHARED_KEY_GOOGLE_ACCOUNT, "?"));
        assertEquals(false, settings.settingsGet(Constants.SHARED_KEY_REMOTE_MODE_ACTIVE, true));
        assertEquals("", ((TextView) a.findViewById(R.id.settings_googleAccount)).getText().toString());
        // No more polls: the sensor's new data does not arrive.
        sensorPosts("24.0");
        // 80 rounds advance the looper 8 s, longer than the 5 s poll interval, so a live poll
        // would have fetched 24.0.
        for (int i = 0; i < 80; i++, Thread.sleep(5)) AppHost.idle(100);
        ICelsiusRemoteModel sensor = (ICelsiusRemoteModel) a.getDeviceInList(MAC, ConnectionType.REMOTE);
        // The device may be gone or keep its old reading, but it must not show 24.0.
        assertTrue(sensor == null || sensor.getTemperature1() == 23.5f);
        assertTrue(Constants.settingsSensorListModels.isEmpty());
    }

    @Test
    public void accountPickedInSettingsGetsItsTokenAndListsItsRemoteSensors() throws Exception {
        server.addGoogleAccount(USER, "ah-token");
        server.userAdds(USER, "1234", "Greenhouse");
        // The account and its sensor exist only on the server; nothing is saved in settings, so
        // the app starts signed out.
        MainActivity a = AppHost.launch();
        show(a, R.id.bottomNavigation_settings);
        ((SwitchMaterial) a.findViewById(R.id.settings_remoteSwitch)).setChecked(true);
        a.findViewById(R.id.settings_addAccount).performClick();
        // The account picker's intent is answered with RESULT_OK and USER's name, as if the user
        // had picked that account.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        // The name Greenhouse comes from the server, so seeing it means the token and the sensor
        // list were both fetched.
        AppHost.until(shows(a, "Greenhouse"));
        assertEquals(USER, settings.settingsGet(Constants.SHARED_KEY_GOOGLE_ACCOUNT, ""));
        assertEquals(USER, ((TextView) a.findViewById(R.id.settings_googleAccount)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_addSensor).getVisibility());
    }

    @Test
    public void addSensorDialogNeedsAllThreeFieldsAndShowsTheServersAnswer() throws Exception {
        MainActivity a = launchSignedIn(false);
        show(a, R.id.bottomNavigation_settings);
        Dialog empty = addSensorDialog(a, "", "5678", "Kitchen");
        // An empty id gives this field error and leaves the dialog open.
        assertEquals("Sensor id cannot be empty", ((TextInputLayout) empty.findViewById(R.id.dialogAddSensor_sensorIdLayout)).getError().toString());
        assertTrue(empty.isShowing());
        AppHost.idle(1000);
        // No toast after a second of looper time means no association result came back for the
        // invalid form.
        assertNull(ShadowToast.getTextOfLatestToast());
        // This time the form is complete, and both the success toast and the new name Kitchen are
        // awaited.
        addSensorDialog(a, "1234", "5678", "Kitchen");
        AppHost.until(() -> "Sensor association successful".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.until(shows(a, "Kitchen"));
    }

    @Test
    public void refusedLoginFailsTheAssociationAndShowsNoSensor() throws Exception {
        // The account goes on the device directly, with a token the server was never given, so the
        // login is turned down.
        Account account = new Account(USER, "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "ah", "token-the-server-refuses");
        server.userAdds(USER, "1234", "Greenhouse");
        settings.updateSettings(Constants.SHARED_KEY_GOOGLE_ACCOUNT, USER);
        settings.updateSettings(Constants.SHARED_KEY_REMOTE_MODE_ACTIVE, true);
        MainActivity a = AppHost.launch();
        show(a, R.id.bottomNavigation_settings);
        addSensorDialog(a, "1234", "5678", "Kitchen");
        AppHost.until(() -> "Sensor association failed. Try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Six seconds of looper time, more than one poll interval, show that no device appears
        // later either.
        for (int i = 0; i < 60; i++, Thread.sleep(5)) AppHost.idle(100);
        assertNull(a.getDeviceInList(MAC, ConnectionType.REMOTE));
        assertTrue(Constants.settingsSensorListModels.isEmpty());
    }
}
