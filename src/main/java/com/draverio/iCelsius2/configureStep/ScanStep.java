/*
 * Starts an access point scan through the fragment each time the step opens and waits to be marked
 * completed. The scanned flag becomes true only inside the completion hook. So isStepDataValid
 * reports valid only after the step has already been marked completed. Completion hides the
 * progress bar, shows the connection-available text and advances the form.
 */
package com.draverio.iCelsius2.configureStep;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

public class ScanStep extends Step<Boolean> {

    private ProgressBar progressBar;
    private TextView text;
    private final ConfigureFragment fragment;
    /**
     * Public. Returned by getStepData and read by isStepDataValid, which ignores its own argument.
     */
    public boolean scanned = false;

    public ScanStep(ConfigureFragment fragment, String title) {
        super(title);
        this.fragment = fragment;
    }

    @Override
    public Boolean getStepData() {
        return scanned;
    }

    @Override
    public String getStepDataAsHumanReadableString() {
        return null;
    }

    @Override
    public void restoreStepData(Boolean data) {

    }

    @Override
    protected IsDataValid isStepDataValid(Boolean stepData) {
        Log.e("IsDataValid", "called " + scanned);
        return new IsDataValid(scanned);
    }

    @Override
    protected View createStepContentLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_scan, null, false);
        text = view.findViewById(R.id.connect_text);
        progressBar = view.findViewById(R.id.connect_progress);
        return view;
    }

    @Override
    protected void onStepOpened(boolean animated) {
        // Runs on every opening of the step, so reopening it starts another scan.
        fragment.scanForAccessPoints();
    }

    @Override
    protected void onStepClosed(boolean animated) {

    }

    @Override
    protected void onStepMarkedAsCompleted(boolean animated) {
        // Set here rather than when the scan finishes, so the step stays invalid until it has been
        // marked completed.
        scanned = true;
        progressBar.setVisibility(View.GONE);
        text.setText(R.string.connectionToSensorAvailable);
        getFormView().goToNextStep(true);
    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }
}
