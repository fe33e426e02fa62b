/*
 * Collects the access point details for the sensor and builds the configuration command that the
 * fragment sends to it. accessPoint must be set before the step opens, because onStepOpened and
 * validation read its name and security code. Validation reports false until the continue button
 * has been pressed once, and after that it checks the name or password according to the security
 * code. The fragment's mode selects the sampling list and decides which command values are fixed
 * and which come from the user's choices.
 */
package com.draverio.iCelsius2.configureStep;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.AccessPoint;
import com.draverio.iCelsius2.fragments.ConfigureFragment;
import com.draverio.iCelsius2.utils.Helper;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ernestoyaquello.com.verticalstepperform.Step;

public class ApDetailsStep extends Step<Boolean> {

    private final ConfigureFragment fragment;
    /**
     * Public and assigned from outside; if it is still null, onStepOpened throws.
     */
    public AccessPoint accessPoint;
    private EditText name, password;
    private Spinner sampling, connection;
    private SwitchMaterial sfSwitch;
    /**
     * Set only by sendCommand and never cleared, so validation stays strict after the first send.
     */
    private boolean validatePassword = false;

    public ApDetailsStep(ConfigureFragment fragment, String title) {
        super(title);

        this.fragment = fragment;
    }

    @Override
    public Boolean getStepData() {
        return null;
    }

    @Override
    public void restoreStepData(Boolean data) {

    }

