/*
 * Builds the alarm settings screen for the device currently selected in the host MainActivity, and
 * writes each user edit straight into that device's AlarmDataModel. onCreateView inflates the
 * layout, resolves every widget through populateView, looks up the model by the activity's current
 * MAC address and connection type, then runs either the dual-probe or the single-probe setup. Each
 * setup first copies the stored alarm state into the switches, checkboxes and limit fields, and
 * attaches listeners that push later changes back. The plus and minus buttons step a limit by one,
 * and typed text is parsed on every change. The model and alarm-data fields are shared by all the
 * listeners, so they must be set before either setup method runs.
 */
package com.draverio.iCelsius2.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.draverio.iCelsius2.MainActivity;
import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.dataModel.ICelsiusBluetoothModel;
import com.draverio.iCelsius2.dataModel.ICelsiusModel;
import com.draverio.iCelsius2.dataModel.ICelsiusRemoteModel;
import com.draverio.iCelsius2.dataModel.ICelsiusWirelessModel;
import com.draverio.iCelsius2.dataModel.ReceptorModel;
import com.draverio.iCelsius2.dataModel.SentinelTiltModel;
import com.draverio.iCelsius2.dataModel.TiltModel;
import com.draverio.iCelsius2.dataModel.alarm.AlarmDataModel;
import com.draverio.iCelsius2.utils.DecimalInputFilter;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Keeps only view references and the two model references, and all of them are reassigned each
 * time onCreateView runs.
 */
public class AlarmFragment extends Fragment {
    /**
     * Set in onCreateView and read only there, to find the device model.
     */
    private MainActivity activity;
    /**
     * Device whose alarms are edited; stays null when there is no activity or the lookup returns
     * null, and then no setup or listeners are installed.
     */
    private ICelsiusModel model;
    /**
     * Alarm settings taken from the model; they seed the widgets, and every listener in the setup
     * methods writes back into this same object.
     */
    private AlarmDataModel alarmDataModel;

    /**
     * An AvailableGroup shows a probe's section at all, while an ActiveGroup holds its limit
     * controls and is shown or hidden with that probe's switch.
     */
    private Group probe1AvailableGroup;
    private Group probe1ActiveGroup;
    private Group probe2AvailableGroup;
    private Group probe2ActiveGroup;

    private TextView probe1Name;
    private SwitchMaterial probe1Switch;
    private CheckBox probe1LowLimitActive;
    private CheckBox probe1HighLimitActive;
    private EditText probe1LowLimitValue;
    private EditText probe1HighLimitValue;
    private TextView probe1LowLimitUnit;
    private TextView probe1HighLimitUnit;
    private ImageView probe1HighLimitMinus;
    private ImageView probe1LowLimitMinus;
    private ImageView probe1LowLimitAdd;
    private ImageView probe1HighLimitAdd;

    private TextView probe2Name;
    private SwitchMaterial probe2Switch;
    private CheckBox probe2LowLimitActive;
    private CheckBox probe2HighLimitActive;
    private EditText probe2LowLimitValue;
    private EditText probe2HighLimitValue;
    private TextView probe2LowLimitUnit;
    private TextView probe2HighLimitUnit;
    private ImageView probe2HighLimitMinus;
    private ImageView probe2LowLimitMinus;
    private ImageView probe2LowLimitAdd;
    private ImageView probe2HighLimitAdd;

    /**
     * Inflates the layout and returns it in every case, but fills and wires it only when a model
     * is found with a product id above zero. With a product id of 0 or less, the inflated layout
     * comes back untouched and no listeners are attached.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.fragment_alarms, container, false);
        // Runs before the model lookup so that the view fields are already set when
        // showForDualProbe or showForSingleProbe dereference them.
        populateView (view);
        activity = (MainActivity) getActivity();
        if (activity != null) {
            model = activity.getDeviceInList (activity.getCurrentMacAddress (), activity.getConnectionType ());
        }
        // Reached with null both when getActivity returned null and when the activity found no
        // matching device.
        if (model == null) {
            return view;
        }
        alarmDataModel = model.getAlarmDataModel ();
        // isDual picks the layout variant, and the single-probe path hides every probe 2 widget.
        if (model.getProductId () > 0) {
            if (model.isDual ()) {
                showForDualProbe ();
            } else {
                showForSingleProbe ();
            }
        }
        return view;
    }

    /**
     * Only logs the detach, at error level, and releases nothing; the model references stay in the
     * fields.
     */
    @Override
    public void onDetach () {
        super.onDetach ();
        Log.e ("Detach", "detached");
    }

