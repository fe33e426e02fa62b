/*
 * Drives the remote-monitoring part of the settings screen: a switch that turns remote mode on or
 * off and shows the account row, a button that picks or adds a Google account, and a dialog that
 * links a sensor to that account on the server. Below Android O the account comes from
 * AccountManager dialogs; from O on it comes from the Play services account picker. Every token
 * request passes this fragment as the AccountManagerCallback, so results arrive in run. There the
 * addSensor flag decides whether the token is saved as the account's credential or used for sensor
 * association. For association, GetCookieTask logs in on the shared httpClient.
 * AuthenticatedRequestTask then posts the form built in associateSensor on that same client, and
 * on success the sensor is written to the local database from addSensorData.
 */
package com.draverio.iCelsius2.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.application.iCelsius;
import com.draverio.iCelsius2.datamodel.SensorDataModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.AccountPicker;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.SingleClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Implementing AccountManagerCallback lets the fragment itself be passed to getAuthToken and
 * addAccount. No handler is given in those calls, so run is called on the main thread.
 */
public class SettingsConnectivityFragment extends Fragment implements AccountManagerCallback{

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so that handler
     * reacts only to this fragment's account permission request.
     */
    private static final int ACCOUNTS_PERMISSION_CODE = 34534;

    private Button addChangeAccount, addSensorButton;
    private TextView accountName;
    /**
     * Anonymous dialog listeners need the fragment as the AccountManagerCallback, but inside them
     * "this" is the listener, so they use this field.
     */
    private SettingsConnectivityFragment fragment;
    /**
     * Account name chosen in a dialog or the picker. It waits here until its token arrives, is
     * saved in onGetAuthToken, and is then reset to an empty string; "-" is the same no-account
     * placeholder that onCreateView compares against.
     */
    private String googleAccount = "-";
    /**
     * Shared by both tasks: GetCookieTask builds it and runs the login on it, and
     * AuthenticatedRequestTask posts on the same instance. The post carries the login cookies only
     * because it starts after the login finishes.
     */
    private DefaultHttpClient httpClient;

    /**
     * Form fields for the add-sensor post. associateSensor replaces the list before each
     * association, and AuthenticatedRequestTask reads it on a background thread.
     */
    List<NameValuePair> nameValuePairs = new ArrayList<>();

