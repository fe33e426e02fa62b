/*
 * Runs the settings screen: it edits the temperature offset and unit, switches remote mode, lets
 * the user pick a Google account, gets an auth token for it through AccountManager, and links a
 * new sensor to that account on the remote server. Choosing an account calls getAuthToken, and the
 * result comes back in run(). From there the flow either opens a confirmation screen through
 * authLauncher, which asks for the token again, or passes the bundle to onGetAuthToken. When
 * addSensor has set sensorAddition, onGetAuthToken chains GetCookieTask and then AddSensorTask,
 * which share httpClient, authString and nameValuePairs. A self-reposting runnable redraws the
 * sensor list until onDetach.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.SettingsSensorListModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.DecimalInputFilter;
import com.draverio.iCelsius2.utils.Helper;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fragment passes itself as the AccountManagerCallback in getAuthToken, so every token result
 * arrives in run().
 */
public class SettingsFragment extends Fragment implements ActivityResultCaller, AccountManagerCallback<Bundle> {
    private EditText offset;
    private Group accountGroup, sensorGroup;
    private TextView googleAccount;
    private Button addAccountBtn;
    private View view;
    private MainActivity activity;
    /**
     * Set by the pre-Oreo dialog, by the accountsLauncher callback or by the lookup in addSensor,
     * and cleared when remote mode is switched off; getAuthToken always requests the token for
     * this account.
     */
    private Account selectedAccount;
    private boolean remoteModeActive = false;
    /**
     * An empty string means no account is linked; onCreateView loads it from the stored settings.
     */
    private String googleAccountStr = "";
    private SensorListAdapter adapter;

