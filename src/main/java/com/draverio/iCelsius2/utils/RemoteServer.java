/*
 * Logs in to the remote server with a Google account token, then polls it for sensor data every
 * five seconds. setGoogleAccount reads the saved remoteActive flag and, for a non-empty account
 * name, asks AccountManager for a token. run receives the result and either launches the approval
 * screen or passes the token to GetCookieTask. That task signs in on a fresh static HTTP client
 * and, on success, starts getSensorDataRunnable on the main-thread handler. Each tick runs
 * GetSensorData on the same client, which parses the reply, passes each sensor to the activity and
 * rebuilds Constants.settingsSensorListModels.
 */
package com.draverio.iCelsius2.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.application.ICelsius;
import com.draverio.iCelsius2.dataModel.SettingsSensorListModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is its own AccountManager callback, so getAuthToken passes this and the token result
 * arrives in run.
 */
public class RemoteServer implements AccountManagerCallback {
    private final MainActivity activity;
    private final Handler handler;

    /**
     * Request code given to startActivityForResult when the account needs the user's approval
     * before a token is issued.
     */
    public final int requestCode = 2654;
    private String googleAccount= "";
    private String authString = "";
    /**
     * Static and reassigned on every login attempt; GetSensorData uses whichever client was
     * assigned last, so state from the login carries into polling.
     */
    private static DefaultHttpClient httpClient;

    /**
     * Poll period in milliseconds: 5 * 1000 = 5000, one tick every five seconds.
     */
    private long delay = 5*1000;

    /**
     * Read from settings only in setGoogleAccount; once false, the poll loop stops at its next
     * tick.
     */
    private boolean remoteModeActive = false;
    /**
     * Static and true at start, so the first tick sends a request; it is cleared while a request
     * is in flight and set again in GetSensorData.onPostExecute whatever the outcome.
     */
    private static boolean sensorDataReceived = true;

    public RemoteServer(MainActivity act) {
        this.activity = act;
        setGoogleAccount((String) ICelsius.getInstance().settingsGet("googleAccount", ""));
        // Handler on the main looper, so the poll runnable and the login retries run on the UI
        // thread.
        this.handler = new Handler(activity.getMainLooper());
    }

    public void setGoogleAccount(String accountName) {
        googleAccount = accountName;
        remoteModeActive = (boolean) ICelsius.getInstance().settingsGet("remoteActive", false);

        // An empty account name skips the token request, so neither login nor polling starts.
        if(!googleAccount.equals("")) {
            getAuthToken();
        }
    }

    public void getAuthToken() {
        AccountManager mAccountManager = AccountManager.get(activity);
        // Only accounts of type com.google are searched, and the one whose name equals
        // googleAccount is used; with no match the method returns without requesting anything.
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        Account account = null;

        for(Account act: accounts) {
            if(googleAccount.equals(act.name)) {
                account = act;
                break;
            }
        }
        // Passing this as the callback delivers the result to run; with a null handler
        // AccountManager posts that callback to the main thread.
        if(account != null) {
            //get auth token
            mAccountManager.getAuthToken(account, "ah", null, activity, this, null);
        }
    }

