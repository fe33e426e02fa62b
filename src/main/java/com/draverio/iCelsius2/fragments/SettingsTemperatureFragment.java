/*
 * Binds the temperature settings screen to Helper: a text field for the temperature offset and a
 * spinner for the alarm recovery time. The offset field shows the stored value followed by the
 * device unit, and it is parsed and stored only when the keyboard's Done action fires. The spinner
 * turns its position into a time through a fixed table, and getSelectedAlarmIndex does the reverse
 * to preselect the stored time.
 */
package com.draverio.iCelsius2.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.utils.Constants;
import com.draverio.iCelsius2.utils.Helper;

public class SettingsTemperatureFragment extends Fragment {

    public SettingsTemperatureFragment()
    {
            // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_temperature, container, false);

        final EditText offsetText = view.findViewById(R.id.settings_stemperatureOffsetText);
        // Shown as the value, a space, then the unit; the Done handler strips both to get back the
        // number.
        offsetText.setText(Helper.TEMPERATURE_OFFSET + " "+ Constants.ALLDEVICES.getTemperatureUnit());
        offsetText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.e("Action", "Action "+i + " needed action " + EditorInfo.IME_ACTION_DONE);
                // Only the Done action commits; other editor actions just fall through.
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    // For example the value "2.5" followed by a space and the unit becomes "2.5"
                    // before validation.
                    String offSet = offsetText.getText().toString().replace(Constants.ALLDEVICES.getTemperatureUnit(), "").replace(" ", "");
                    if (Helper.validateFloat(offSet))
                    {
                        offSet = Helper.correctDecimalPoints(offSet);
                        float temp = Helper.roundToFloat(Float.valueOf(offSet));
                        Helper.updateTempOffset(getActivity(), temp);
                    }
                    // The text is rewritten from the stored offset whether or not the input was
                    // valid, so invalid text reverts to the last stored value.
                    offsetText.setText(Helper.TEMPERATURE_OFFSET + " " + Constants.ALLDEVICES.getTemperatureUnit());
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });



        Spinner alarmRecoveryTime = view.findViewById(R.id.settings_salarmRecoveryTimeSpinner);
        String[] data  = getResources().getStringArray(R.array.alarmRecoveryTime);
        alarmRecoveryTime.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, data)
        {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The dropdown row reuses getView's layout and differs only in colour: black in
                // the open list, white in the closed spinner.
                View view = super.getView(position, convertView, parent);
                TextView txt = view.findViewById(android.R.id.text1);
                // Ensure the item text color is black
                txt.setTextColor(Color.BLACK);
                return view;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView txt = view.findViewById(android.R.id.text1);
                // Ensure the button text color is white
                txt.setTextColor(Color.WHITE);
                return view;
            }
        });
        // The stored time is mapped to its position so the spinner opens on the current setting.
        alarmRecoveryTime.setSelection(getSelectedAlarmIndex());
        alarmRecoveryTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int time = 1;
                // Positions 0 to 3 map to 1, 2, 5 and 10. Any other position keeps the starting
                // value of 1.
                switch (i)
                {
                    case 0:
                       time =1;
                        break;

                    case 1:
                        time =2;
                        break;
                    case 2:
                        time=5;
                        break;

                    case 3:
                        time=10;
                        break;
                }

                Helper.updateAlarmRecoveryTime(getActivity(), time);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

return view;

        }

        /**
         * Inverse of the spinner's table: 1, 2, 5 and 10 give positions 0 to 3, and any other
         * stored value falls back to position 0.
         */
        private int getSelectedAlarmIndex()
        {
            int ret = 0;
            switch (Helper.ALARM_RECOVERY_TIME)
            {
                case 1:
                    ret = 0;
                    break;
                case 2:
                    ret = 1;
                    break;
                case 5:
                    ret = 2;
                    break;
                case 10:
                    ret = 3;
                    break;
            }

            return ret;
        }


}
