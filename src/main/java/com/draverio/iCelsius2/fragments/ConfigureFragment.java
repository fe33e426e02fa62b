/*
 * Walks the user through configuring a sensor in a vertical stepper form that starts with a mode
 * step and a configure step and grows as choices are made. setMode inserts a scan or sampling
 * step. Scan results arriving through observer callbacks are parsed into an access point list that
 * feeds a selection step, and picking a network inserts a details step. sendCommandToSensor hands
 * the command to the host MainActivity, whose confirmation callback inserts an internet step for
 * local WiFi mode, plus account and association steps for remote mode. Account picking and the
 * accounts permission come back through activity and permission results into the account step.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.configureStep.AccountStep;
import com.draverio.iCelsius2.configureStep.ApDetailsStep;
import com.draverio.iCelsius2.configureStep.AssociateStep;
import com.draverio.iCelsius2.configureStep.ConfigureStep;
import com.draverio.iCelsius2.configureStep.DataLoggerStep;
import com.draverio.iCelsius2.configureStep.InternetStep;
import com.draverio.iCelsius2.configureStep.ScanStep;
import com.draverio.iCelsius2.configureStep.SelectApStep;
import com.draverio.iCelsius2.configureStep.SelectModeStep;
import com.draverio.iCelsius2.dataModel.AccessPoint;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.interfaces.MyObserver;
import com.draverio.iCelsius2.utils.WiFiConnector;
import com.google.android.gms.common.AccountPicker;

import ernestoyaquello.com.verticalstepperform.VerticalStepperFormView;
import ernestoyaquello.com.verticalstepperform.listener.StepperFormListener;

import java.util.ArrayList;
import java.util.List;

public class ConfigureFragment extends Fragment implements StepperFormListener, MyObserver {

    /**
     * Resolved from the activity's device list by the current MAC address with WiFi connection
     * type, both on attach and again when the view is created.
     */
    public ICelsiusModel configuringModel;
    /**
     * Accumulates parsed networks across scan messages and is cleared only before a rescan, so
     * entries are appended without removing duplicates.
     */
    private final List<AccessPoint> accessPointList = new ArrayList<>();
    private VerticalStepperFormView verticalStepperForm;
    /**
     * Mode 2 is local WiFi, mode 3 is remote server, and any other value, including this default
     * 0, is treated as data logger mode by getModeString and onCommandSent.
     */
    private int mode = 0;
    /**
     * Shown in the data logger message when setSampling was never called.
     */
    private int sampling = 30;
    /**
     * Number of rescans allowed when a scan yields no usable network; with 1, an empty first scan
     * is retried once, and an empty second scan still opens the selection step with just the
     * "Other" entry.
     */
    private final int MAX_SCAN_ATTEMPT = 1;
    private int currentScanAttempt = 0;

    private AccessPoint selectedAccessPoint;
    private MainActivity activity;

    private ScanStep scanStep;
    private SelectApStep selectApStep;
    /**
     * Self-reference used inside the anonymous Runnables, where this refers to the Runnable
     * instead of the fragment.
     */
    private ConfigureFragment configureFragment;
    private InternetStep internetStep;
    private AccountStep accountStep;
    private AssociateStep associateStep;
    private ConfigureStep configureStep;

    /**
     * Set in onActivityResult when the picked name matches a device account, and read by
     * startRemoteServer.
     */
    public Account selectedAccount = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure, container, false);
        configureFragment = this;

        // onAttach has already set activity, because onAttach runs before onCreateView; unlike
        // onAttach, this lookup is not guarded by a non-empty MAC address.
        configuringModel = activity.getDeviceInList(activity.getCurrentMacAddress(), ConnectionType.WIFI);

        SelectModeStep selectModeStep = new SelectModeStep(this, "Select Mode", configuringModel.isRezoltDevice());

        configureStep = new ConfigureStep(this,"Configure");

       verticalStepperForm =(VerticalStepperFormView)view.findViewById(R.id.stepperForm);
        // The form starts with only two steps, mode at index 0 and configure at index 1, and later
        // steps are inserted at indexes 1 to 6. Step buttons are hidden, so the form moves forward
        // only through goToNextStep calls such as those in setMode, setSelectedAccessPoint and
        // sendCommandToSensor.
        verticalStepperForm.setup(this, selectModeStep, configureStep)
                .displayStepButtons(false).init();
        verticalStepperForm.hideBottomNavigation();
        verticalStepperForm.scrollToOpenStepIfNecessary(true);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        activity = (MainActivity) context;
        // Registers for the activity's observer callbacks; onDetach removes the registration, so
        // callbacks reach this fragment only while it is attached.
        activity.addBeaconObserver(this);

        if (activity.getCurrentMacAddress().length() > 0) {
            configuringModel = activity.getDeviceInList(activity.getCurrentMacAddress(), ConnectionType.WIFI);
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.activity.removeBeaconObserver(this);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used by getAccountsForOreoAndHigh for the account picker.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                AccountManager am = AccountManager.get(activity);
                // The picker returns only a name, so it is matched against the device's Google
                // accounts to obtain the Account object; if nothing matches, no state changes and
                // the form does not advance.
                Account[] accounts = am.getAccountsByType("com.google");

                for (Account acc : accounts) {
                    if (accountName.equals(acc.name)) {
                        selectedAccount = acc;
                        // The account step exists only after onCommandSent has run in mode 3.
                        accountStep.accountSelected = true;
                        accountStep.updateAccountSelected(acc.name);
                        accountStep.markAsCompleted(true);
                        verticalStepperForm.goToNextStep(true);

                        // store the selected google account in the settings
                        ICelsius.getInstance().updateSettings("googleAccount", acc.name);
                        break;
                    }
                }
            }
        } else if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("getAuth", "request code 123 called, get auth again");
                // When the activity for request code 123 returns OK, the association step requests
                // its auth token again.
                associateStep.getAuthToken();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10001 is the code passed to requestPermissions in checkAccountPermission; only the first
        // permission's result is checked.
        if (requestCode == 10001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The account step loads accounts only when GET_ACCOUNTS is the first permission
                // and was granted.
                if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)) {
                    accountStep.getAccounts();
                }
            }
        }
    }

    /**
     * Completion and cancellation of the form are ignored, so nothing happens when the last step
     * finishes.
     */
    @Override
    public void onCompletedForm() {

    }

    @Override
    public void onCancelledForm() {

    }

    @Override
    public void onCommandSent() {
        // The form is changed inside runOnUiThread because its views may only be modified on the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String messageToShow;
                if (mode == 2) {
                    internetStep = new InternetStep(configureFragment, "Configuration Complete");
                    // The indexes 4, 5 and 6 follow the steps already inserted at 1, 2 and 3 by
                    // setMode, onScanApComplete and setSelectedAccessPoint.
                    verticalStepperForm.addStep(4, internetStep);

                    messageToShow = "The request for configuring the sensor to Local WiFi mode has been sent successfully."
                            + " The sensor led should now be blinking in blue color.";
                } else if (mode == 3) {
                    accountStep = new AccountStep(configureFragment, "Select Account");
                    associateStep = new AssociateStep(configureFragment, "Associate Sensor");
                    internetStep = new InternetStep(configureFragment, "Connect to Internet");
                    verticalStepperForm.addStep(4, internetStep);
                    verticalStepperForm.addStep(5, accountStep);
                    verticalStepperForm.addStep(6, associateStep);

                    messageToShow = "The request for configuring the sensor to Remote mode has been sent successfully."
                            + " The sensor led should now blink in blue color for every sampling interval selected.";

                } else {
                    messageToShow = "The sensor is now configured in Data logger mode (LED will blink red during measurement)."
                            + "It will not establish any WiFi communication, but only store data every " + sampling
                            + " into the flash memory. In order to retrieve the data please press the WiFi button"
                            + " to get back to Direct Mode (Green LED) and simply connect the sensor with the App.";
                }

                // Replaces the "Please wait" text that sendCommandToSensor placed on the configure
                // step.
                configureStep.commandSent(messageToShow);
            }
        });
    }

    @Override
    public void onAccessPointReceived(String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (msg.contains("&SSID=")) {
                    // The text from the first '&' onward is kept and its last character dropped
                    // before splitting on "&SSID=". When that first '&' opens an "&SSID=" marker,
                    // the first split piece is empty and is skipped by the length test below.
                    String list = msg.substring(msg.indexOf("&"));
                    list = list.substring(0, list.length() - 1);
                    String[] accessPointString = list.split("&SSID=");

                    for (String singleAp : accessPointString) {
                        // Pieces of five characters or fewer are skipped as too short to describe
                        // a network.
                        if (singleAp.length() > 5) {
                            // Each "&&" pair is replaced with the single character U+23E0 before
                            // the piece is handed to the AccessPoint constructor.
                            singleAp = singleAp.replace("&&", "\u23e0");
                            try {
                                AccessPoint accessPoint = new AccessPoint(singleAp);
                                // Only networks with a security value of 3 or less are listed. A
                                // piece that fails to parse is logged and skipped, and the rest
                                // are still processed.
                                if (accessPoint.getSecurity() <= 3)
                                    accessPointList.add(accessPoint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onScanApComplete() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A manual "Other" entry is appended after every scan, so a list size above 1
                // means at least one real network was parsed.
                AccessPoint other = new AccessPoint();
                other.setName("Other");
                other.setChannel(1);
                other.setSecurity(10);
                other.setSelected(false);
                other.setRssi(100);
                accessPointList.add(other);

                if (accessPointList.size() > 1) {

                    // scanned keeps a late or repeated completion from inserting a second
                    // selection step.
                    if (!scanStep.scanned) {
                        selectApStep = new SelectApStep(configureFragment, "Select Access Points");
                        verticalStepperForm.addStep(2, selectApStep);
                        selectApStep.updateAccessPointList(accessPointList);
                        scanStep.scanned = true;
                        scanStep.markAsCompleted(true);

                    }

                } else {
                    if (currentScanAttempt < MAX_SCAN_ATTEMPT) {
                        // The list is cleared before rescanning so this "Other" entry is not
                        // counted twice; the next completion appends it again.
                        accessPointList.clear();
                        currentScanAttempt++;
                        scanForAccessPoints();
                    } else {
                        if (!scanStep.scanned) {
                            selectApStep = new SelectApStep(configureFragment, "Select Access Points");
                            verticalStepperForm.addStep(2, selectApStep);
                            selectApStep.updateAccessPointList(accessPointList);
                            scanStep.scanned = true;
                            scanStep.markAsCompleted(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAccountsPermission(boolean accountsPermission) {
        if (accountsPermission) {
            accountStep.getAccounts();
        }
    }

    /**
     * The scan itself is started by switching the activity's WiFi connector to SCAN mode. Results
     * come back through onAccessPointReceived, and onScanApComplete signals the end of the scan.
     */
    public void scanForAccessPoints() {
        Log.e("scanForAccessPoints", "scan send");
        //send scan command
        activity.setModeForWiFiConnector(WiFiConnector.CurrentMode.SCAN);
    }

    /**
     * Inserts a details step at index 3, marks the selection step done and advances.
     * sendCommandToSensor later reads the stored network's name for modes 2 and 3.
     */
    public void setSelectedAccessPoint(AccessPoint selectedAccessPoint) {
        this.selectedAccessPoint = selectedAccessPoint;
        ApDetailsStep apDetailsStep = new ApDetailsStep(this, "Configuration params");
        apDetailsStep.accessPoint = selectedAccessPoint;
        verticalStepperForm.addStep(3, apDetailsStep);
        selectApStep.markAsCompleted(true);
        verticalStepperForm.goToNextStep(true);
    }

    public void setMode(int mode) {
        this.mode = mode;

        // Modes 2 and 3 both need a network, so they get a scan step; any other mode gets a
        // sampling step at the same index.
        if (mode == 2 || mode == 3) {
            //regarding scan step
            scanStep = new ScanStep(this, "Scan Access Point");
            verticalStepperForm.addStep(1, scanStep);
        } else {
            DataLoggerStep dataLoggerStep = new DataLoggerStep(this, "Select Sampling");
            verticalStepperForm.addStep(1, dataLoggerStep);
        }
        verticalStepperForm.goToNextStep(true);
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    public int getMode() {
        return mode;

    }

    /**
     * The notice is set before the command is sent and the form advances to the configure step;
     * onCommandSent later replaces it with the mode's result message.
     */
    public void sendCommandToSensor(String command) {
        String messageToShow = "Configuring sensor to " + getModeString();

        if (mode == 2 || mode == 3) {
            messageToShow += ". Network selected for the configuration is " + selectedAccessPoint.getName();
        }

        messageToShow += ". Please wait";
        configureStep.setInfo(messageToShow);

        activity.sendCommandToSensor(command);
        verticalStepperForm.goToNextStep(true);
    }

    private String getModeString() {
        if (mode == 2) {
            return "Local WiFi mode";
        } else if (mode == 3) {
            return "Remote server mode";
        } else {
            return "Data logger mode";
        }
    }

    /**
     * The listener callbacks from here to onReceptorNotificationReceived are left empty, so those
     * events do not affect this form.
     */
    @Override
    public void onDeviceFound() {

    }

    @Override
    public void onNoDevice() {

    }

    @Override
    public void onDeviceSelected(String macAddress, ConnectionType connectionType) {

    }

    @Override
    public void onICelsiusWiFiData(String data) {

    }

    @Override
    public void onICelsiusBluetoothData(String data) {

    }

    @Override
    public void onICelsiusRemoteData(String data) {

    }

    @Override
    public void onEZDataUpdated(String data) {

    }

    @Override
    public void onDualEZUpdated(String data) {

    }

    @Override
    public void onBatteryReceived(int battery, String macAddress) {

    }

    @Override
    public void onTiltNotificationReceived(String data) {

    }

    @Override
    public void onTiltBeaconNotificationReceived(String data) {

    }

    @Override
    public void onProbeChanged(String macAddress) {

    }

    @Override
    public void onReceptorNotificationReceived(String data) {

    }

    /**
     * When the permission is already held, accounts load at once. Otherwise the result arrives in
     * onRequestPermissionsResult, and a rationale dialog is shown first when the system asks for
     * one.
     */
    public void checkAccountPermission() {
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {

            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                // Show an explanatory UI to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! Then re-request the
                // permission.
                new AlertDialog.Builder(activity)
                        .setTitle("Account Permission")
                        .setMessage("The app requires the account permission to continue. This is to associate the remote sensor to a google account")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                                        10001);
                            }
                        })
                        .show();

            } else {

                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                        10001);
            }

        } else {
            accountStep.getAccounts();
        }
    }

    /**
     * Opens the system account picker restricted to Google accounts and set to always prompt; the
     * choice returns to onActivityResult with request code 1000.
     */
    public void getAccountsForOreoAndHigh() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{
                "com.google"
        }, true, null, null, null, null);
        startActivityForResult(intent, 1000);
    }

    /**
     * Leaves the configuration flow by delegating to the activity's back handling.
     */
    public void BackToDashboard() {
        activity.onBackPressed();
    }

    public void startRemoteServer(){
        // selectedAccount is only set when a picked account matches in onActivityResult. Remote
        // mode is switched on, as the Settings switch does, so the server's data is polled.
        ICelsius.getInstance().updateSettings("remoteActive", true);
        activity.startRemoteServer(selectedAccount.name);
    }
}