    /**
     * Resolves each widget against the freshly inflated view and stores it in a field, so later
     * methods can reach widgets without a view argument.
     */
    private void populateView (View view) {
        probe1ActiveGroup = view.findViewById (R.id.alarm_probe1ActiveGroup);
        probe1AvailableGroup = view.findViewById (R.id.alarm_probe1AvailableGroup);
        probe2ActiveGroup = view.findViewById (R.id.alarm_probe2ActiveGroup);
        probe2AvailableGroup = view.findViewById (R.id.alarm_probe2AvailableGroup);
        probe1Name = view.findViewById (R.id.alarm_probe1Name);
        probe1Switch = view.findViewById (R.id.alarm_probe1Switch);
        probe1LowLimitActive = view.findViewById (R.id.alarm_probe1LowLimitActive);
        probe1HighLimitActive = view.findViewById (R.id.alarm_probe1HighLimitActive);


        probe1LowLimitValue = view.findViewById (R.id.alarm_probe1LowLimitValue);
        probe1HighLimitValue = view.findViewById (R.id.alarm_probe1HighLimitValue);
        probe1LowLimitUnit = view.findViewById (R.id.alarm_probe1LowLimitUnit);
        probe1HighLimitUnit = view.findViewById (R.id.alarm_probe1HighLimitUnit);
        probe1HighLimitMinus = view.findViewById (R.id.alarm_probe1HighLimitMinus);
        probe1LowLimitMinus = view.findViewById (R.id.alarm_probe1LowLimitMinus);
        probe1LowLimitAdd = view.findViewById (R.id.alarm_probe1lowLimitAdd);
        probe1HighLimitAdd = view.findViewById (R.id.alarm_probe1HighLimitAdd);

        probe2Name = view.findViewById (R.id.alarm_probe2Name);
        probe2Switch = view.findViewById (R.id.alarm_probe2Switch);
        probe2LowLimitActive = view.findViewById (R.id.alarm_probe2LowLimitActive);
        probe2HighLimitActive = view.findViewById (R.id.alarm_probe2HighLimitActive);

        probe2LowLimitValue = view.findViewById (R.id.alarm_probe2LowLimitValue);
        probe2HighLimitValue = view.findViewById (R.id.alarm_probe2HighLimitValue);
        probe2LowLimitUnit = view.findViewById (R.id.alarm_probe2LowLimitUnit);
        probe2HighLimitUnit = view.findViewById (R.id.alarm_probe2HighLimitUnit);
        probe2HighLimitMinus = view.findViewById (R.id.alarm_probe2HighLimitMinus);
        probe2LowLimitMinus = view.findViewById (R.id.alarm_probe2LowLimitMinus);
        probe2LowLimitAdd = view.findViewById (R.id.alarm_probe2LowLimitAdd);
        probe2HighLimitAdd = view.findViewById (R.id.alarm_probe2HighLimitAdd);
    }

