/*
 * Shows a message and a continue button whose text and action depend on the mode read from the
 * fragment. With mode 3, the text asks for an internet connection and the button moves the form to
 * the next step. With mode 2, the text reports that a local WiFi request was sent, the button is
 * relabeled to the dashboard string, and a click calls fragment.BackToDashboard. The step always
 * reports itself valid, so it never blocks the form.
 */
package com.draverio.iCelsius2.configureStep;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draverio.iCelsius2.R;
import com.draverio.iCelsius2.fragments.ConfigureFragment;

import ernestoyaquello.com.verticalstepperform.Step;

public class InternetStep extends Step<Boolean> {

    private final ConfigureFragment fragment;

    public InternetStep(ConfigureFragment fragment, String title) {
        super(title);
        this.fragment = fragment;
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
    protected IsDataValid isStepDataValid(Boolean stepData) {
        // Always valid; moving on is left to the continue button.
        return new IsDataValid(true);
    }

    @Override
    protected View createStepContentLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.step_internet, null, false);
        TextView info = view.findViewById(R.id.stepInternet_info);
        Button next = view.findViewById(R.id.stepInternet_continue);
        // Stays empty for any mode other than 2 or 3, so the message is blank and the button keeps
        // its layout label.
        String infomation = "";
        // The mode is read once here to build the text and again on each click, so a mode change
        // after the layout is built changes what the click does but not the text shown.
        if (fragment.getMode() == 3) {
            infomation = "Please ensure that the phone is now connected to internet before you continue.";
        } else if (fragment.getMode() == 2) {
            next.setText(R.string.goToDashboard);
            infomation = "The request for configuring the sensor to Local WiFi mode has been sent successfully. "
                    + "The sensor led should now be blinking in blue color. To access the data from the configured sensor, "
                    + "the phone should be connected to the same Wifi network as the sensor.";
        }

        view.findViewById(R.id.stepInternet_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any mode other than 3, including 2 or an unset mode, sends the user back to the
                // dashboard.
                if (fragment.getMode() == 3)
                    getFormView().goToNextStep(true);
                else
                    fragment.BackToDashboard();
            }
        });
        info.setText(infomation);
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
