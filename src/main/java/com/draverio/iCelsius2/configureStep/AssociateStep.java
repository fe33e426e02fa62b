/*
 * Links the configured sensor to the chosen Google account on the remote server. Pressing the add
 * button gathers the sensor id, key and name as form pairs and requests an auth token for
 * fragment.selectedAccount. The callback (run) either launches the returned sign-in intent or
 * passes the token on. GetCookieTask calls the server's login endpoint with the token on a new
 * client kept in httpClient, and AuthenticatedRequestTask then posts the pairs through that same
 * client, so the two tasks must run in that order. The server's reply header decides sensorAdded,
 * which is all that validation checks.
 */
package com.draverio.iCelsius2.configureStep;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;
import com.draverio.iCelsius2.utils.Helper;
import com.draverio.iCelsius2.utils.MySSLSocketFactory;

import ernestoyaquello.com.verticalstepperform.Step;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class AssociateStep extends Step<Boolean> implements AccountManagerCallback {

    /**
     * The only input to validation; only AuthenticatedRequestTask sets it.
     */
    private boolean sensorAdded = false;
    private EditText name;
    /**
     * Filled on each click and read by AuthenticatedRequestTask; it is cleared first so a retry
     * does not duplicate the fields.
     */
    private List<NameValuePair> nameValuePairs = new ArrayList<>();
    private ConfigureFragment fragment;
    /**
     * Shared by both tasks: the post reuses the client, and any cookies it holds, that the login
     * request created.
     */
    private DefaultHttpClient httpClient;
    private TextView info;
    private ProgressBar progressBar;
    private Group group;

    public AssociateStep(ConfigureFragment fragment, String title) {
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
        return new IsDataValid(sensorAdded);
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    protected View createStepContentLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View v = layoutInflater.inflate(R.layout.step_addsensor, null, false);
        info = v.findViewById(R.id.stepAssociate_info);
        name = v.findViewById(R.id.stepAssociate_sensorName);
        // configuringModel must be set before the layout is built; for example, sensor id 42 gives
        // "Sensor42".
        String defaultName = "Sensor" + fragment.configuringModel.getSensorId();
        name.setText(defaultName);
        progressBar = v.findViewById(R.id.stepAssoiate_progress);
        group = v.findViewById(R.id.stepAssociate_group);
        View addSensor = v.findViewById(R.id.stepAssociate_addSensor);
        addSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the controls while the request is pending; every failure path shows them
                // again.
                group.setVisibility(View.GONE);
                nameValuePairs.clear();
                nameValuePairs.add(new BasicNameValuePair("sensorID", String.valueOf(fragment.configuringModel.getSensorId())));
                nameValuePairs.add(new BasicNameValuePair("sensorKey", String.valueOf(fragment.configuringModel.getSensorKey())));
                // An empty name falls back to the same default as the prefilled text.
                nameValuePairs.add(new BasicNameValuePair("sensorNote", name.getText().toString().length() > 0 ? name.getText().toString() : "Sensor" + fragment.configuringModel.getSensorId()));
                //main call
                getAuthToken();
                info.setText("The app is now associating the sensor to the selected google account. Please wait...");
            }
        });
        return v;
    }

    @Override
    protected void onStepOpened(boolean animated) {

    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    public void getAuthToken() {
        Log.e("getAuth", "getAut token called");
        // The token type "ah" is passed as it is. The cast requires the step's context to be
        // MainActivity, and a null handler means the callback runs on the main thread.
        AccountManager.get(getContext()).getAuthToken(fragment.selectedAccount, "ah", null, (MainActivity) getContext(), this, null);
    }

    @Override
    public void run(AccountManagerFuture future) {
        try {
            //got account
            Log.e("getAuth", "got account future");
            Bundle accountResult = (Bundle) future.getResult();
            // A returned intent means the user must act first, so it is started from the fragment
            // with request code 123 and its flags cleared.
            Intent i = (Intent) accountResult.get(AccountManager.KEY_INTENT);
            if (i != null) {
                Log.e("getAuth","intent is not null, calling start activity");
                //we have a log in page
                i.setFlags(0);
                ((MainActivity) getContext()).startActivityFromFragment(fragment, i, 123);
            } else {
                Log.e("getAuth", "got auth token");
                //logged in
                onGetAuthToken(accountResult);
            }
        } catch (AuthenticatorException | IOException | OperationCanceledException e) {
            e.printStackTrace();
            markAsUncompleted("Adding sensor failed, Try again.", true);
            info.setText("");
            group.setVisibility(View.VISIBLE);
        }
    }

    private void onGetAuthToken(Bundle bundle) {
        String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        // The token is passed on as read, even if the bundle had none.
        new GetCookieTask().execute(auth_token);
    }

    private class GetCookieTask extends AsyncTask<String, Void, Boolean> {

        private String auth = "";

        @Override
        protected Boolean doInBackground(String... tokens) {

            HttpResponse response = null;

            try {
                auth = tokens[0];
                httpClient = new DefaultHttpClient();
                // With redirects off, the login response itself is received rather than the page
                // it points to; the finally block turns them back on.
                httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);

                String server = Helper.getRemoteServer();
                HttpGet get = new HttpGet(server + "/_ah/login?continue=" + server + "/user/mobile&auth=" + auth);

                X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(hostnameVerifier);

                // Plain http goes to port 80 and https goes through sf on port 443.
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new SingleClientConnManager(httpClient.getParams(), registry);

                // Rebuilt over the new registry with the same params, so the redirect setting
                // carries over; the first client is discarded.
                httpClient = new DefaultHttpClient(ccm, httpClient.getParams());
                // client object is used to send the actual request
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                response = httpClient.execute(get);
            } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
                Log.e("Exception", "getCookie exception");
                e.printStackTrace();
            } finally {
                // Runs even after a failure; if response was never assigned, the resulting
                // NullPointerException is caught by the generic catch.
                httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Exception", "getCookie consume exception");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Always false, and onPostExecute ignores the result, so the add request is always
            // sent, even when login failed.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e("OnPostExecute", "Add sensor");
            // Started from the main thread only after the login task has finished, which keeps the
            // cookie-then-post order.
            new AuthenticatedRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Helper.getRemoteServer() + "/user/addUserSensor");
        }
    }

    private class AuthenticatedRequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpPost postRequest = new HttpPost(strings[0]);
                postRequest.setHeader("Content-type", "application/x-www-form-urlencoded");
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                postRequest.setEntity(entity);
                HttpResponse response = httpClient.execute(postRequest);
                // Header.toString yields "name: value", so skipping past ":" plus one space leaves
                // the value; for example, "responseAddSensor: Sensor association successful"
                // becomes "Sensor association successful". A missing header throws, which is
                // caught and turned into null.
                String responseMessage = response.getFirstHeader("responseAddSensor").toString();
                responseMessage = responseMessage.substring(responseMessage.indexOf(":") + 2);
                Log.e("response", responseMessage);
                return responseMessage;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                //parse response
                if (s.contains("Sensor association successful")) {
                    info.setText("Sensor added successully with " + fragment.selectedAccount.name + ". You can now view the sensor data in the dashboard");
                    sensorAdded = true;
                } else {
                    if (s.contains("You are already associate with this sensor")) {
                        info.setText("Sensor added successully with " + fragment.selectedAccount.name + ". You can now view the sensor data in the dashboard");
                        sensorAdded = true;
                    } else {
                        //error
                        info.setText("Sensor association with " + fragment.selectedAccount.name + " failed. Please try again to configure the sensor");
                        sensorAdded = false;
                    }
                }
                // When the server reports a failure, the step is not marked uncompleted; only the
                // controls reappear.
                if (sensorAdded) markAsCompleted(true);
                else group.setVisibility(View.VISIBLE);
            } else {
                //request failed
                sensorAdded = false;
                markAsUncompleted("Adding sensor failed, Try again.", true);
                info.setText("");
                group.setVisibility(View.VISIBLE);
            }
            // Called after every outcome, success or failure.
            fragment.startRemoteServer();
        }
    }
}