    @Override
    public void run(AccountManagerFuture future) {
        try {
            // A bundle holding KEY_INTENT means the user must first approve access; otherwise it
            // carries the token.
            Bundle bundle = (Bundle) future.getResult();
            Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);

            if(intent != null) {
                // Clears any flags the authenticator set on the intent before it is launched for a
                // result.
                intent.setFlags(0);
                activity.startActivityForResult(intent, requestCode);
            } else {
                onGetAuthToken(bundle);
            }
        } catch (AuthenticatorException | IOException | OperationCanceledException e) {
            // Failures are only logged; nothing repeats the token request from here.
            e.printStackTrace();
        }
    }

    private void onGetAuthToken(Bundle bundle) {
        // The token is kept in authString and sent as the auth parameter of the login URL.
        authString = bundle.getString(AccountManager.KEY_AUTHTOKEN);

        new GetCookieTask().execute();
    }

    private class GetCookieTask extends AsyncTask<Void, Void, Boolean> {
        HttpResponse response = null;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean success = false;
            try {
                // A plain client is made first so that its params can be set and then shared with
                // the client built below.
                httpClient = new DefaultHttpClient();

                // Redirects are off for the login request, so its reply is received as is rather
                // than followed to the continue URL.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);

                String server = Helper.getRemoteServer();
                // URL form: server + /_ah/login?continue= + server + /user/mobile&auth= + token;
                // the continue target is the same path that is polled later.
                HttpGet httpGet = new HttpGet(
                        server + "/_ah/login?continue=" + server + "/user/mobile&auth=" + authString);

                // Registers http on port 80 and https on port 443 for a single-connection manager;
                // the new client shares the first client's params object, so the redirect setting
                // applies to both.
                SchemeRegistry registry = new SchemeRegistry();
                SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
                factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", factory, 443));

                SingleClientConnManager ccm = new SingleClientConnManager(httpClient.getParams(), registry);
                DefaultHttpClient sslClient = new DefaultHttpClient(ccm, httpClient.getParams());
                // The static field now points at this client, and DefaultHttpClient keeps cookies
                // from responses, so cookies set by the login reply go with the later polls.
                httpClient = sslClient;

                response = httpClient.execute(httpGet);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Redirects are switched back on in the shared params, so polling requests follow
                // redirects.
                httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
                try {
                    if (response != null) {
                        // Consuming the body releases the single connection of
                        // SingleClientConnManager, so the next request on this client can use it;
                        // no response, or a failure here, counts as a failed login.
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
            // On failure, the login is retried every second with no limit. On success the poll
            // loop is restarted, so one loop runs however many logins there are.
            if(success) {
                handler.removeCallbacks(getSensorDataRunnable);
                handler.post(getSensorDataRunnable);
            } else {
                //retry
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each attempt needs a new task object, because an AsyncTask instance can
                        // be executed only once.
                        new GetCookieTask().execute();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Fetches the poll URL in the background and applies the JSON reply on the UI thread.
     */
    private class GetSensorData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {    //this is the URL of the json data
            try {
                HttpGet hg = new HttpGet(uri[0]);
                HttpResponse response;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Goes through the static client from the last login, so its session goes with the
                // request; any exception makes the result null.
                response = httpClient.execute(hg);
                response.getEntity().writeTo(out);
                out.close();
                // The body is decoded with the platform's default charset.
                return out.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The list is cleared before parsing. A null or malformed body throws, the
                // exception is caught, and the list stays empty. A sensor missing sensorNote or
                // sensorID ends the loop after it has already been passed to the activity.
                Constants.settingsSensorListModels.clear();

                JSONObject json = new JSONObject(result);
                JSONArray sensors = json.getJSONArray("sensorsInformation");

                for(int i=0; i<sensors.length(); i++) {
                    JSONObject sensor = sensors.getJSONObject(i);
                    activity.updateICelsiusRemoteData(sensor);

                    String name = sensor.getString("sensorNote");
                    String id = sensor.getString("sensorID");

                    SettingsSensorListModel model = new SettingsSensorListModel();
                    model.setId(id);
                    model.setName(name);
                    Constants.settingsSensorListModels.add(model);                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set outside the try, so the next tick can send a request even after a failed one.
            sensorDataReceived = true;
        }
    }

    private final Runnable getSensorDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick sends at most one request; while the previous one is still running, a tick
            // only reschedules. Example: a reply taking 12 s makes the ticks at 5 s and 10 s skip,
            // and the tick at 15 s sends the next request.
            if (remoteModeActive) {
                if (sensorDataReceived) {
                    sensorDataReceived = false;
                    // Uses the thread-pool executor instead of the default serial one, so the
                    // fetch is not queued behind other AsyncTasks.
                    new GetSensorData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Helper.getRemoteServer() + "/user/mobile");
                }
                // Rescheduling happens only in the active branch, so the inactive branch clears
                // the list and ends the loop until a later successful login posts the runnable
                // again.
                handler.postDelayed(this, delay);
            } else
                Constants.settingsSensorListModels.clear();
        }
    };
}
