/*
 * Displays a live temperature reading, lets the user capture readings into a list and sends that
 * list as JSON to a URL typed on the screen. onCreateView wires three buttons to onClick and
 * starts the updateTemp loop on the root view. The info button opens a dialog whose second button
 * opens a preview of the body that getPostBody builds. The send button posts that same body
 * through the application's request queue, so the adapter is the one store that the capture,
 * preview and send paths all read from.
 */
package com.draverio.iCelsius2.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.adapter.FoodInspectionAdapter;
import com.draverio.iCelsius2.application.iCelsius;
import com.draverio.iCelsius2.datamodel.FoodInspectionDataModel;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment to collect the record temperature on application,and submit the temperature records
 * to server
 */
public class ViewsFragment extends Fragment implements View.OnClickListener {

    private TextView mainTemp; //temperature text view before decimal
    private TextView decimalTemp; //temperature text view after decimal
    private EditText serverAddress; //editText for url to post data
    private FoodInspectionAdapter adapter; //adapter for the recorded entries
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_views, container, false);

        ListView listView = (ListView) view.findViewById(R.id.foodinspection_listView);
        adapter = new FoodInspectionAdapter(getContext());
        listView.setAdapter(adapter);
        mainTemp = (TextView) view.findViewById(R.id.foodInspection_mainTemp);
        decimalTemp = (TextView) view.findViewById(R.id.foodInspection_decimalTemp);
        view.findViewById(R.id.foodInspection_instantRecordBtn).setOnClickListener(this);
        serverAddress = (EditText) view.findViewById(R.id.foodInspection_serverAddress);
        view.findViewById(R.id.foodInspection_sendRecords).setOnClickListener(this);
        view.findViewById(R.id.foodInspection_info).setOnClickListener(this);
        // Runs updateTemp once on the UI thread after layout; from then on it reschedules itself.
        view.post(updateTemp);
        return view;
    }

    /*
   * Runnable to update temperature every second
   * */
    private Runnable updateTemp = new Runnable() {
        @Override
        public void run() {
            // With no device connected the labels keep their last text, but the loop below still
            // reschedules, so the display fills in once a device is counted.
            if (Constants.ALLDEVICES.getDeviceCount() > 0) {
                // Formatted with exactly one digit after the decimal point, so "21.5" splits into
                // "21" and "5".
                String tempString = String.format(Locale.ENGLISH, "%.1f", Constants.ALLDEVICES.getTemperature(1) + Helper.TEMPERATURE_OFFSET);
                // Drops the last two characters, the point and the tenth digit; for "-3.2" this
                // gives "-3", and the next line keeps only the final "2".
                String mainTempString = tempString.substring(0, tempString.length() - 2);
                String decimalTempString = tempString.substring(tempString.length() - 1);

                mainTemp.setText(mainTempString);
                decimalTemp.setText(decimalTempString);
            }
            // Reschedules one second later on every run, whether or not a device was present.
            view.postDelayed(this, 1000);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.foodInspection_info:
                showPost();
                break;
            case R.id.foodInspection_instantRecordBtn:
                if (Constants.ALLDEVICES.getDeviceCount() > 0) {
                    // Stores the unit "C", the offset-adjusted reading as plain String.valueOf
                    // text, which is not rounded to one decimal like the display, and the current
                    // time in milliseconds; a tap with no device adds nothing.
                    FoodInspectionDataModel model = new FoodInspectionDataModel("C",
                            String.valueOf(Constants.ALLDEVICES.getTemperature(1) + Helper.TEMPERATURE_OFFSET),
                            new Date().getTime());
                    adapter.addRecord(model);
                }
                break;

            case R.id.foodInspection_sendRecords:
                sendPostData();
                break;
            default:
                break;
        }

    }

    //show POST dialog
    private void showPost() {
        // A new dialog is built on each tap; the title bar is removed and the window made
        // transparent so only the inflated layout's own background shows.
        final Dialog builder = new Dialog(getContext());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (builder.getWindow() != null)
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = View.inflate(getContext(), R.layout.dialog_foodinspectioninfo, null);
        layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();

            }
        });
        layout.findViewById(R.id.seePostBody).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
                showPostBody();

            }
        });

        builder.setContentView(layout);
        builder.show();
    }

    //show post body that is to be sent to the server
    private void showPostBody() {
        // The body is built when the preview opens, so it shows the records captured up to that
        // moment and does not change while the dialog is open.
        String body = getPostBody();

        final Dialog builder = new Dialog(getContext());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (builder.getWindow() != null)
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = View.inflate(getContext(), R.layout.dialog_postinfo, null);
        TextView bodyTextView = (TextView) layout.findViewById(R.id.body);
        bodyTextView.setText(body);
        layout.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();

            }
        });

        builder.setContentView(layout);
        builder.show();

    }

    /*
    * Send post data to server
    * */
    private void sendPostData() {
        String appUrl = serverAddress.getText().toString();

        // An address that fails the check is dropped with no message to the user.
        if (isValidUrl(appUrl)) {
            String body = getPostBody();
            HashMap<String, String> params = new HashMap<String, String>();
            // The array text goes in as a string value, so the JSON sent is {"records":"[...]"}
            // with the array escaped inside a string rather than nested as an array.
            params.put("records", body);
            Log.e("JSON", new JSONObject(params).toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, appUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Views", "POSTING success");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Views", "POSTING to server failed " + error.getMessage());

                }
            });
            // Success and failure are only logged, and the recorded list is left unchanged either
            // way.
            iCelsius.getInstance().addToRequestQueue(jsonObjectRequest);

        }
    }

    /*
 * Checking url validity
 * */
    private boolean isValidUrl(String url) {
        // The text is lowercased before it is matched against Patterns.WEB_URL; null yields false.
        if (url != null)
            return Patterns.WEB_URL.matcher(url.toLowerCase()).matches();

        return false;
    }

    /*
    * Generate body with the records
    * */
    private String getPostBody() {
        List<FoodInspectionDataModel> dataModel = adapter.getRecordedTemp();
        String body = "[";
        // Each record's getBody text is appended with a trailing comma, so bodies A and B give
        // "[A,B," before trimming.
        for (FoodInspectionDataModel aDataModel : dataModel) {
            body += aDataModel.getBody() + ",";
        }
        // Length is above 1 only if a record was appended, so only then is the last comma removed;
        // an empty list stays "[" and returns "[]".
        if (body.length() > 1)
            body = body.substring(0, body.length() - 1);
        body += "]";
        return body;
    }


}
