/*
 * Builds a read-only detail screen for the sensor the hosting MainActivity has currently selected.
 * onCreateView looks that sensor's model up by the activity's current MAC address and connection
 * type, then fills each label through private helpers. Each helper reads the model and returns a
 * display string, choosing the text by the model's concrete class, its connection type or a
 * numeric code. The helpers keep no fields and share no state, so they can be called in any order.
 * Probe rows appear only when the model reports a non-zero product id, and the second temperature
 * row appears only for dual models.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.DualEZModel;
import com.draverio.iCelsius2.dataModel.EZModel;
import com.draverio.iCelsius2.dataModel.ICelsiusBluetoothModel;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.dataModel.ICelsiusRemoteModel;
import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.dataModel.ReceptorModel;
import com.draverio.iCelsius2.dataModel.SentinelTiltModel;
import com.draverio.iCelsius2.dataModel.TiltModel;
import com.draverio.iCelsius2.enums.ConnectionType;
import com.draverio.iCelsius2.utils.Constants;

/**
 * Screen for one sensor's static details and current readings. All the work happens once, when the
 * view is created, so values changed later in the model are not reflected until the fragment is
 * recreated.
 */
public class SensorInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensorinfo,container,false);
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();
        // The lookup uses both the MAC address and the connection type, so the same MAC under a
        // different connection type can resolve to a different model or to null.
        ICelsiusModel model = activity.getDeviceInList(activity.getCurrentMacAddress(), activity.getConnectionType());

        // if model is null ,go back.
        if (model == null)
        {
            // The inflated but unfilled view is still returned, because onCreateView must hand
            // back a view even while navigation is leaving this screen.
            activity.onBackPressed();
            return view;
        }

        TextView name = view.findViewById(R.id.sensorInfo_name);
        TextView id = view.findViewById(R.id.sensorInfo_id);
        TextView key = view.findViewById(R.id.sensorInfo_key);
        TextView mac = view.findViewById(R.id.sensorInfo_mac);
        TextView firmware = view.findViewById(R.id.sensorInfo_firmware);
        TextView connectionTypeSensorInfo = view.findViewById(R.id.sensorInfo_connectionType);
        TextView mode = view.findViewById(R.id.sensorInfo_mode);
        TextView rssi = view.findViewById(R.id.sensorInfo_rssi);
        TextView battery = view.findViewById(R.id.sensorInfo_battery);
        TextView charging = view.findViewById(R.id.sensorInfo_charging);
        TextView probeId = view.findViewById(R.id.sensorInfo_probeId);
        TextView probeName = view.findViewById(R.id.sensorInfo_probeName);
        TextView temp1 = view.findViewById(R.id.sensorInfo_temp1);
        TextView temp2 = view.findViewById(R.id.sensorInfo_temp2);
        TextView temp2Name = view.findViewById(R.id.sensorInfo_temp2Name);
        Group probeGroup = view.findViewById(R.id.sensorInfo_probeGroup);


        name.setText(getSensorName(model));
        // The int is converted to a String first, because TextView.setText(int) treats its
        // argument as a string resource id rather than as text to show.
        id.setText(String.valueOf(model.getSensorId()));
        key.setText(getSensorKey(model));
        mac.setText(model.getMacAddress());
        firmware.setText(model.getFirmware());
        connectionTypeSensorInfo.setText(getConnectionType(model.getConnectionType()));
        mode.setText(getCommMode(model));
        rssi.setText(getSignalStrength(model));
        // The level is shown as-is with a percent sign, for example 85 becomes "85 %".
        battery.setText(model.getBatteryLevel()+ " %");
        charging.setText(getChargingStatus(model));
        // A product id of 0 is treated as no probe attached, so every probe-related row is hidden
        // as one group in the else branch.
        if (model.getProductId() != 0)
        {
            // This is converted for the same reason as the sensor id: a bare int would be taken as
            // a resource id.
            probeId.setText(String.valueOf(model.getProductId()));

            probeName.setText(Constants.getProbeName(model.getProductId()));
            temp1.setText(getTemp1String(model));
            if (model.isDual())
            {
                temp2.setText(getTemp2String(model));
            }
            else
            {
                // INVISIBLE rather than GONE keeps the space of the second temperature rows in the
                // layout, so surrounding views do not shift for single-channel models.
                temp2.setVisibility(View.INVISIBLE);
                temp2Name.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Hiding the constraint-layout Group hides all of its member views together.
            probeGroup.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Bluetooth sensors show "Not Applicable" in place of a key. Every other connection type shows
     * the model's key converted to text.
     */
    private String getSensorKey(ICelsiusModel model)
    {
        if (model.getConnectionType() == ConnectionType.BLUETOOTH) return "Not Applicable";
        else return String.valueOf(model.getSensorKey());
    }

    /**
     * Bluetooth connections return "Bluetooth" without reading the model's comm mode. For other
     * connections, codes 2, 3 and 4 map to named modes, and any other value, including 0 or 1,
     * falls through to "Direct mode".
     */
    private String getCommMode(ICelsiusModel model)
    {
        if(model.getConnectionType() == ConnectionType.BLUETOOTH) return "Bluetooth";
        else
        {
            int mode = model.getCommMode();
            switch (mode)
            {
                case 2:
                    return "Infrastructure mode";
                case 3:
                    return "Remote mode";
                case 4:
                    return "Data Logger mode";
                default:
                    return "Direct mode";
            }

        }
    }

    /**
     * Maps the enum to a label; any constant other than BLUETOOTH, WIFI or REMOTE gives "Unknown".
     * The argument must be non-null, because switching on a null enum throws NullPointerException.
     */
    private String getConnectionType(ConnectionType connectionType)
    {
        switch (connectionType)
        {
            case BLUETOOTH:
                return "Bluetooth";

            case WIFI:
                return "WiFi";

            case REMOTE:
                return "Remote";

            default:
                return "Unknown";
        }

    }



    /**
     * Receptor, Tilt and SentinelTilt models get "Not Available" without their charging status
     * ever being read. For all other models, status 1 means charging, 2 means full, and every
     * other value reads as "Not Charging".
     */
    private String getChargingStatus(ICelsiusModel model)
    {
        if (model instanceof ReceptorModel || model instanceof TiltModel || model instanceof SentinelTiltModel)
        {
            return "Not Available";
        }

        int status = model.getChargingStatus();
        switch (status)
        {
            case 1:
                return "Plugged in, Charging";
            case 2:
                return "Plugged in, Charge full";
            default:
                return "Not Charging";
        }
    }

    /**
     * Formats the signal as a quality label followed by the raw value in parentheses. For example,
     * rssi -62 gives "Very Good (-62)". A model of none of the listed classes gives "Unknown".
     */
    private String getSignalStrength(ICelsiusModel model)
    {
        // Each branch casts to the concrete class before reading rssi. The first matching
        // instanceof wins, so if one listed class extends another, the more specific check has to
        // stay above the general one.
        if (model instanceof ICelsiusBluetoothModel)
        {
            ICelsiusBluetoothModel iCelsiusModel = (ICelsiusBluetoothModel)model;
            return getSignalQuality(iCelsiusModel.getRssi()) + " (" + iCelsiusModel.getRssi() + ")";

        }
        else if (model instanceof ICelsiusRemoteModel)
        {
            ICelsiusRemoteModel iCelsiusModel = (ICelsiusRemoteModel)model;
            return getSignalQuality(iCelsiusModel.getRssi()) + " (" + iCelsiusModel.getRssi() + ")";
        }
        else if (model instanceof ICelsiusWirelessModel)
        {
            ICelsiusWirelessModel iCelsiusModel = (ICelsiusWirelessModel)model;
            return getSignalQuality(iCelsiusModel.getRssi()) + " (" + iCelsiusModel.getRssi() + ")";
        }
        else if (model instanceof EZModel)
        {
            EZModel ezModel = (EZModel)model;
            return getSignalQuality(ezModel.getRssi()) + " (" + ezModel.getRssi() + ")";
        }
        else if (model instanceof DualEZModel)
        {
            DualEZModel dualEzModel = (DualEZModel)model;
            return getSignalQuality(dualEzModel.getRssi()) + " (" + dualEzModel.getRssi() + ")";
        }
        else if (model instanceof ReceptorModel)
        {
            ReceptorModel receptorModel = (ReceptorModel)model;
            return getSignalQuality(receptorModel.getRssi()) + " (" + receptorModel.getRssi() + ")";
        }
        else if (model instanceof SentinelTiltModel)
        {
            SentinelTiltModel sentinelTiltModel = (SentinelTiltModel)model;
            return getSignalQuality(sentinelTiltModel.getRssi()) + " (" + sentinelTiltModel.getRssi() + ")";
        }
        else if (model instanceof TiltModel)
        {
            TiltModel tiltModel = (TiltModel)model;
            return getSignalQuality(tiltModel.getRssi()) + " (" + tiltModel.getRssi() + ")";
        }
        else return "Unknown";
    }

    /**
     * The three iCelsius model classes get fixed labels, the other listed classes report their own
     * product name, and anything else falls back to "ICelsius". As in getSignalStrength, branch
     * order decides which label applies when one class extends another.
     */
    private String getSensorName(ICelsiusModel model)
    {
        if (model instanceof ICelsiusBluetoothModel)
        {
            return "ICelsius Bluetooth";
        }
        else if (model instanceof ICelsiusRemoteModel)
        {
            return " ICelsius Remote";
        }
        else if (model instanceof ICelsiusWirelessModel)
        {
            return "ICelsius WiFi";
        }
        else if(model instanceof EZModel)
        {
            EZModel ezModel = (EZModel)model;
            return ezModel.getProductName();
        }
        else if (model instanceof DualEZModel)
        {
            DualEZModel dualEZModel = (DualEZModel)model;
            return dualEZModel.getProductName();
        }
        else if (model instanceof ReceptorModel)
        {
            ReceptorModel receptorModel = (ReceptorModel)model;
            return receptorModel.getProductName();
        }
        else if (model instanceof SentinelTiltModel)
        {
            SentinelTiltModel sentinelTiltModel = (SentinelTiltModel)model;
            return sentinelTiltModel.getProductName();
        }
        else if (model instanceof TiltModel)
        {
            TiltModel tiltModel = (TiltModel)model;
            return tiltModel.getProductName();
        }
        else
        {
            return "ICelsius";
        }
    }

    /**
     * Starts from the channel 1 alarm header and appends the probe 1 limits. For example, with
     * limits 2 and 8 and unit "°C", the first two branches append " (2 °C to 8 °C)". A model
     * matching no branch returns the header alone.
     */
    private String getTemp1String(ICelsiusModel model)
    {
        String temp;
        // The channel 1 alarm header comes from the model and is kept as the prefix even when no
        // branch below matches.
        temp = model.getAlarmHeader(1);

        if (model instanceof DualEZModel)
        {
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + model.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + " " + model.getUnitSymbol(1) + ")";
        }
        else if (model instanceof EZModel)
        {
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + model.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + " " + model.getUnitSymbol(1) + ")";
        }
        else if (model instanceof ReceptorModel)
        {
            ReceptorModel receptorModel = (ReceptorModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + receptorModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + receptorModel.getUnitSymbol(1) + ")";
        }
        else if (model instanceof SentinelTiltModel)
        {
            SentinelTiltModel sentinelTiltModel = (SentinelTiltModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + sentinelTiltModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + sentinelTiltModel.getUnitSymbol(1) + ")";
        }
        else if (model instanceof TiltModel)
        {
            TiltModel tiltModel = (TiltModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + tiltModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + tiltModel.getUnitSymbol(1) + ")";
        }
        else if (model instanceof ICelsiusBluetoothModel)
        {
            ICelsiusBluetoothModel iCelsiusBluetoothModel = (ICelsiusBluetoothModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + iCelsiusBluetoothModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + iCelsiusBluetoothModel.getUnitSymbol(1) + ")";
        }
        else if (model instanceof ICelsiusWirelessModel)
        {
            ICelsiusWirelessModel iCelsiusWirelessModel = (ICelsiusWirelessModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + iCelsiusWirelessModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + iCelsiusWirelessModel.getUnitSymbol(1) + ")";
        }
        else if (model instanceof ICelsiusRemoteModel)
        {
            ICelsiusRemoteModel iCelsiusRemoteModel = (ICelsiusRemoteModel)model;
            temp = temp + " (" + model.getAlarmDataModel().getProbe1LowerLimit() + " " + iCelsiusRemoteModel.getUnitSymbol(1) +
                    " to " + model.getAlarmDataModel().getProbe1UpperLimit() + iCelsiusRemoteModel.getUnitSymbol(1) + ")";
        }

        return temp;
    }

    /**
     * Only reached from onCreateView when model.isDual() is true. It builds the channel 2 header
     * plus the probe 2 lower and upper limits with the channel 2 unit symbol. A model matching
     * none of the listed classes returns the header alone.
     */
    private String getTemp2String(ICelsiusModel model)
    {
        String temp2 = model.getAlarmHeader(2);
        if (model instanceof DualEZModel)
        {
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + model.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + " " + model.getUnitSymbol(2) + ")";
        }
        else if (model instanceof ReceptorModel)
        {
            ReceptorModel receptorModel = (ReceptorModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + receptorModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + receptorModel.getUnitSymbol(2) + ")";
        }
        else if (model instanceof SentinelTiltModel)
        {
            SentinelTiltModel sentinelTiltModel = (SentinelTiltModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + sentinelTiltModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + sentinelTiltModel.getUnitSymbol(2) + ")";
        }
        else if (model instanceof TiltModel)
        {
            TiltModel tiltModel = (TiltModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + tiltModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + tiltModel.getUnitSymbol(2) + ")";
        }
        else if (model instanceof ICelsiusBluetoothModel)
        {
            ICelsiusBluetoothModel iCelsiusBluetoothModel = (ICelsiusBluetoothModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + iCelsiusBluetoothModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + iCelsiusBluetoothModel.getUnitSymbol(2) + ")";
        }
        else if (model instanceof ICelsiusWirelessModel)
        {
            ICelsiusWirelessModel iCelsiusWirelessModel = (ICelsiusWirelessModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + iCelsiusWirelessModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + iCelsiusWirelessModel.getUnitSymbol(2) + ")";
        }
        else if (model instanceof ICelsiusRemoteModel)
        {
            ICelsiusRemoteModel iCelsiusRemoteModel = (ICelsiusRemoteModel)model;
            temp2 = temp2 + " (" + model.getAlarmDataModel().getProbe2LowerLimit() + " " + iCelsiusRemoteModel.getUnitSymbol(2) +
                    " to " + model.getAlarmDataModel().getProbe2UpperLimit() + iCelsiusRemoteModel.getUnitSymbol(2) + ")";
        }

        return temp2;
    }

    /**
     * Maps an rssi value to a label by checking thresholds from the weakest upward, so the first
     * threshold the value falls below decides the label. A value of 0 is treated as missing. For
     * example, -95 gives "Very Bad" and -85 gives "Not Good". A value from -70 to -56 gives "Very
     * Good", and -55 or higher, including any positive value, gives "Excellent".
     */
    private String getSignalQuality(int rssi)
    {
        // Zero is checked first; otherwise it would fall through every threshold and be reported
        // as "Excellent".
        if (rssi == 0)
            return "Not available";
        else if (rssi < -90)
        {
            return "Very Bad";
        }
        else if (rssi < -80)
        {
            return "Not Good";
        }
        else if (rssi < -70)
        {
            // -71 to -80
            return "Good";
        }
        else if (rssi < -55 )
        {
            // Covers -70 through -56. Exactly -55 fails the strict less-than test and goes to
            // "Excellent".
            return "Very Good";
        }
        else
        {
            return "Excellent";
        }
    }
}