    private void showForDualProbe () {
        probe1AvailableGroup.setVisibility (View.VISIBLE);
        probe2AvailableGroup.setVisibility (View.VISIBLE);
        // The limit controls of each probe are shown only while its stored active flag is true.
        probe1ActiveGroup.setVisibility (alarmDataModel.isProbe1Active () ? View.VISIBLE : View.GONE);
        probe2ActiveGroup.setVisibility (alarmDataModel.isProbe2Active () ? View.VISIBLE : View.GONE);
        // The switches are set here, before their listeners are attached below, so restoring the
        // saved state does not write anything back.
        probe1Switch.setChecked (alarmDataModel.isProbe1Active ());
        probe2Switch.setChecked (alarmDataModel.isProbe2Active ());

        probe1Name.setText (model.getAlarmHeader (1));
        probe2Name.setText (model.getAlarmHeader (2));

        // Turning a probe off hides its limit controls, stores the flag and unchecks both limit
        // checkboxes. Once the checkbox listeners below are attached, that uncheck also writes
        // false for both limits into the model, so disabling a probe disables its limits too.
        probe1Switch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                probe1ActiveGroup.setVisibility (isChecked? View.VISIBLE : View.GONE);
                alarmDataModel.setProbe1Active (isChecked);
                if (!isChecked) {
                    probe1LowLimitActive.setChecked (false);
                    probe1HighLimitActive.setChecked (false);
                }
            }
        });

        probe2Switch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                probe2ActiveGroup.setVisibility (isChecked? View.VISIBLE : View.GONE);
                alarmDataModel.setProbe2Active (isChecked);
                if (!isChecked) {
                    probe2LowLimitActive.setChecked (false);
                    probe2HighLimitActive.setChecked (false);
                }
            }
        });

        // Each checkbox mirrors exactly one limit-enabled flag in the alarm data.
        probe1LowLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe1LowLimitActive (isChecked);
            }
        });

        probe1HighLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe1HighLimitActive (isChecked);
            }
        });

        probe2LowLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe2LowLimitActive (isChecked);
            }
        });

        probe2HighLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe2HighLimitActive (isChecked);
            }
        });

        // These run after the checkbox listeners are attached. Any checkbox whose state actually
        // changes fires its listener, which writes the value just read back into the alarm data;
        // the result is the same, but the setters are called.
        probe1LowLimitActive.setChecked (alarmDataModel.isProbe1LowLimitActive ());
        probe1HighLimitActive.setChecked (alarmDataModel.isProbe1HighLimitActive ());
        probe2LowLimitActive.setChecked (alarmDataModel.isProbe2LowLimitActive ());
        probe2HighLimitActive.setChecked (alarmDataModel.isProbe2HighLimitActive ());

        // Each field gets its own DecimalInputFilter built with 2. setFilters replaces any filters
        // declared in the layout.
        probe1LowLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});
        probe1HighLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});
        probe2LowLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});
        probe2HighLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});

        // The four plus and minus handlers follow one pattern: step the field's current number by
        // one, show it, then store it. For example, text "20.5" becomes 21.5, shown as "21.5".
        // Once the text watchers below are attached, the setText call also fires the watcher, so
        // the same value reaches the setter twice. Unparsable text yields 0 and is shown as "0.0".
        probe1LowLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe1LowLimitValue);
                probe1LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1LowerLimitValue (newValue);
            }
        });

        probe1LowLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe1LowLimitValue);
                probe1LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1LowerLimitValue (newValue);
            }
        });

        probe1HighLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe1HighLimitValue);
                probe1HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1UpperLimitValue (newValue);
            }
        });

        probe1HighLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe1HighLimitValue);
                probe1HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1UpperLimitValue (newValue);
            }
        });

        probe2LowLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe2LowLimitValue);
                probe2LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe2LowerLimitValue (newValue);
            }
        });

        probe2LowLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe2LowLimitValue);
                probe2LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe2LowerLimitValue (newValue);
            }
        });

        probe2HighLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe2HighLimitValue);
                probe2HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe2UpperLimitValue (newValue);
            }
        });

        probe2HighLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe2HighLimitValue);
                probe2HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe2UpperLimitValue (newValue);
            }
        });
        // The stored limits are written into the fields before the text watchers are added, so
        // this initial fill does not call the setters. String.valueOf renders a float with at
        // least one decimal, e.g. 20 becomes "20.0".
        probe2HighLimitValue.setText (String.valueOf (alarmDataModel.getProbe2UpperLimitValue ()));
        probe2LowLimitValue.setText (String.valueOf (alarmDataModel.getProbe2LowerLimitValue ()));
        probe1LowLimitValue.setText (String.valueOf (alarmDataModel.getProbe1LowerLimitValue ()));
        probe1HighLimitValue.setText (String.valueOf (alarmDataModel.getProbe1UpperLimitValue ()));

        // The four watchers work alike: only afterTextChanged does anything, parsing the whole
        // field after each edit.
        probe1HighLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    // An intermediate entry such as "", "-" or "." throws NumberFormatException.
                    // The stack trace is printed and the model keeps its last parsed value, so
                    // clearing the field leaves the old limit stored.
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe1UpperLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Same parse-and-store as above, for the probe 1 lower limit.
        probe1LowLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe1LowerLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Same pattern for probe 2's upper limit.
        probe2HighLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe2UpperLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Same pattern for probe 2's lower limit.
        probe2LowLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe2LowerLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Both limits of a probe share that probe's unit symbol, fetched by probe number.
        probe1LowLimitUnit.setText (getUnitSymbol (1));
        probe1HighLimitUnit.setText (getUnitSymbol (1));

        probe2LowLimitUnit.setText (getUnitSymbol (2));
        probe2HighLimitUnit.setText (getUnitSymbol (2));
    }

    /**
     * Same wiring as the dual-probe path, limited to probe 1. The probe 2 widgets are hidden and
     * get no listeners or values, so the probe 2 alarm fields are neither read nor written here.
     */
    private void showForSingleProbe () {
        probe1AvailableGroup.setVisibility (View.VISIBLE);
        // Both probe 2 groups are hidden explicitly, so the layout's own default visibility does
        // not matter for this device type.
        probe2AvailableGroup.setVisibility (View.GONE);
        probe2ActiveGroup.setVisibility (View.GONE);
        probe1ActiveGroup.setVisibility (alarmDataModel.isProbe1Active () ? View.VISIBLE : View.GONE);

        // Set before the listener below is attached, so restoring the state does not fire it.
        probe1Switch.setChecked (alarmDataModel.isProbe1Active ());
        probe1Name.setText (model.getAlarmHeader (1));

        // Switching probe 1 off also unchecks both limit checkboxes, and through their listeners
        // stores false for both limits.
        probe1Switch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                probe1ActiveGroup.setVisibility (isChecked? View.VISIBLE : View.GONE);
                alarmDataModel.setProbe1Active (isChecked);
                if (!isChecked) {
                    probe1LowLimitActive.setChecked (false);
                    probe1HighLimitActive.setChecked (false);
                }
            }
        });

        probe1LowLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe1LowLimitActive (isChecked);
            }
        });

        probe1HighLimitActive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                alarmDataModel.setProbe1HighLimitActive (isChecked);

            }
        });

        // Runs after the checkbox listeners exist, so a state change here echoes the stored value
        // back into the alarm data.
        probe1LowLimitActive.setChecked (alarmDataModel.isProbe1LowLimitActive ());
        probe1HighLimitActive.setChecked (alarmDataModel.isProbe1HighLimitActive ());

        probe1LowLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});
        probe1HighLimitValue.setFilters (new InputFilter[]{new DecimalInputFilter (2)});

        // Same step-by-one handlers as the dual path. Each stores the new value directly, and
        // through the text watcher a second time once that watcher is attached.
        probe1LowLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe1LowLimitValue);
                probe1LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1LowerLimitValue (newValue);
            }
        });

        probe1LowLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe1LowLimitValue);
                probe1LowLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1LowerLimitValue (newValue);
            }
        });

        probe1HighLimitAdd.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = increaseValue (probe1HighLimitValue);
                probe1HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1UpperLimitValue (newValue);
            }
        });

        probe1HighLimitMinus.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                float newValue = decreaseValue (probe1HighLimitValue);
                probe1HighLimitValue.setText (String.valueOf (newValue));
                alarmDataModel.setProbe1UpperLimitValue (newValue);
            }
        });

        // Filled before the watchers are added, so loading the saved limits does not trigger any
        // writes.
        probe1LowLimitValue.setText (String.valueOf (alarmDataModel.getProbe1LowerLimitValue ()));
        probe1HighLimitValue.setText (String.valueOf (alarmDataModel.getProbe1UpperLimitValue ()));

        // Parses the whole text after every edit. Unparsable text such as "" or "-" leaves the
        // stored upper limit unchanged.
        probe1HighLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe1UpperLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Same parse-and-store as above, for the lower limit.
        probe1LowLimitValue.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged (Editable editable) {
                try {
                    float value = Float.parseFloat (editable.toString ());
                    alarmDataModel.setProbe1LowerLimitValue (value);
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
        });

        // Both probe 1 limit labels share the symbol for probe 1.
        probe1LowLimitUnit.setText (getUnitSymbol (1));
        probe1HighLimitUnit.setText (getUnitSymbol (1));
    }

    /**
     * Parses the field and adds one. If parsing fails, value keeps its initial 0 and is returned
     * without the increment, so an empty field gives 0, not 1. Example: "20.5" gives 21.5.
     */
    private float increaseValue (EditText editText) {
        float value = 0;
        try {
            value = Float.parseFloat (editText.getText ().toString ());
            value++;
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Mirrors increaseValue: "20.5" gives 19.5, "0" gives -1.0, and unparsable text gives 0 with
     * no decrement.
     */
    private float decreaseValue (EditText editText) {
        float value = 0;
        try {
            value = Float.parseFloat (editText.getText ().toString ());
            value--;
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Tests the model's runtime type in a fixed order, and the first match wins. Every branch asks
     * the model for the symbol of the given probe number; the casts only change the static type
     * the call is made through. The final else covers any model that matches none of the listed
     * types. Here model is never null, since this is only called from the setup methods, after
     * onCreateView has checked it.
     */
    private String getUnitSymbol (int probe) {
        String unitSymbol;
        if (model instanceof ICelsiusRemoteModel) {
            ICelsiusRemoteModel remoteDevice = (ICelsiusRemoteModel) model;
            unitSymbol = remoteDevice.getUnitSymbol (probe);
        } else if (model instanceof ICelsiusWirelessModel) {
            ICelsiusWirelessModel wirelessDevice = (ICelsiusWirelessModel) model;
            unitSymbol = wirelessDevice.getUnitSymbol (probe);
        } else if (model instanceof ICelsiusBluetoothModel) {
            unitSymbol = model.getUnitSymbol (probe);
        } else if (model instanceof ReceptorModel) {
            unitSymbol = model.getUnitSymbol (probe);
        } else if (model instanceof SentinelTiltModel) {
            unitSymbol = ((SentinelTiltModel) model).getUnitSymbol (probe);
        } else if (model instanceof TiltModel) {
            unitSymbol = ((TiltModel) model).getUnitSymbol (probe);
        } else {
            unitSymbol = model.getUnitSymbol (probe);
        }
        return unitSymbol;
    }
}