    /**
     * Reposts itself on the view with a 2000 ms delay, so the list redraws every two seconds
     * whether or not the data changed; only the removeCallbacks in onDetach stops it.
     */
    private final Runnable sensorListRunnable = new Runnable() {
        @Override
        public void run() {
            // refreshing the sensor list
            adapter.notifyDataSetChanged();

            // making this runnable to get called every 2 seconds
            view.postDelayed(this, 2000);
        }
    };
    /**
     * Registers a request for permission and set a callback for the results of that request
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A denial does nothing, so the user has to tap the account button again to retry.
                if (isGranted) {
                    getAccounts();
                }
            });

    /**
     * Registers an Activity Launcher with a callback to handle the Intent request and get the resultant data
     */
    private final ActivityResultLauncher<Intent> accountsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Cancelling the picker leaves the current selection unchanged. The
                            // picker returns only the account name under "authAccount", so the
                            // name is matched against the device's Google accounts to get an
                            // Account object.
                            if (result != null && result.getResultCode() == android.app.Activity.RESULT_OK) {
                                String accountName = result.getData().getExtras().getString("authAccount");
                                AccountManager accountManager = AccountManager.get(activity);

                                Account[] accounts = accountManager.getAccountsByType("com.google");
                                for (Account account : accounts) {
                                    // If no device account has the returned name, the label and
                                    // selectedAccount keep their earlier values and no token is
                                    // requested.
                                    if (accountName.equals(account.name)) {
                                        selectedAccount = account;
                                        googleAccountStr = accountName;
                                        googleAccount.setText(googleAccountStr);
                                        getAuthToken();
                                    }
                                }

                            }
                        }
                    });

    /**
     * The user may need to confirm the account before the token is issued; the token is requested again afterwards
     */
    private final ActivityResultLauncher<Intent> authLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // After the user approves access, the token is requested again and can now
                        // be returned directly; a cancel ends the flow but leaves sensorAddition
                        // set.
                        if (result != null && result.getResultCode() == android.app.Activity.RESULT_OK) {
                            getAuthToken();
                        }
                    });
    /**
     * Form fields for the addUserSensor POST. addSensor fills them on the UI thread and
     * AddSensorTask reads them on a background thread.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<>();
    /**
     * Token saved by onGetAuthToken and added to the login URL by GetCookieTask.
     */
    private String authString = "";
    /**
     * GetCookieTask creates this client and AddSensorTask reuses it, so the POST runs with the
     * cookie store the login request filled.
     */
    private DefaultHttpClient httpClient;
    /**
     * True between addSensor and the moment a token arrives; it tells onGetAuthToken to go on to
     * the server calls instead of only finishing account setup.
     */
    private boolean sensorAddition = false;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        activity = (MainActivity) getActivity();
        // settingsGet returns Object, so these casts depend on the stored types; the defaults are
        // remote mode off and no account.
        remoteModeActive = (boolean) ICelsius.getInstance().settingsGet("remoteActive", false);
        googleAccountStr = (String) ICelsius.getInstance().settingsGet("googleAccount", "");

        RecyclerView sensorsRv = view.findViewById(R.id.settings_sensorList);
        adapter = new SensorListAdapter();
        sensorsRv.setAdapter(adapter);
        sensorsRv.setHasFixedSize(true);

        offset = view.findViewById(R.id.settings_offset);
        // The offset is saved only when the keyboard's Done action fires; typing alone does not
        // change Helper's offset.
        offset.setFilters(new InputFilter[]{new DecimalInputFilter(2)});
        offset.setText(String.valueOf(Helper.getTempOffset()));
        offset.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String offsetString = offset.getText().toString();
                    // Empty text keeps the previous offset, and text that fails Float.parseFloat,
                    // such as a lone "-", is caught and logged.
                    if (!offsetString.isEmpty()) {
                        try {
                            Helper.setTempOffset(Float.parseFloat(offsetString));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returning false marks the action as not consumed, so the default Done handling
                // still runs.
                return false;
            }
        });


        googleAccount = view.findViewById(R.id.settings_googleAccount);
        googleAccount.setText(googleAccountStr);

        accountGroup = view.findViewById(R.id.settingsAddAccountGroup);
        // INVISIBLE rather than GONE keeps the group's space in the layout when remote mode is
        // off.
        toggleRemoteModeActive(remoteModeActive);

        sensorGroup = view.findViewById(R.id.settings_addSensorGroup);
        // Needs both remote mode and a saved account; for example, remote on with an empty account
        // keeps the sensor controls hidden.
        toggleSensorGroup(remoteModeActive && googleAccount.getText().toString().length() > 0);

        addAccountBtn = view.findViewById(R.id.settings_addAccount);
        addAccountBtn.setText(googleAccountStr.equals("") ? " Add Account" : "Change Account");
        addAccountBtn.setOnClickListener(v -> checkAccountPermission());

        SwitchMaterial remoteSwitch = view.findViewById(R.id.settings_remoteSwitch);
        remoteSwitch.setChecked(remoteModeActive);
        // Switching on only shows the account group, because the sensor group waits for a token.
        // Switching off clears the stored account, the selection and the sensor controls, and
        // calls startRemoteServer with an empty name.
        remoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            remoteModeActive = isChecked;
            ICelsius.getInstance().updateSettings("remoteActive", remoteModeActive);
            toggleRemoteModeActive(isChecked);

            if (!remoteModeActive) {
                googleAccountStr = "";
                ICelsius.getInstance().updateSettings("googleAccount", googleAccountStr);
                googleAccount.setText("");
                addAccountBtn.setText(R.string.addAccount);
                toggleSensorGroup(false);
                selectedAccount = null;
                activity.startRemoteServer("");
            }
        });

        ChipGroup chipGroup = view.findViewById(R.id.settings_chipGroup);
        chipGroup.check(Helper.isCelsius ? R.id.celsius : R.id.farhenheit);
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                // One chip is always checked (selectionRequired): any id other than the Celsius
                // chip selects Fahrenheit.
                Helper.isCelsius = checkedId == R.id.celsius;
                ICelsius.getInstance().updateSettings("measurementUnit", Helper.isCelsius);
                // After a unit change the activity converts the graph values, and the offset field
                // is refilled because Helper.getTempOffset is read again under the new unit.
                activity.convertGraphValuesForSensors();
                offset.setText(String.valueOf(Helper.getTempOffset()));
            }
        });

        Button addSensor = view.findViewById(R.id.settings_addSensor);
        addSensor.setOnClickListener(v -> showSensorDataDialog());

        // passing this along with its reference so that we can remove this later when the fragment is deattached
        view.post(sensorListRunnable);

        return view;
    }

    /**
     * COntrols the visibility of the Remote Mode options
     *
     * @param show true/false
     */
    private void toggleRemoteModeActive(boolean show) {
        // INVISIBLE keeps the account group's space in the layout instead of collapsing it.
        accountGroup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Controls the visibility of the adding sensor options
     *
     * @param show true/false
     */
    private void toggleSensorGroup(boolean show) {
        // INVISIBLE keeps the sensor group's space in the layout instead of collapsing it.
        sensorGroup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * When the fragment is detached from the activity
     */
    @Override
    public void onDetach() {
        // removing the callback to stop the periodic list refresh
        view.removeCallbacks(sensorListRunnable);
        // The runnable must be removed before the fragment leaves the activity, or it would keep
        // reposting itself and calling the adapter.
        super.onDetach();
    }

    /**
     * Get the result from the access token generating intent
     *
     * @param future the pending result of the token request
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // AccountManager calls this on the main thread because getAuthToken passes a null handler;
        // the request has already finished, so getResult returns at once.
        try {
            Bundle bundle = future.getResult();
            // A KEY_INTENT in the bundle means the user must approve access first; without it the
            // bundle holds the token.
            Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
            if (intent != null) {
                intent.setFlags(0); // clear the intent's flags
                authLauncher.launch(intent);
            } else {
                onGetAuthToken(bundle);
            }
        } catch (Exception e) {
            // A cancelled request, an authentication failure or an I/O failure is logged, and the
            // flow stops without telling the user.
            e.printStackTrace();
        }
    }

    /**
     * Check for runtime account permission
     */
    public void checkAccountPermission() {
        // There are three paths: if the permission is already granted, accounts are listed at
        // once; after an earlier denial a rationale dialog comes first; otherwise the system
        // prompt opens, and its grant callback lists the accounts.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            getAccounts();
        } else {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogeTheme);
                alertDialog.setTitle("Account Permission");
                alertDialog.setMessage("The app requires the account permission to continue. This is to associate the remote sensor to a google account");
                alertDialog.setPositiveButton("OK", (dialog, which) -> requestPermissionLauncher.launch(Manifest.permission.GET_ACCOUNTS));
                alertDialog.show();
            } else {
                // ask for permission
                requestPermissionLauncher.launch(Manifest.permission.GET_ACCOUNTS);
            }
        }
    }

    /**
     * Get google accounts
     */
    private void getAccounts() {
        // Below Oreo, accounts are read directly and shown in a dialog. From Oreo on, the Play
        // services account picker is started and its result returns through accountsLauncher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // for verson below Oreo
            AccountManager accountManager = AccountManager.get(getContext());
            Account[] accounts = accountManager.getAccountsByType("com.google");

            // names lines up with accounts by index, so the tapped position `which` maps straight
            // back to an Account.
            CharSequence[] names = new CharSequence[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogeTheme);
            alertDialogBuilder.setTitle("Choose Account");
            // A tap sets selectedAccount at once. OK commits whatever selectedAccount holds and
            // does nothing if it is null.
            alertDialogBuilder.setSingleChoiceItems(names, -1, (dialog, which) -> selectedAccount = accounts[which]);
            alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
                if (selectedAccount != null) {
                    googleAccountStr = selectedAccount.name;
                    googleAccount.setText(googleAccountStr);
                    getAuthToken();
                }
            });

            alertDialogBuilder.show();
            adapter.notifyDataSetChanged();
        } else {
            // Oreo and above
            try {
                int checkError = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext());
                if (checkError == ConnectionResult.SUCCESS) {
                    // Limits the picker to the "com.google" account type and always shows the
                    // chooser, even when only one account exists.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            true, null, null, null, null);

                    accountsLauncher.launch(intent);
                } else {
                    // Shows the resolution dialog for the Play services status code; a null dialog
                    // is skipped, so nothing is shown then.
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(requireActivity(), GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()), 142);
                    if (errorDialog != null) {
                        errorDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Get the authentication token from accountmanager using the selected account, this is the access token from google
     */
    private void getAuthToken() {
        // The result is delivered to run(), on the main thread because the handler is null.
        AccountManager.get(activity).getAuthToken(selectedAccount, "ah", null, activity,
                this, null);
    }

    /**
     * Receive the result from the intent, i.e, accesstoken
     *
     * @param bundle A reference to Bundle
     */
    private void onGetAuthToken(Bundle bundle) {
        authString = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        // A missing or empty token ends the flow here: nothing is saved and sensorAddition stays
        // set.
        if (authString != null && authString.length() > 0) {
            // The setting is saved from selectedAccount.name while the server is started with
            // googleAccountStr, so the two must agree; every account path sets both together.
            ICelsius.getInstance().updateSettings("googleAccount", selectedAccount.name);
            activity.startRemoteServer(googleAccountStr);
            // The sensor group is updated through runOnUiThread so the call works from whichever
            // thread delivers the token.
            activity.runOnUiThread(() -> toggleSensorGroup(true));
            // Only a token requested by addSensor posts a sensor. The flag is cleared so a later
            // account change does not send the same form again.
            if (sensorAddition) {
                new GetCookieTask().execute();
                sensorAddition = false;
            }
        }
    }

    /**
     * Showing a custom dialog to enter the sensor details
     */
    private void showSensorDataDialog() {
        final Dialog dialog = new Dialog(activity);
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default window frame.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = dialog.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_addsensor, null, false);
        final TextInputLayout sensorId = contentView.findViewById(R.id.dialogAddSensor_sensorIdLayout);
        final TextInputLayout sensorKey = contentView.findViewById(R.id.dialogAddSensor_sensorKeyLayout);
        final TextInputLayout sensorName = contentView.findViewById(R.id.dialogAddSensor_sensorNameLayout);

        contentView.findViewById(R.id.dialogAddSensor_addSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addSensor runs, and the dialog closes, only when all three fields are non-empty;
                // otherwise it stays open showing the errors.
                if (validate(sensorId, sensorKey, sensorName)) {
                    // The three values go straight into the form, in the order id, key, name.
                    addSensor(sensorId.getEditText().getText().toString(), sensorKey.getEditText().getText().toString(), sensorName.getEditText().getText().toString());
                    dialog.dismiss();
                }
            }
        });

        contentView.findViewById(R.id.dialogAddSensor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);

        dialog.show();
    }

    /**
     * Validates the user inputs
     *
     * @param sensorIdLayout The layout for sensor id field
     * @param sensorKeyLayout The layout for sensor key filed
     * @param sensorNameLayout The layout for sensor name field
     * @return true if all fields are filled in
     */
    private boolean validate(final TextInputLayout sensorIdLayout, final TextInputLayout sensorKeyLayout, final TextInputLayout sensorNameLayout) {
        // All three fields are checked with no early return, so every empty field shows its error
        // at once. Any exception, such as a layout without an EditText, makes the result false.
        // Errors set here are not cleared by this method.
        boolean validate = true;
        try {
            if (sensorIdLayout.getEditText().getText().toString().length() == 0) {
                sensorIdLayout.setError("Sensor id cannot be empty");
                validate = false;
            }
            if (sensorKeyLayout.getEditText().getText().toString().length() == 0) {
                sensorKeyLayout.setError("Sensor key cannot be empty");
                validate = false;
            }
            if (sensorNameLayout.getEditText().getText().toString().length() == 0) {
                sensorNameLayout.setError("Sensor name cannot be empty");
                validate = false;
            }
        } catch (Exception e) {
            validate = false;
        }

        return validate;
    }

    /**
     * Associates a sensor with the selected Google account on the remote server
     *
     * @param sensorId   The id of the sensor
     * @param sensorKey  The key for sensor
     * @param sensorNote The string that allow users to identify the sensor
     */
    public void addSensor(String sensorId, String sensorKey, String sensorNote) {
        // Clearing first keeps the fields from an earlier attempt out of this POST.
        nameValuePairs.clear();
        nameValuePairs.add(new BasicNameValuePair("sensorID", sensorId));
        nameValuePairs.add(new BasicNameValuePair("sensorKey", sensorKey));
        nameValuePairs.add(new BasicNameValuePair("sensorNote", sensorNote));

        // Set before any token request so that whichever path later delivers the token goes on to
        // the server calls.
        sensorAddition = true;
        // If no account from the activity or account is in the application but not from the logged in accounts
        if (selectedAccount == null) {
            AccountManager accountManager = AccountManager.get(activity);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account account :
                    accounts) {
                // Matches the saved account name against the device's Google accounts. A match
                // requests the token right away.
                if (account.name.equals(googleAccountStr)) {
                    selectedAccount = account;
                    getAuthToken();
                }
            }

            // If neither account is added nor permission for account is given
            if (selectedAccount == null) {
                // Falls back to the permission and picker flow. Because sensorAddition is still
                // true, the token obtained after the user picks an account posts the sensor.
                checkAccountPermission();
            }
        } else
            getAuthToken();
    }

    /**
     * Logs in to the remote server with the token through a GET, then starts AddSensorTask only if
     * a response came back and its body was consumed.
     */
    private class GetCookieTask extends AsyncTask<Void, Void, Boolean> {
        HttpResponse response = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                httpClient = new DefaultHttpClient();
                // Redirects are turned off so the login response itself, with its cookies, is kept
                // instead of the client following the continue URL. For server S the request is
                // S/_ah/login?continue=S/user/mobile&auth=<token>.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
                String server = Helper.getRemoteServer();
                HttpGet httpGet = new HttpGet(
                        server + "/_ah/login?continue=" + server + "/user/mobile&auth="
                                + authString);

                // Maps http to port 80 and https to port 443 for the connection manager built
                // below.
                SchemeRegistry registry = new SchemeRegistry();

                SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", factory, 443));

                SingleClientConnManager mgr = new SingleClientConnManager(
                        httpClient.getParams(), registry);

                // The first client only supplies its params. This second client, built on a
                // single-connection manager, replaces it in httpClient and is the one
                // AddSensorTask reuses.
                httpClient = new DefaultHttpClient(mgr,
                        httpClient.getParams());

                response = httpClient.execute(httpGet);

                success = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Redirect handling is turned back on in the shared params, so the later POST on
                // the same client follows redirects.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects",
                        true);

                try {
                    if (response != null) {
                        // Consuming the body releases the single managed connection, which the
                        // manager needs before it can serve the POST. A missing response counts as
                        // failure.
                        response.getEntity().consumeContent();
                    } else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The POST target is the same remote server with the /user/addUserSensor path.
            if (success) {
                new AddSensorTask().execute(Helper.getRemoteServer() + "/user/addUserSensor");
            }
        }
    }

    /**
     * Posts the form-encoded sensor fields through the logged-in client and returns the value of
     * the "responseAddSensor" response header, or null on any failure.
     */
    private class AddSensorTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                HttpPost httpPost = new HttpPost(params[0]);
                // setting up the header
                httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
                HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);

                // setting up the entity to be sent
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);

                // The header's toString gives "name: value", so skipping the colon and the space
                // leaves the value. For example, "responseAddSensor: Sensor association
                // successful" gives "Sensor association successful". A missing header throws, and
                // the catch returns null.
                String resultHeader = response.getFirstHeader("responseAddSensor").toString();
                Log.e("response", "" + resultHeader);
                return resultHeader.substring(resultHeader.indexOf(":") + 2);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clears the flag again so later tokens do not repeat the addition.
            sensorAddition = false;
            if (result != null) {
                // Only the two known server messages are shown word for word; any other text, or
                // null, shows the generic failure toast.
                if (result.contains("Sensor association successful")
                        || result.contains("You are already associate with this sensor"))
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "Sensor association failed. Try again.",
                            Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(activity, "Sensor association failed. Try again.",
                        Toast.LENGTH_SHORT).show();
        }
    }

    private static class SensorListHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView id;

        /**
         * Looks up the two text views once, when the row is created, so bind only sets their text.
         */
        public SensorListHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.listItem_sensorList_name);
            id = itemView.findViewById(R.id.listItem_sensorList_id);
        }

        void bind(SettingsSensorListModel sensorListModel) {
            name.setText(sensorListModel.getName());
            id.setText(sensorListModel.getId());
        }
    }

    /**
     * Keeps no list of its own. Count and rows are read from the shared static
     * Constants.settingsSensorListModels on every call, so changes show up only when
     * notifyDataSetChanged runs, as it does every two seconds from the runnable.
     */
    private static class SensorListAdapter extends RecyclerView.Adapter<SensorListHolder> {

        @NonNull
        @Override
        public SensorListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SensorListHolder(inflater.inflate(R.layout.listiem_sensorlist, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SensorListHolder holder, int position) {
            // position must stay below the size getItemCount returned, so the shared list must not
            // shrink between a refresh and the bind.
            holder.bind(Constants.settingsSensorListModels.get(position));
        }

        @Override
        public int getItemCount() {
            return Constants.settingsSensorListModels.size();
        }
    }
}
