/*
 * Maps the checked radio button to a mode code, stores it in the step and passes it to the
 * fragment. Data logger gives 4, local WiFi gives 2 and remote gives 3. After each change the step
 * re-checks its validity, and it is valid once the mode is above 0. For a device that is not a
 * Rezolt device, the local and data logger options are hidden, so remote is the only choice left.
 */
package com.draverio.iCelsius2.configureStep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

public class SelectModeStep extends Step<Boolean> {

    /**
     * 0 means no mode chosen yet, which keeps the step invalid.
     */
    private int mode = 0;
    private final ConfigureFragment fragment;
    private final boolean isRezoltDevice;

    public SelectModeStep(ConfigureFragment fragment, String title, boolean isRezoltDevice) {
        super(title);
        this.fragment = fragment;
        this.isRezoltDevice = isRezoltDevice;
    }

    @Override
    public Boolean getStepData() {
        return null;
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    public void restoreStepData(Boolean data) {

    }

    @Override
    protected IsDataValid isStepDataValid(Boolean data) {
        return new IsDataValid(mode > 0);
    }

    @Override
    protected View createStepContentLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_mode, null, false);

        RadioGroup modeGroup = view.findViewById(R.id.radioGroup_mode);

        // Only the two options are hidden; the listener below still handles all three ids.
        if (!isRezoltDevice) {
            view.findViewById(R.id.radio_local).setVisibility(View.GONE);
            view.findViewById(R.id.radio_data).setVisibility(View.GONE);
        }
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // An id that matches none of the three buttons, including -1 when the group is
                // cleared, leaves mode at its previous value. That value is still sent to the
                // fragment.
                if (i == R.id.radio_data) { // Data Logger
                    mode = 4;
                } else if (i == R.id.radio_local) { // Local Wifi
                    mode = 2;
                } else if (i == R.id.radio_remote) { // remote
                    mode = 3;
                }
                fragment.setMode(mode);
                // Re-evaluates isStepDataValid and marks the step completed or uncompleted to
                // match. It does not move the form forward.
                markAsCompletedOrUncompleted(true);
            }
        });
        return view;
    }

    @Override
    protected void onStepOpened(boolean animated) {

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
}
