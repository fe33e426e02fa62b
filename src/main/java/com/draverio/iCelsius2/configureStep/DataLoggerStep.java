/*
 * Lets the user pick a sampling interval from a spinner and sends it to the sensor when the step
 * closes. Each spinner position maps to a fixed number through getSampling. A positive value
 * completes the step and moves to the next one; position 0 marks it incomplete. On close, a
 * positive value is stored through fragment.setSampling and sent as a command string through
 * fragment.sendCommandToSensor.
 */
package com.draverio.iCelsius2.configureStep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

public class DataLoggerStep extends Step<Boolean> {

    private final ConfigureFragment fragment;
    /**
     * -1 means nothing chosen yet; isStepDataValid and onStepClosed both accept only values above
     * 0.
     */
    private int selectedSampling = -1;

    public DataLoggerStep(ConfigureFragment fragment, String title) {
        super(title);
        this.fragment = fragment;
    }

    @Override
    protected IsDataValid isStepDataValid(Boolean stepData) {
        // Valid only for positions 1 to 12, which map to positive values.
        return new IsDataValid(selectedSampling > 0);
    }

    @Override
    protected View createStepContentLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_datalogger, null, false);
        Spinner spinner = view.findViewById(R.id.stepDataLogger_Spinner);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSampling = getSampling(position);
                // Position 0 maps to 0, so choosing it marks the step incomplete and the form
                // stays here.
                if (selectedSampling > 0) {
                    markAsCompleted(true);
                    getFormView().goToNextStep(true);
                } else {
                    markAsUncompleted(null, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override
    protected void onStepOpened(boolean animated) {

    }

    @Override
    protected void onStepClosed(boolean animated) {
        // Runs on every close, even without a new choice, so a valid value is stored and sent
        // again each time; with no valid choice nothing is sent.
        if (selectedSampling <= 0) return;
        fragment.setSampling(selectedSampling);
        // Example: spinner position 4 gives 30, so the string sent is
        // "CommMode=4&ChangeSampling=30&".
        String command = "CommMode=4&ChangeSampling=" + selectedSampling + "&";
        fragment.sendCommandToSensor(command);
    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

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

    /**
     * Maps positions 0 to 12 onto 0, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600 and 7200.
     * Position 0, and any position outside 0 to 12, falls through with 0, which the callers treat
     * as no valid choice.
     */
    private int getSampling(int postion) {
        int samplingLength = 0;
        switch (postion) {
            case 0:
                samplingLength = 0;
                break;
            case 1:
                samplingLength = 5;
                break;
            case 2:
                samplingLength = 10;
                break;
            case 3:
                samplingLength = 15;
                break;
            case 4:
                samplingLength = 30;
                break;
            case 5:
                samplingLength = 60;
                break;
            case 6:
                samplingLength = 120;
                break;
            case 7:
                samplingLength = 300;
                break;
            case 8:
                samplingLength = 600;
                break;
            case 9:
                samplingLength = 900;
                break;
            case 10:
                samplingLength = 1800;
                break;
            case 11:
                samplingLength = 3600;
                break;
            case 12:
                samplingLength = 7200;
                break;
            default:
                break;
        }

        return samplingLength;

    }
}