    /**
     * When true, the next token that reaches onGetAuthToken is used to associate a sensor instead
     * of being stored as the account credential.
     */
    private boolean addSensor = false;
    /**
     * Sensor values in the fixed order ID, key, name. AuthenticatedRequestTask reads index 0 and
     * index 2 when it saves the sensor locally.
     */
    private List<String> addSensorData = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings_connectivity, container, false);

        fragment = this;

        SwitchCompat remoteSwitch = rootView.findViewById(R.id.settings_remoteMonitorSwitch);
        final View accountNameView = rootView.findViewById(R.id.settings_remoteAccountLayout);

        remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
                // INVISIBLE rather than GONE keeps the row's space, so the layout below does not
                // shift when the switch is toggled.
                accountNameView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
                Helper.updateRemoteModeActive(getActivity(), flag);
            }
        });

        // Called after the listener is attached. If the stored value changes the switch's state,
        // the row visibility follows and Helper receives the same value back; if the state is
        // already equal, the listener does not fire.
        remoteSwitch.setChecked(Helper.REMOTEMODE_ACTIVE);

        accountName = rootView.findViewById(R.id.settings_accountName);
        accountName.setText(Helper.GOOGLE_ACCOUNT);

        //---------------------------------- Add / Change Google account ------------------------------------------------------------------//

        addChangeAccount = rootView.findViewById(R.id.settings_addChangeAccount);

        // "-" is the no-account placeholder, so the button reads "add" until an account name has
        // been saved.
        if(accountName.getText().toString().equals("-"))
            addChangeAccount.setText(R.string.addAccount);
        else
            addChangeAccount.setText(R.string.changeAccount);


        addChangeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission still has to be requested, this returns false and the flow
                // resumes asynchronously: onRequestPermissionsResult calls getAuthToken once the
                // permission is granted.
                if(checkAccountPermission())
                    getAuthToken();
            }
        });

        //---------------------------------- Add / Change Google account ------------------------------------------------------------------//

        //---------------------------------- Add sensor button action ------------------------------------------------------------------//

        addSensorButton = rootView.findViewById(R.id.settings_addSensorButton);
        addSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddSensorDialog();
            }
        });

        //---------------------------------- Add sensor button action ------------------------------------------------------------------//

        return rootView;
    }

    /**
     * Below Android O, in sensor mode it requests a token for the stored account without any
     * dialog; otherwise it shows the pick-or-add dialog. From O on it launches the account picker,
     * and the flow continues in onActivityResult.
     */
    private void getAuthToken(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AccountManager accountManager = AccountManager.get(getActivity());
            // Reading accounts of this type is what the GET_ACCOUNTS check guards on older
            // versions. The picker branch passes the literal type "com.google" instead of this
            // resource.
            final Account availableAccounts[] = accountManager.getAccountsByType(getString(R.string.comGoogle));

            // Reached when a permission grant reruns this method after associateSensor had already
            // set the flag. The token then goes straight to the sensor branch of onGetAuthToken.
            if(addSensor){

                for(Account account : availableAccounts) {
                    if(Helper.GOOGLE_ACCOUNT.equals(account.name)) {
                        accountManager.getAuthToken(account, "ah", null, getActivity(), fragment, null);
                        addSensor = true;
                        break;
                    }
                }

                // Returns without showing any dialog, even when no account name matches; in that
                // case no token is requested.
                return;
            }

            showSelectAccountDialog(availableAccounts);
        }else{
            // alwaysShowPicker is true, so the chooser appears even with a single account. Request
            // code 1000 is matched in onActivityResult.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(intent, 1000);
        }
    }

    private void showSelectAccountDialog(final Account[] accounts){

        // Offers two paths: pick an existing account, or add a new one through addAccount, whose
        // result also comes back through run.
        final AlertDialog.Builder selectAccountDialog = new AlertDialog.Builder(getContext());

        selectAccountDialog.setCancelable(true);
        selectAccountDialog.setTitle(getString(R.string.app_name));
        CharSequence[] items = { getString(R.string.selectAccount), getString(R.string.addAccount) };

        // checkedItem -1 means no row is preselected. Tapping a row acts at once, because there is
        // no confirm button.
        selectAccountDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int position)
            {
                if(position == 0){
                    showAvailableAccountDialog(accounts);
                    dialog.dismiss();
                }else if(position == 1){
                    AccountManager accountManager = AccountManager.get(getActivity());
                    accountManager.addAccount(getString(R.string.comGoogle), "ah", null, null, getActivity(), fragment, null);

                    dialog.dismiss();
                }
            }
        });

        selectAccountDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        selectAccountDialog.show();

    }

    /**
     * An empty account array shows an offer to add an account instead of an empty list.
     */
    private void showAvailableAccountDialog(final Account[] account){

        final CharSequence[] options = new CharSequence[account.length];

        for(int i=0;i<account.length;i++)
            options[i] = account[i].name;

        if(options.length > 0) {
            AlertDialog.Builder selectAccount = new AlertDialog.Builder(getContext());
            selectAccount.setTitle(getString(R.string.accounts));
            // Not cancelable, so only a row tap or the Cancel button closes it.
            selectAccount.setCancelable(false);
            selectAccount.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // Only remembered here; it is persisted once the token for this account
                    // arrives in onGetAuthToken.
                    googleAccount = String.valueOf(options[position]);
                    AccountManager accountManager = AccountManager.get(getActivity());
                    accountManager.getAuthToken(account[position], "ah", null, getActivity(), fragment, null);
                    dialog.dismiss();

                }
            });
            selectAccount.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            selectAccount.show();
        }else{
            AlertDialog.Builder selectAccount = new AlertDialog.Builder(getContext());
            selectAccount.setTitle(getString(R.string.accounts));
            selectAccount.setMessage(getString(R.string.noGoogleAccount));
            selectAccount.setPositiveButton(R.string.addAccount, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AccountManager accountManager = AccountManager.get(getActivity());
                    // Same add-account request as the pick-or-add dialog, offered here because no
                    // Google account exists on the device.
                    accountManager.addAccount(getString(R.string.comGoogle), "ah", null, null, getActivity(), fragment, null);
                    dialog.dismiss();
                }
            });
            selectAccount.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            selectAccount.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the picker's request code. A canceled picker, or any other request, leaves all
        // state unchanged.
        if(requestCode == 1000 && resultCode == Activity.RESULT_OK){
            String account = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
            AccountManager accountManager = AccountManager.get(getContext());
            Account availableAccounts[] = accountManager.getAccountsByType(getString(R.string.comGoogle));

            // The picker returns only a name. Matching it against the device accounts yields the
            // Account object that getAuthToken needs; if nothing matches, nothing happens.
            for(Account a : availableAccounts){
                if(account.equals(a.name)){
                    googleAccount = a.name;
                    accountManager.getAuthToken(a, "ah", null, getActivity(), fragment, null);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when accounts can be read right now. Below Android M, permissions are
     * granted at install time. Otherwise it requests GET_ACCOUNTS, first with a rationale dialog
     * if the system advises one, and returns false.
     */
    private boolean checkAccountPermission(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }else{
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)){
                    AlertDialog.Builder permission = new AlertDialog.Builder(getContext());
                    permission.setTitle("Permission required");
                    permission.setMessage("The app needs account permission to get a google account associate the sensor with.");
                    permission.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, ACCOUNTS_PERMISSION_CODE);
                        }
                    });

                    permission.show();

                }else{
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, ACCOUNTS_PERMISSION_CODE);
                }

                return false;
            }else{
               return true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because exactly one permission was requested. A denial
        // does nothing.
        if(requestCode == ACCOUNTS_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            getAuthToken();
        }
    }

    @Override
    public void run(AccountManagerFuture accountManagerFuture) {
        try {
            Bundle bundle = (Bundle) accountManagerFuture.getResult();
            Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
            // A KEY_INTENT in the bundle means the authenticator needs the user, for example to
            // confirm access, before it can issue a token.
            if(intent != null) {
                // Clears the authenticator's flags so a FLAG_ACTIVITY_NEW_TASK cannot make
                // startActivityForResult return a cancel at once.
                intent.setFlags(0);
                // Launched through the activity, so the result goes to the host activity rather
                // than to this fragment's onActivityResult.
                getActivity().startActivityForResult(intent, 123);
            }else{
                onGetAuthToken(bundle);
            }
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty token triggers another request through getAuthToken. Outside sensor mode,
     * that means the account dialog is shown again.
     */
    private void onGetAuthToken(Bundle bundle) {
        String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        if(authToken == null) {
           getAuthToken();
        } else if(authToken.length() == 0) {
            getAuthToken();
        } else{
            if(!addSensor) {
                // The label below reads from Helper.GOOGLE_ACCOUNT, not from googleAccount, so it
                // shows whatever Helper holds after this update.
                Helper.updateGoogleAccount(getActivity(), googleAccount);
                Helper.updateAuthString(getActivity(), authToken);

                accountName.setText(Helper.GOOGLE_ACCOUNT);
                addChangeAccount.setText(R.string.changeAccount);
                googleAccount = "";
            }else{
                // Cleared before the task starts, so any later token goes back to account mode.
                addSensor = false;
                new GetCookieTask().execute(authToken);
            }
        }

    }

    private void showAddSensorDialog(){

        // Uses a custom layout, and the transparent window background lets the layout's own shape
        // show. Back closes the dialog; tapping outside does not.
        Dialog addSensorDialog = new Dialog(getContext());
        addSensorDialog.setCanceledOnTouchOutside(false);
        addSensorDialog.setCancelable(true);
        if (addSensorDialog.getWindow() != null) {
            addSensorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = View.inflate(getContext(), R.layout.dialog_addsensor, null);

        final EditText id = view.findViewById(R.id.settings_addSensorId);
        final EditText name = view.findViewById(R.id.settings_addSensorName);
        final EditText key = view.findViewById(R.id.settings_addSensorKey);

        ImageView closeButton = view.findViewById(R.id.settings_addSensorCloseBtn);
        Button addButton = view.findViewById(R.id.settings_addSensorAssociateBtn);

        final Dialog dialog = addSensorDialog;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared first, so a failed validation leaves the list empty rather than holding
                // values from an earlier attempt.
                addSensorData.clear();
                String sensorKey = key.getText().toString();
                String sensorID = id.getText().toString();
                String sensorNote = name.getText().toString();

                // On a validation failure the dialog stays open with a toast, so the user can
                // correct the fields.
                if(validate(sensorID, sensorKey, sensorNote)){
                    addSensorData.add(sensorID);
                    addSensorData.add(sensorKey);
                    addSensorData.add(sensorNote);

                    // The dialog closes even when associateSensor stops early, for example when no
                    // auth string is saved; its toast is then the only feedback.
                    associateSensor(sensorID, sensorKey, sensorNote);
                    dialog.dismiss();
                }
            }
        });

        addSensorDialog.setContentView(view);

        addSensorDialog.setCanceledOnTouchOutside(false);
        addSensorDialog.show();
    }

    /**
     * Checks only for empty text, so whitespace passes. The first failing field, in the order ID,
     * key, name, shows its toast and ends the check.
     */
    private boolean validate(String id, String key, String name){

        if(id.length() == 0){
            Toast.makeText(getContext(), "Please enter a valid Sensor ID", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(key.length() == 0){
            Toast.makeText(getContext(), "Please enter a valid Sensor Key", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(name.length() == 0){
            Toast.makeText(getContext(), "Please enter a name for the sensor", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Needs a saved auth string, meaning an account was added. It builds the form, enters sensor
     * mode and requests a fresh token for the stored account. The chain continues as run, then
     * onGetAuthToken, then GetCookieTask, then AuthenticatedRequestTask.
     */
    private void associateSensor(String sensorID, String sensorKey, String sensorNote){

        if(Helper.AUTH_STRING.equals("")) {
            Toast.makeText(getContext(), "Please add an account for associating the sensor with", Toast.LENGTH_SHORT).show();
            return;
        }

        // A new list with room for the three fields.
        nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("sensorID", String.valueOf(sensorID)));
        nameValuePairs.add(new BasicNameValuePair("sensorKey", String.valueOf(sensorKey)));
        nameValuePairs.add(new BasicNameValuePair("sensorNote", sensorNote));

        if(Helper.GOOGLE_ACCOUNT == null)
            return;

        // Set before the permission check, so a grant that arrives later still sends getAuthToken
        // into its sensor branch.
        addSensor = true;

        if(checkAccountPermission()){

            AccountManager accountManager = AccountManager.get(getActivity());
            final Account availableAccounts[] = accountManager.getAccountsByType(getString(R.string.comGoogle));

            boolean found = false;
                for(Account a : availableAccounts) {
                    if(Helper.GOOGLE_ACCOUNT.equals(a.name)) {
                        accountManager.getAuthToken(a, "ah", null, getActivity(), fragment, null);
                        found = true;
                        break;
                    }
                }

            // Only stay in add-sensor mode if the stored account is still on the device
            addSensor = found;
        }
    }

    /**
     * Sends the same login URL through the application's Volley queue and only logs the reply. The
     * token travels in the query string.
     */
    private void loginToICelsiusServer(final String auth){

        StringRequest loginRequest = new StringRequest(Request.Method.GET, "https://" + "iot.example" + "/_ah/login?continue=https://" + "iot.example" + "/user/mobile&auth=" + auth, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", "Error " + error.getMessage());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("auth", auth);
                return params;
            }
        };

        iCelsius.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * Runs the login GET with the token on a fresh DefaultHttpClient, which keeps the cookies the
     * server sets in its own cookie store. The Boolean result is ignored: onPostExecute starts the
     * post in every case.
     */
    private class GetCookieTask extends AsyncTask<String, Void, Boolean>{

        private String auth = "";

        @Override
        protected Boolean doInBackground(String... authToken) {
            HttpResponse response = null;
            try {
                auth = authToken[0];
                httpClient = new DefaultHttpClient();
                // With redirects off, the client stops at the login's first response instead of
                // following it. The rebuilt client below reuses these params, so it inherits the
                // setting.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
                HttpGet httpGet = new HttpGet("https://" + "iot.example" + "/_ah/login?continue=https://" + "iot.example" + "/user/mobile&auth=" + authToken[0]);
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                DefaultHttpClient client = httpClient;
                SchemeRegistry registry = new SchemeRegistry();
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty keystore, which must happen before it can
                // be used. Connections take their sockets from MySSLSocketFactory's own context.
                trustStore.load(null, null);
                SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
                socketFactory.setHostnameVerifier(hostnameVerifier);
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", socketFactory, 443));
                // A single-connection manager is enough because each task sends one request at a
                // time on this client.
                SingleClientConnManager mg = new SingleClientConnManager(client.getParams(), registry);
                httpClient = new DefaultHttpClient(mg, client.getParams());
                // Set verifier
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                response = httpClient.execute(httpGet);
                Log.e("GetCookieTask","");
            }catch (Exception e){
                Log.e("GetCookieTask", "Error" + e.getMessage());
                return false;
            }
            finally {
                // Turns redirect handling back on for the client that AuthenticatedRequestTask
                // reuses.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
                try {
                    // Consuming the entity releases the single managed connection, so the
                    // following post can use it. Errors, including a missing response, are only
                    // logged.
                    response.getEntity().consumeContent();
                }catch(Exception e){
                    Log.e("GetCookieTask", "Finally Error");
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            Log.e("onPostExecute", "onPostExecute add sensor");

            // Started from onPostExecute, so the post begins only after the login request has
            // returned. It uses THREAD_POOL_EXECUTOR instead of the default serial executor.
            new AuthenticatedRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + "iot.example" + "/user/addUserSensor");
        }
    }

    /**
     * Posts the sensor form with the login cookies and reads the server's verdict from the
     * "responseAddSensor" header, not from the body.
     */
    private class AuthenticatedRequestTask extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.e("AuthenticatedRequest", "add sensor");
                HttpPost httpPost = new HttpPost(urls[0]);
                httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                Header header = response.getFirstHeader("responseAddSensor");
                // Header.toString gives "name: value", so skipping past the colon and the
                // following space leaves the value. Example: "responseAddSensor: Sensor
                // association successful" becomes "Sensor association successful". A missing
                // header throws, and the exception path returns null.
                String responseAddSensor = header.toString().substring(header.toString().indexOf(":") + 2, header.toString().length());
                Log.e("response", responseAddSensor);
                return responseAddSensor;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // null means the request or the header parse failed; no message is shown.
            if(response == null)
                return;

            boolean success = false;
            // The outcome is decided by substring matches on the server's text. Both success and
            // "already associated" count as success.
            if(response.contains("Sensor association successful")) {
                Toast.makeText(getContext(), "Sensor associated successfully with " + Helper.GOOGLE_ACCOUNT, Toast.LENGTH_SHORT).show();
                success = true;
            }else if(response.contains("You are already associate with this sensor")) {
                Toast.makeText(getContext(), "This sensor is already associated with " + Helper.GOOGLE_ACCOUNT, Toast.LENGTH_SHORT).show();
                success = true;
            } else {
                Toast.makeText(getContext(), "Adding sensor failed " + response, Toast.LENGTH_SHORT).show();
            }

            if(success){
                try {
                    // The ID is parsed from index 0 and the name taken from index 2; every other
                    // argument is a fixed initial value. A parse or database failure is swallowed
                    // silently.
                    SensorDataModel model = new SensorDataModel(Long.parseLong(addSensorData.get(0)), addSensorData.get(2), 0, 250, "1.0", 1, Constants.ConnectionMode.WIFI, "No Error", -100, "-", -1, "", "OFF", 2);
                    Constants.db.updateSensor(Long.parseLong(addSensorData.get(0)), model);
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Overrides both createSocket methods so connections use sockets from its own TLS SSLContext
     * instead of the base factory's keystore-based setup.
     */
    private class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; the connection manager connects it afterwards.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            // Layers TLS over an already connected plain socket, and closes that socket too when
            // autoClose is true.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

}