    @Override
    protected IsDataValid isStepDataValid(Boolean stepData) {
        // Before the first send, the step is invalid and shows no error message.
        if (validatePassword) {
            String error = "";
            boolean valid = false;
            // As the comments below note, code 10 needs only a name and code 1 is an open network;
            // every other code requires a password.
            if (accessPoint.getSecurity() == 10) {
                //password is optional, only the name is required
                if (name.getText().toString().length() == 0) {
                    //name cant be empty
                    error = "Access point name cant be empty.";
                } else {
                    //name is valid
                    valid = true;
                }
            } else {
                if (accessPoint.getSecurity() == 1) {
                    //open network, no password needed
                    valid = true;
                } else {
                    //password protected network
                    if (password.getText().toString().length() < 8) {
                        error = "Password should be minimum 8 characters.";
                    } else {
                        valid = true;
                    }
                }
            }
            return new IsDataValid(valid, error);
        } else {
            //command not yet sent
            return new IsDataValid(false);
        }
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    protected View createStepContentLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.step_apdetails, null, false);
        name = v.findViewById(R.id.configureStep_name);
        password = v.findViewById(R.id.configureStep_password);
        sampling = v.findViewById(R.id.configureStep_sampling);
        // In mode 2 the spinner gets the samplingLocal array; in other modes it keeps whatever the
        // layout supplies. The positions must line up with getLocalSampling or getSampling.
        if (fragment.getMode() == 2) {
            ArrayAdapter<String> spinnerAdapterlocal = new ArrayAdapter<>(
                    getContext(), android.R.layout.simple_spinner_item,
                    getContext().getResources().getStringArray(R.array.samplingLocal));
            spinnerAdapterlocal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sampling.setAdapter(spinnerAdapterlocal);
        }
        connection = v.findViewById(R.id.configureStep_connection);
        sfSwitch = v.findViewById(R.id.configureStep_switch);
        Button button = v.findViewById(R.id.configureStep_continue);
        // This button is the only route to sendCommand.
        button.setOnClickListener(v1 -> sendCommand());
        return v;
    }

    @Override
    protected void onStepOpened(boolean animated) {
        //set the listener to edittext
        if (!accessPoint.getName().equals("Other")) {
            name.setText(accessPoint.getName());
            name.setEnabled(false);
        }
        if (accessPoint.getSecurity() == 1) {
            //open network
            password.setEnabled(false);
        }

        // Every password edit re-runs validation, so the completed state follows the typed
        // password.
        if (accessPoint.getSecurity() != 10 && accessPoint.getSecurity() != 1) {
            //password protected network
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    markAsCompletedOrUncompleted(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // For code 10 only name edits trigger revalidation; password edits do not.
        if (accessPoint.getSecurity() == 10) {
            //only the name is validated
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    markAsCompletedOrUncompleted(true);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    private void sendCommand() {
        // Set before building, so later validations report real errors instead of a blanket false.
        // The command is built and sent without checking validity first.
        validatePassword = true;
        StringBuilder builder = new StringBuilder();
        // Name and password are appended exactly as typed; for example, "Home" with "pass1234"
        // gives "ChangeSSID=Home&ChangeWpa=pass1234".
        builder.append("ChangeSSID=").append(name.getText().toString());
        String wpaPart;
        // Code 10 sends a password only if one was typed, code 1 never sends one, and any other
        // code always sends one, even when it is empty.
        if (accessPoint.getSecurity() == 10) {
            if (password.getText().toString().length() > 0) {
                // password entered
                wpaPart = "&ChangeWpa=" + password.getText().toString();
            } else {
                // no password
                wpaPart = "";
            }
        } else {
            if (accessPoint.getSecurity() != 1) {
                //password protected network
                wpaPart = "&ChangeWpa=" + password.getText().toString();
            } else {
                //open network
                wpaPart = "";
            }
        }
        builder.append(wpaPart);
        // The mode decides CommMode: 2 in mode 2 and 3 in every other mode.
        if (fragment.getMode() == 2) {
            builder.append("&CommMode=2");
        } else {
            builder.append("&CommMode=3");
        }
        //store and forward, always off in mode 2
        String storeAndForward;
        if (sfSwitch.isChecked()) {
            storeAndForward = "&ChangeStoreAndForward=1";
        } else {
            storeAndForward = "&ChangeStoreAndForward=0";
        }
        // Mode 2 overrides the switch and always sends 0.
        if (fragment.getMode() == 2) {
            storeAndForward = "&ChangeStoreAndForward=0";
        }

        // Mode 3 maps the position through getSampling and any other mode through
        // getLocalSampling. For example, in mode 2 position 3 gives 30 and so
        // "&ChangeSampling=30".
        String samplingValue = String.valueOf(fragment.getMode() == 3 ? getSampling(sampling.getSelectedItemPosition()) : getLocalSampling(sampling.getSelectedItemPosition()));
        String sample;
        if (fragment.getMode() == 2) {
            sample = "&ChangeSampling=" + samplingValue;
        } else {
            sample = "&ChangeSampling=30";
        }
        builder.append(sample);
        //comm interval
        String commInterval;
        // The selected item's string form is appended, so an item "5" gives "&ChangeULP=5"; other
        // modes always send 1.
        if (fragment.getMode() == 2) {
            commInterval = "&ChangeULP=" + connection.getSelectedItem();
        } else {
            commInterval = "&ChangeULP=1";
        }
        builder.append(commInterval);
        // The parameter order is SSID, Wpa, CommMode, Sampling, ULP, StoreAndForward, then the
        // address.
        builder.append(storeAndForward);
        //set url
        builder.append("&Changewiboxaddress=").append(Helper.getRemoteServer()).append("/sensor/newSensorData&");
        String command = builder.toString();
        fragment.sendCommandToSensor(command);
    }

    /**
     * Positions 0 to 10 map to 5 through 3600. Any other position, including 11 or -1 when nothing
     * is selected, gives 7200.
     */
    private int getLocalSampling(int selectedItemPosition) {
        switch (selectedItemPosition) {
            case 0:
                return 5;
            case 1:
                return 10;
            case 2:
                return 15;
            case 3:
                return 30;
            case 4:
                return 60;
            case 5:
                return 120;
            case 6:
                return 300;
            case 7:
                return 600;
            case 8:
                return 900;
            case 9:
                return 1800;
            case 10:
                return 3600;
            default:
                return 7200;
        }
    }


    /**
     * Positions 0 to 7 map to 30 through 3600, and any other position gives 7200.
     */
    private int getSampling(int selectedItemPosition) {
        switch (selectedItemPosition) {
            case 0:
                return 30;
            case 1:
                return 60;
            case 2:
                return 120;
            case 3:
                return 300;
            case 4:
                return 600;
            case 5:
                return 900;
            case 6:
                return 1800;
            case 7:
                return 3600;
            default:
                return 7200;

        }
    }
}
