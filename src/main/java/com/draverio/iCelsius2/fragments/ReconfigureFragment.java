/*
 * Walks the user through moving a connected sensor to another Wi-Fi network, or into data-logger
 * mode, with a row of progress steps. Two seconds after the view is built an options dialog
 * appears. The network options start an access-point scan that reports back through onWifiScan,
 * and a join dialog then builds a command string that the host MainActivity's iCelsiusWifi object
 * sends. The later callbacks onCommandSent and onSsidReConnected store the new mode, poll until
 * the sensor returns and start a Google account token request whose token goes back to
 * iCelsiusWifi. The fields mode, SSID and configuringMacAddress carry the user's choices between
 * these steps.
 */
package com.draverio.iCelsius2.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.activity.MainActivity;
import com.draverio.iCelsius2.adapter.AccessPointAdapter;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.interfaces.OnWifiScanResultListener;
import com.draverio.iCelsius2.interfaces.WifiScannerInterface;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.wifi.WifiAccessPoint;
import com.draverio.iCelsius2.utils.wifi.WifiDevice;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

public class ReconfigureFragment extends Fragment implements OnWifiScanResultListener, AccountManagerCallback {
    /**
     * Taken from the host activity in onAttach and set to null in onDetach, so it is only usable
     * while the fragment is attached.
     */
    private WifiScannerInterface wifiScannerInterface;
    private AccessPointAdapter adapter;
    private ListView listView;
    private View scanAccessPointsView;
    private View gotoWifiSettingsLayout;
    private View receiveDataLayout;
    private View receiveDataImage;
    private View receiveDataProgress;
    private TextView gotoWifiSettingsText;
    private ImageView scanAccessPointImage;
    private ProgressBar scanAccessPointProgress;
    private View sendingPacketLayout;
    private View sendingPacketProgress;
    private View sendingPacketImage;
    private View gotoWifiSettingsProgress;
    private View gotoWifiSettingsImage;
    /**
     * Created in onCreateView. It runs the delayed options dialog and the success poll, and
     * onDetach clears all of its pending callbacks.
     */
    private Handler handler;
    /**
     * Case matters here: most branches test equals("Local"), while CommMode and the stored mode
     * compare the lower-cased value. The remote option sets "remote" and nothing in this class
     * sets it back, so remote mode lasts for the rest of this fragment's life.
     */
    private String mode = "Local";
    /**
     * Name of the network the sensor is being moved to. Either join button sets it, and it is
     * later shown in the reconnect text and the success message.
     */
    private String SSID = "";
    /**
     * Connector views revealed step by step: view1 when a scan starts and view2 when a command is
     * being sent. view3 is only looked up.
     */
    private View view3;
    private View view2;
    private View view1;
    /**
     * MAC address of the Wi-Fi device present when the screen opened, or empty if there was none.
     * The success poll compares the returning device against it.
     */
    private String configuringMacAddress = "";
    /**
     * Holds this fragment so that anonymous listeners, whose own this is the listener, can pass
     * the fragment as the AccountManager callback.
     */
    private ReconfigureFragment fragment;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reconfigure, container, false);
        
        handler = new Handler();
        fragment = this;
        
        TextView headerText = view.findViewById(R.id.reconfigure_sensorName);
        // Reads the current device from Constants.ALLDEVICES for the header, so a current device
        // must already be set when this screen is created.
        headerText.setText(getString(R.string.sensor) + " " + Constants.ALLDEVICES.getCurrentDevice().getSerialNumber());
        
        // Records which sensor is being reconfigured before any command is sent, because
        // onCommandSent later removes the current Wi-Fi device.
        if (Constants.ALLDEVICES.getWifiDevice() != null) {
            configuringMacAddress = Constants.ALLDEVICES.getWifiDevice().getMacAddress();
        }
        
        final ProgressBar sensorCommunicationProgress = view.findViewById(R.id.reconfig_sensorCommunicationProgress);
        final ImageView sensorCommunicationDoneImage = view.findViewById(R.id.reconfig_sensorCommunicationDoneImage);
        scanAccessPointsView = view.findViewById(R.id.reconfig_scanningForAcccessPointsLayout);
        
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        view3 = view.findViewById(R.id.view3);
        
        // The sensor-communication step shows as progress for a fixed 2000 ms and is then marked
        // done before the options dialog opens. onDetach cancels this if the screen goes away
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // go to connection dialog
                sensorCommunicationProgress.setVisibility(View.GONE);
                sensorCommunicationDoneImage.setVisibility(View.VISIBLE);
                
                showConnectionOptions();
                
            }
        }, 2000);
        
        // The adapter is given this fragment. The list stays hidden until the first scan result
        // arrives in onWifiScan.
        adapter = new AccessPointAdapter(getContext(), this);
        listView = view.findViewById(R.id.accessPoint_listview);
        listView.setAdapter(adapter);
        listView.setVisibility(View.GONE);
        
        gotoWifiSettingsText = view.findViewById(R.id.reconfig_gotoWifiSettingsText);
        scanAccessPointImage = view.findViewById(R.id.scanAccessPointImage);
        scanAccessPointProgress = view.findViewById(R.id.scanAccessPointProgress);
        sendingPacketLayout = view.findViewById(R.id.recofig_sendingPacketLayout);
        sendingPacketProgress = view.findViewById(R.id.reconfig_sendingPacketProgress);
        sendingPacketImage = view.findViewById(R.id.reconfig_sendingPacketImage);
        gotoWifiSettingsProgress = view.findViewById(R.id.reconfig_gotoWifiSettingsProgress);
        gotoWifiSettingsImage = view.findViewById(R.id.reconfig_gotoWifiSettingsImage);
        gotoWifiSettingsLayout = view.findViewById(R.id.reconfig_gotoWifiSettingsLayout);
        receiveDataImage = view.findViewById(R.id.reconfig_receivingDataImage);
        receiveDataProgress = view.findViewById(R.id.reconfig_receivingDataProgress);
        receiveDataLayout = view.findViewById(R.id.reconfig_receivingDataLayout);
        
        return view;
    }
    
    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity, or the cast fails. Registering here lets scan and
        // command callbacks reach this fragment even before its view exists.
        wifiScannerInterface = ((MainActivity) getActivity()).iCelsiusWifi;
        wifiScannerInterface.addWifiScanner(this);
        super.onAttach(context);
    }
    
    @Override
    public void onDetach() {
        // Unregisters and cancels the pending options dialog and success poll, so none touches the
        // fragment after it leaves its activity.
        wifiScannerInterface.removeWifiScanner(this);
        wifiScannerInterface = null;
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }
    
    /**
     * Modal chooser for how the sensor should work. It cannot be dismissed by touching outside, so
     * the user leaves it through one of its buttons.
     */
    private void showConnectionOptions() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Fixes the window width at 100 pixels, with the height following the content.
            dialog.getWindow().setLayout(100, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        
        dialog.setCanceledOnTouchOutside(false);
        
        View view = View.inflate(getContext(), R.layout.view_wifisensoroption, null);
        
        View localWifiText = view.findViewById(R.id.localWifi);
        View remoteServerText = view.findViewById(R.id.remoteServer);
        View dataLoggerText = view.findViewById(R.id.dataLogger);
        View learnMoreBtn = view.findViewById(R.id.learnMore);
        
        View cancelBtn = view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel leaves the reconfiguration screen entirely by popping the fragment back
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        localWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local option leaves mode as it is (normally "Local"), reveals the scanning
                // row and asks the host to scan. Results come back through onWifiScan.
                scanAccessPointsView.setVisibility(View.VISIBLE);
                view1.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).iCelsiusWifi.scanAccessPoints();
                dialog.dismiss();
            }
        });
        
        remoteServerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanAccessPointsView.setVisibility(View.VISIBLE);
                view1.setVisibility(View.VISIBLE);
                // In remote mode both join dialogs ignore the user's picks and fill the command
                // with sampling 30, ULP 1 and store-and-forward off.
                mode = "remote";
                ((MainActivity) getActivity()).iCelsiusWifi.scanAccessPoints();
                
                dialog.dismiss();
            }
        });
        
        dataLoggerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The data logger option skips the network steps and goes straight to a
                // sampling-period picker.
                showDataLoggerDialog();
                
            }
        });
        
        learnMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Learn more leads back to this dialog when it is closed or cancelled.
                showLearnMoreDialog();
            }
        });
        
        dialog.setContentView(view);
        dialog.show();
    }
    
    private void showDataLoggerDialog() {
        // Stops receiving scan callbacks, since data-logger mode needs no access-point list.
        wifiScannerInterface.removeWifiScanner(this);
        
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        View view = View.inflate(getContext(), R.layout.dialog_samplingperiod, null);
        // The label array and the spinner adapter come from the same resource, so values[i] is the
        // label shown at spinner position i.
        final String[] values = getResources().getStringArray(R.array.accessPointSampling);
        final Spinner spinner = view.findViewById(R.id.samplingPeriodSpinner);
        ArrayAdapter<CharSequence> accessPointAdapter = ArrayAdapter.createFromResource(getContext(), R.array.accessPointSampling, android.R.layout.simple_spinner_item);
        accessPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(accessPointAdapter);
        // Defaults to position 3, which getSamplingValue maps to 30 seconds.
        spinner.setSelection(3);
        
        
        View okBtn = view.findViewById(R.id.sampling_okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the selected label together with its seconds from getSamplingValue; for
                // example, position 4 gives 60. Any position above 11 falls back to 30.
                dialog.dismiss();
                
                ((MainActivity) getActivity()).iCelsiusWifi.setDataLoggerMode(values[spinner.getSelectedItemPosition()], getSamplingValue(spinner.getSelectedItemPosition()));
                
            }
        });
        
        
        dialog.setContentView(view);
        dialog.show();
        
    }
    
    private void showLearnMoreDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = View.inflate(getContext(), R.layout.dialog_learnmore, null);
        
        View closeBtn = view.findViewById(R.id.learnmore_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showConnectionOptions();
                
            }
        });
        
        // Cancelling with Back acts like the close button and reopens the connection options.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                showConnectionOptions();
            }
        });
        
        dialog.setContentView(view);
        dialog.show();
        
        
    }
    
    /**
     * Join dialog for a network typed in by hand rather than picked from the scan list. It
     * validates the inputs first, then builds and sends the same command as showConnectionDialog.
     */
    public void showOtherConnectionDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = View.inflate(getContext(), R.layout.dialog_joinotheraccesspoint, null);
        final TextView ssid = view.findViewById(R.id.dialog_joinOtherapSSIDText);
        final Spinner securitySpinner = view.findViewById(R.id.dialog_joinOtherapSecuritySpinner);
        final Spinner samplingSpinner = view.findViewById(R.id.dialog_joinOtherapSamplingSpinner);
        final Spinner connectionSpinner = view.findViewById(R.id.dialog_joinOtherapConnectionSpinner);
        final TextView password = view.findViewById(R.id.dialog_joinOtherapPassword);
        final Switch sfSwitch = view.findViewById(R.id.dialog_joinOtherapSFSwitch);
        
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the security spinner means no password: the field is disabled, and
                // the password is neither validated nor put into the command.
                password.setEnabled(position > 0);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            
            }
        });
        
        Button joinBtn = view.findViewById(R.id.dialog_joinOtherapJoinBtn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID must be non-empty, and so must the password unless security is off.
                if (validate(ssid.getText().toString(), securitySpinner.getSelectedItemPosition() > 0 ? password.getText().toString() : null)) {
                    // SSID is kept for the reconnect text and the success message shown by later
                    // callbacks.
                    SSID = ssid.getText().toString();
                    
                    // Hides the list and starts the sending row; onCommandSent later swaps its
                    // progress bar for the done image.
                    listView.setVisibility(View.GONE);
                    sendingPacketImage.setVisibility(View.GONE);
                    sendingPacketLayout.setVisibility(View.VISIBLE);
                    sendingPacketProgress.setVisibility(View.VISIBLE);
                    view2.setVisibility(View.VISIBLE);
                    
                    //compileCommand to send to local wifi
                    String command;
                    String ssidPart = "ChangeSSID=" + ssid.getText().toString();
                    String wpaPart = "";
                    String commMode;
                    String samplingPart, ulpPart;
                    String sfPart;
                    
                    // Local gives CommMode=2; any other mode gives CommMode=3.
                    if (mode.toLowerCase().equals("local")) {
                        commMode = "&CommMode=2";
                    } else {
                        commMode = "&CommMode=3";
                    }
                    
                    // In local mode the sampling value is the label's text before its first space,
                    // so a label "15 seconds" gives ChangeSampling=15. A label with no space makes
                    // substring throw.
                    String samplingLabel = String.valueOf(samplingSpinner.getSelectedItem());
                    if (mode.equals("Local")) {
                        samplingPart = "&ChangeSampling=" + samplingLabel.substring(0, samplingLabel.indexOf(" "));
                    } else {
                        samplingPart = "&ChangeSampling=30";
                    }
                    
                    if (mode.equals("Local")) {
                        // Local mode sends the connection spinner's selected item as it is; remote
                        // mode always sends 1.
                        ulpPart = "&ChangeULP=" + connectionSpinner.getSelectedItem();
                    } else {
                        ulpPart = "&ChangeULP=1";
                    }
                    
                    if (securitySpinner.getSelectedItemPosition() > 0) {
                        wpaPart = "&ChangeWpa=" + password.getText().toString();
                    }
                    
                    
                    // Store-and-forward follows the switch in local mode but is forced off in
                    // remote mode, where the switch is also disabled.
                    if (sfSwitch.isChecked()) {
                        sfPart = "&ChangeStoreAndForward=1";
                    } else {
                        sfPart = "&ChangeStoreAndForward=0";
                    }
                    
                    if (!mode.equals("Local")) {
                        sfPart = "&ChangeStoreAndForward=0";
                    }
                    
                    // The parts go in a fixed order. For example, remote mode with SSID Home and
                    // no security gives
                    // ChangeSSID=Home&CommMode=3&ChangeSampling=30&ChangeULP=1&ChangeStoreAndForward=0;
                    // with security, the ChangeWpa part follows the SSID.
                    command = ssidPart + wpaPart + commMode + samplingPart + ulpPart + sfPart;
                    // The logged text leaves out the ChangeWpa part, so the password is not
                    // written to the log.
                    Log.e("Command", ssidPart + commMode + samplingPart + ulpPart + sfPart);
                    
                    // change mode and send command
                    int duration = getTimeInMilliseconds(String.valueOf(samplingSpinner.getSelectedItem()));
                    // The wait duration comes from the sampling label even in remote mode, where
                    // the command itself always says 30. The password text is passed even when
                    // security is off, alongside the boolean that says whether it is on.
                    sendChangeToLocalCommandToSensor(command, ssid.getText().toString(), securitySpinner.getSelectedItemPosition() > 0, password.getText().toString(), duration);
                    dialog.dismiss();
                    
                }
            }
        });
        
        
        // Defaults differ by mode: remote preselects sampling position 3 and connection position 1
        // and locks the store-and-forward switch, while local preselects positions 2 and 0.
        if (!mode.equals("Local")) {
            samplingSpinner.setSelection(3);
            connectionSpinner.setSelection(1);
            sfSwitch.setEnabled(false);
        } else {
            samplingSpinner.setSelection(2);
            connectionSpinner.setSelection(0);
        }
        
        dialog.setContentView(view);
        dialog.show();
        
        
    }
    
    /**
     * Shows one toast per empty field, so both can appear at once. Returns false if either field
     * is empty; a null password (an open network) is not checked.
     */
    private boolean validate(String ssid, String password) {
        boolean isValid = true;
        
        if (ssid.length() == 0) {
            Toast.makeText(getContext(), "SSID name should be entered.", Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        
        if (password != null && password.length() == 0) {
            Toast.makeText(getContext(), "password is required.", Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Join dialog for an access point from the scan list. It shows the point's SSID and hides the
     * password field when the point's security value is "1". On join it builds and sends the
     * command the same way as showOtherConnectionDialog, without checking the fields.
     */
    public void showConnectionDialog(final WifiAccessPoint accessPoint) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        View view = View.inflate(getContext(), R.layout.dialog_joinaccesspoint, null);
        
        TextView ssidText = view.findViewById(R.id.joinapdialog_ssid);
        ssidText.setText(accessPoint.getSsid());
        
        final EditText password = view.findViewById(R.id.joinapdialog_password);
        if (accessPoint.getSecurity().equals("1")) {
            password.setVisibility(View.GONE);
            
        }
        
        final Spinner samplingSpinner = view.findViewById(R.id.joinapdialog_samplingSpinner);
        final Spinner connectionSpinner = view.findViewById(R.id.joinapdialog_connectionSpinner);
        final Switch sfSwitch = view.findViewById(R.id.joinapdialog_storeAndForwardSwitch);
        
        // Both spinners get their entries here from resources, so the positions set below refer to
        // the accessPointSampling and connectionPeriod arrays.
        ArrayAdapter<CharSequence> accessPointAdapter = ArrayAdapter.createFromResource(getContext(), R.array.accessPointSampling, android.R.layout.simple_spinner_item);
        accessPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        samplingSpinner.setAdapter(accessPointAdapter);
        
        ArrayAdapter<CharSequence> connectionPeriodAdapter = ArrayAdapter.createFromResource(getContext(), R.array.connectionPeriod, android.R.layout.simple_spinner_item);
        connectionPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionSpinner.setAdapter(connectionPeriodAdapter);
        
        Button joinBtn = view.findViewById(R.id.joinapdialog_joinBtn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSID = accessPoint.getSsid();
                listView.setVisibility(View.GONE);
                sendingPacketImage.setVisibility(View.GONE);
                sendingPacketLayout.setVisibility(View.VISIBLE);
                sendingPacketProgress.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
                
                //compileCommand to send to local wifi
                String command;
                String ssidPart = "ChangeSSID=" + accessPoint.getSsid();
                String wpaPart = "";
                String commMode;
                String samplingPart, ulpPart;
                String sfPart;
                
                if (mode.toLowerCase().equals("local")) {
                    commMode = "&CommMode=2";
                } else {
                    commMode = "&CommMode=3";
                }
                
                String samplingLabel = String.valueOf(samplingSpinner.getSelectedItem());
                if (mode.equals("Local")) {
                    samplingPart = "&ChangeSampling=" + samplingLabel.substring(0, samplingLabel.indexOf(" "));
                } else {
                    samplingPart = "&ChangeSampling=30";
                }
                
                if (mode.equals("Local")) {
                    ulpPart = "&ChangeULP=" + connectionSpinner.getSelectedItem();
                } else {
                    ulpPart = "&ChangeULP=1";
                }
                
                // A password part is added only when the point's security value is "3"; any other
                // value sends no ChangeWpa part.
                if (accessPoint.getSecurity().equals("3")) {
                    wpaPart = "&ChangeWpa=" + password.getText().toString();
                }
                
                
                if (sfSwitch.isChecked()) {
                    sfPart = "&ChangeStoreAndForward=1";
                } else {
                    sfPart = "&ChangeStoreAndForward=0";
                }
                
                if (!mode.equals("Local")) {
                    sfPart = "&ChangeStoreAndForward=0";
                }
                
                command = ssidPart + wpaPart + commMode + samplingPart + ulpPart + sfPart;
                Log.e("Command", ssidPart + commMode + samplingPart + ulpPart + sfPart);
                
                // change mode and send command
                int duration = getTimeInMilliseconds(String.valueOf(samplingSpinner.getSelectedItem()));
                
                // The same "3" test sets the security flag passed on to the host.
                sendChangeToLocalCommandToSensor(command, accessPoint.getSsid(), accessPoint.getSecurity().equals("3"), password.getText().toString(), duration);
                
                dialog.dismiss();
                
            }
        });
        
        
        dialog.setContentView(view);
        dialog.show();
        
        
        // These selections are made after show and are then set again by the if/else below, which
        // also disables store-and-forward in remote mode.
        samplingSpinner.setSelection(mode.equals("Local") ? 2 : 3);
        connectionSpinner.setSelection(!mode.equals("Local") ? 1 : 0);
        
        if (!mode.equals("Local")) {
            samplingSpinner.setSelection(3);
            connectionSpinner.setSelection(1);
            sfSwitch.setEnabled(false);
        } else {
            samplingSpinner.setSelection(2);
            connectionSpinner.setSelection(0);
        }

        
    }
    
    /**
     * Hands the command, the current mode and the network details to the host's Wi-Fi helper. It
     * does nothing once the fragment is detached and shows a toast if the call throws; progress
     * then continues through onCommandSent.
     */
    private void sendChangeToLocalCommandToSensor(final String command, final String ssid, final boolean security, final String password, int sleepDuration) {
        
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).iCelsiusWifi.sendChangeToLocalCommandToSensor(mode, command, ssid, security, password, sleepDuration);

            }
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "Failed to send mode change command to the iCelsius device", Toast.LENGTH_SHORT).show();
            }
        }

    }
    
    /**
     * Maps a sampling spinner position to seconds, from 5 at position 0 up to 7200 at position 11;
     * for example, position 6 gives 5 * 60 = 300. Any other position gives 30.
     */
    private int getSamplingValue(int position) {
        int seconds;
        switch (position) {
            case 0:
                seconds = 5;
                break;
            
            case 1:
                seconds = 10;
                break;
            
            case 2:
                seconds = 15;
                break;
            
            case 3:
                seconds = 30;
                break;
            
            case 4:
                seconds = 60;
                break;
            
            case 5:
                seconds = 120;
                break;
            
            case 6:
                seconds = 5 * 60;
                break;
            
            case 7:
                seconds = 10 * 60;
                break;
            
            case 8:
                seconds = 15 * 60;
                break;
            
            case 9:
                seconds = 30 * 60;
                break;
            
            case 10:
                seconds = 60 * 60;
                break;
            
            case 11:
                seconds = 120 * 60;
                break;
            
            default:
                seconds = 30;
                break;
        }
        return seconds;
    }
    
    
    /**
     * Parses a label of the form "<number> <unit>": "30 seconds" gives 30000, "5 Minutes" 300000
     * and "1 Hour" 3600000. Unit matching is case-sensitive, and a label naming none of these
     * units gets the 15000 default. A label with no space always throws, and a non-numeric first
     * word throws once a unit matches.
     */
    private int getTimeInMilliseconds(String item) {
        String value = item.substring(0, item.indexOf(" "));
        int returnValue = 15 * 1000; // 15 seconds
        if (item.contains("seconds")) {
            returnValue = Integer.valueOf(value) * 1000;
        } else if (item.contains("Minutes")) {
            returnValue = Integer.valueOf(value) * 60 * 1000;
        } else if (item.contains("Hour")) {
            // "Hour" also matches "Hours"; for example, "2 Hours" gives 7200000, well within int
            // range.
            returnValue = Integer.valueOf(value) * 60 * 60 * 1000;
        }
        
        return returnValue;
    }
    
    
    @Override
    public void onWifiScan(final String msg) {
        // Views may only change on the UI thread, so the list and scan row are updated through
        // runOnUiThread. The raw message goes to the adapter unparsed, and getActivity() must
        // still be non-null when this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateWifiList(msg);
                listView.setVisibility(View.VISIBLE);
                scanAccessPointImage.setVisibility(View.VISIBLE);
                scanAccessPointProgress.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    public void onCommandSent() {
        // Marks the sending step done, starts the reconnect step with a message naming SSID, and
        // records the chosen mode for the device that was connected.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setVisibility(View.GONE);
                sendingPacketImage.setVisibility(View.VISIBLE);
                sendingPacketLayout.setVisibility(View.VISIBLE);
                sendingPacketProgress.setVisibility(View.GONE);
                
                gotoWifiSettingsImage.setVisibility(View.GONE);
                gotoWifiSettingsLayout.setVisibility(View.VISIBLE);
                gotoWifiSettingsProgress.setVisibility(View.VISIBLE);
                
                
                String message = getString(R.string.reconfig1) + " " + SSID + ". " + getString(R.string.reconfig2);
                gotoWifiSettingsText.setText(message);
                
                // set sensor to local or remote mode
                if (Constants.ALLDEVICES.getWifiDevice() != null) {
                    try {
                        WifiDevice prevDevice = (WifiDevice) Constants.ALLDEVICES.getWifiDevice();
                        SensorDataModel sensorDataModel = prevDevice.getSensorDataModel();
                        
                        if (mode.toLowerCase().equals("local")) {
                            // The stored mode uses 1 for local and 2 for remote, unlike the
                            // CommMode values 2 and 3 that go into the command.
                            sensorDataModel.setCommMode(1);
                        } else if (mode.toLowerCase().equals("remote")) {
                            sensorDataModel.setCommMode(2);
                            
                        }
                        
                        // Any failure in the cast, the lookup or the database update is only
                        // printed, and the device is still removed below.
                        Constants.db.updateSensor(sensorDataModel.getSerialNumber(), sensorDataModel);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                    }
                    
                    
                }
                
                // The success poll treats a missing Wi-Fi device as still waiting, so a device
                // must be present again before that poll ends.
                Constants.ALLDEVICES.removeWifiDevice(-1);//remove current wifi device.
            }
        });
        
        
    }
    
    /**
     * Checks once a second until a Wi-Fi device exists. If its MAC address matches
     * configuringMacAddress it shows success; otherwise another sensor has appeared and the screen
     * is left. onDetach's removeCallbacksAndMessages stops the polling.
     */
    private Runnable showSuccessDialogRunnable = new Runnable() {
        @Override
        public void run() {
            
            if (Constants.ALLDEVICES.getWifiDevice() != null) {
                
                if (configuringMacAddress.equals(Constants.ALLDEVICES.getWifiDevice().getMacAddress())) {
                    showSuccessDialog(getString(R.string.nowYourSensorIs) + " " + SSID);
                    
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();// not the configuring sensor
                }
            } else {
                
                handler.postDelayed(this, 1000);
            }
        }
    };
    
    @Override
    public void onSsidReConnected() {
        // The visibility of the receiving-data row works as a once-only guard, so later reconnect
        // callbacks post no second poll and no second token request.
        if (receiveDataLayout.getVisibility() != View.VISIBLE) {
            
            gotoWifiSettingsImage.setVisibility(View.VISIBLE);
            gotoWifiSettingsProgress.setVisibility(View.GONE);
            
            
            receiveDataLayout.setVisibility(View.VISIBLE);
            receiveDataProgress.setVisibility(View.VISIBLE);
            receiveDataImage.setVisibility(View.GONE);
            
            // Polling starts at once and runs alongside the account token request.
            handler.post(showSuccessDialogRunnable);
            
            // google auth token
            getAuthToken();
            
        }
        
    }
    
    private void showSuccessDialog(String message) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so OK is the only way out. It resets the toolbar icon and pops this
        // screen.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        View view = View.inflate(getContext(), R.layout.dialog_reconfiguration_succeeded, null);
        
        TextView successMessage = view.findViewById(R.id.success_msg);
        successMessage.setText(message);
        
        View okBtn = view.findViewById(R.id.success_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).updateToolbarIcon(R.drawable.ic_info_black);
                
                dialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
                
            }
        });
        dialog.setContentView(view);
        dialog.show();
        
    }
    
    private void getAuthToken() {
        // Below Android O the app lists Google accounts itself through AccountManager. From O on
        // it launches the Google Play services account picker, whose result arrives in
        // onActivityResult with request code 1000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] accounts = accountManager.getAccountsByType(getString(R.string.comGoogle));
            showSelectAccountDialog(accounts);
        } else {
            Intent accountIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(accountIntent, 1000);
        }
        
    }
    
    private void showSelectAccountDialog(final Account[] accounts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.app_name));
        CharSequence[] options = {getString(R.string.selectAccount), getString(R.string.addAccount)};
        
        // Choosing an item acts at once: item 0 lists the existing accounts and item 1 asks
        // AccountManager to add one. Either path reports back to run() through fragment.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //Select account
                    showAvailableAccountDialog(accounts);
                    dialog.dismiss();
                    
                } else if (which == 1) {
                    AccountManager accountManager = AccountManager.get(getActivity());
                    accountManager.addAccount(getString(R.string.comGoogle), "ah", null, null, getActivity(), fragment, null);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    
    private void showAvailableAccountDialog(final Account[] accounts) {
        
        int i = 0;
        // Builds the display names in the same order as accounts, so the chosen index picks the
        // matching Account.
        final CharSequence[] options = new CharSequence[accounts.length];
        while (i < accounts.length) {
            options[i] = accounts[i].name;
            i++;
        }
        
        // With no accounts, a prompt to add one is shown instead of an empty list.
        if (options.length > 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setTitle(getString(R.string.accounts));
            alertBuilder.setCancelable(false);
            alertBuilder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    String chosenAccount = String.valueOf(options[which]);
                    AccountManager accountManager = AccountManager.get(getActivity());
                    // Requests a token for the chosen account, using the host activity for any
                    // prompts; the result reaches run().
                    accountManager.getAuthToken(accounts[which], "ah", null, getActivity(), fragment, null);
                    
                    dialog.dismiss();
                }
            });
            alertBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            alertBuilder.show();
            
        } else {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.accounts));
            builder.setMessage(getString(R.string.noGoogleAccount));
            builder.setPositiveButton(R.string.addAccount, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AccountManager accountManager = AccountManager.get(getActivity());
                    accountManager.addAccount(getString(R.string.comGoogle), "ah", null, null, getActivity(), fragment, null);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        
        
    }
    
    /**
     * Receives every AccountManager result started in this class, from both addAccount and
     * getAuthToken. A returned intent means the user must act, a missing or empty token restarts
     * account selection, and a real token is passed to the host's iCelsiusWifi.onGetAuthToken.
     */
    @Override
    public void run(AccountManagerFuture future) {
        try {
            // The callback runs once the operation has finished, so getResult returns the outcome
            // or throws one of the exceptions caught below.
            Bundle bundle = (Bundle) future.getResult();
            Intent intent = (Intent) bundle.get(android.accounts.AccountManager.KEY_INTENT);
            if (intent != null) {
                // User input required
                intent.setFlags(0);
                // Started from the activity, so its result goes to the activity's onActivityResult
                // rather than this fragment's, which only handles request code 1000.
                getActivity().startActivityForResult(intent, 123);
            } else {
                String token = bundle.getString(android.accounts.AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    // With no token, account selection starts again from getAuthToken.
                    getAuthToken();
                    
                } else {
                    if (token.length() == 0) {
                        getAuthToken();
                    } else {
                        ((MainActivity) getActivity()).iCelsiusWifi.onGetAuthToken(token);
                    }
                }
                
            }
        } catch (OperationCanceledException e) {
            // Cancellation and failures are only printed: no token is sent and the user is not
            // told.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }
        
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the account picker result; a cancelled pick sends nothing.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                AccountManager accountManager = AccountManager.get(getContext());
                Account[] accounts = accountManager.getAccountsByType(getString(R.string.comGoogle));
                // Maps the picked name back to an Account among the Google-type accounts. If none
                // matches, no token is requested.
                for (Account account : accounts) {
                    if (accountName.equals(account.name)) {
                        accountManager.getAuthToken(account, "ah", null, getActivity(), fragment, null);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Returns true when GET_ACCOUNTS is already granted, or when the device is below M and so
     * grants it at install. Otherwise it asks for the permission, first showing an explanation
     * when the system says one should be shown, and returns false. The answer arrives in
     * onRequestPermissionsResult with request code 1000.
     */
    private boolean checkAccountPermission() {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.GET_ACCOUNTS)) {
                    new AlertDialog.Builder(getContext()).setTitle("Permission required").setMessage("The app needs account permission to get a google account associate the sensor with.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, 1000);
                                }
                            }).show();
                    
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, 1000);
                    
                }
                return false;
                
            } else {
                return true;
            }
            
        } else {
            return true;
        }
        
        
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1000 is the one checkAccountPermission uses; a grant restarts the token
        // flow through getAuthToken.
        if (requestCode == 1000) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getAuthToken();
            }
        }
        
    }
}
