/*
 * Shows status text and a progress bar while a configuration command is pending, and keeps the
 * step invalid until commandSent is called. commandSent records the send, shows the given text,
 * hides the progress bar and marks the step completed. The library's completion hook then hides
 * the bar again and moves the form on. The views are assigned only in createStepContentLayout, so
 * setInfo and commandSent need that layout to exist first.
 */
package com.draverio.iCelsius2.configureStep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

public class ConfigureStep extends Step<Boolean> {

    private TextView info;
    private ProgressBar progressBar;
    private ConfigureFragment fragment;

    public ConfigureStep(ConfigureFragment fragment, String title) {
        super(title);
        this.fragment = fragment;
    }

    /**
     * Read by isStepDataValid. It starts false, so the step is invalid until commandSent sets it.
     */
    boolean commantSent = false;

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
    protected IsDataValid isStepDataValid(Boolean stepData) {
        // The stepData argument is ignored; validity comes only from the flag.
        return new IsDataValid(commantSent);
    }

    @Override
    protected View createStepContentLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_configure, null, false);
        progressBar = view.findViewById(R.id.configure_progress);
        info = view.findViewById(R.id.configure_info);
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
        progressBar.setVisibility(View.INVISIBLE);
        // Completing this step moves the form forward on its own, without a user action.
        getFormView().goToNextStep(true);
    }

    @Override
    protected void onStepMarkedAsUncompleted(boolean animated) {

    }

    public void setInfo(String info){
        this.info.setText(info);
    }

    /**
     * The flag is set before markAsCompleted so that any validity check made during completion
     * already sees the step as valid.
     */
    public void commandSent(String info) {
        commantSent = true;
        this.info.setText(info);
        progressBar.setVisibility(View.GONE);
        markAsCompleted(true);
    }
}
