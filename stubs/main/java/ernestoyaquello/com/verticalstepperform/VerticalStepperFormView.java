// Stand-in for the vertical stepper form library's form view: its steps one under the other, one of
// them open; the form advances when the open step's data is valid, to the first step not yet
// completed, and tells its listener when none is left. A bottom navigation bar advances it too, and a
// tap on a step's title opens that step when the steps before it are completed.
package ernestoyaquello.com.verticalstepperform;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import ernestoyaquello.com.verticalstepperform.listener.StepperFormListener;

import java.util.ArrayList;
import java.util.List;

public class VerticalStepperFormView extends LinearLayout {
    private final List<Step<?>> steps = new ArrayList<>();
    private final LinearLayout stepsLayout;
    private final Button bottomNavigation;
    private StepperFormListener listener;
    private boolean stepButtons = true, scrollToOpenStep;
    private int openStep = -1;

    public VerticalStepperFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        NestedScrollView scrollView = new NestedScrollView(context);
        stepsLayout = new LinearLayout(context);
        stepsLayout.setOrientation(VERTICAL);
        scrollView.addView(stepsLayout);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        bottomNavigation = new Button(context);
        bottomNavigation.setText("Next");
        bottomNavigation.setOnClickListener(v -> goToNextStep(true));
        addView(bottomNavigation);
    }

    public FormBuilder setup(StepperFormListener listener, Step<?>... steps) {
        this.listener = listener;
        return new FormBuilder(steps);
    }

    public class FormBuilder {
        private final Step<?>[] initialSteps;

        FormBuilder(Step<?>[] steps) {
            initialSteps = steps;
        }

        public FormBuilder displayStepButtons(boolean display) {
            stepButtons = display;
            return this;
        }

        public void init() {
            for (Step<?> step : initialSteps) addStep(steps.size(), step);
            goToStep(0, false);
        }
    }

    public void addStep(int index, Step<?> step) {
        step.attach(this, stepButtons);
        steps.add(index, step);
        stepsLayout.addView(step.view, index);
        if (openStep >= index) openStep++;
        refresh();
    }

    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(GONE);
    }

    public void scrollToOpenStepIfNecessary(boolean animated) {
        scrollToOpenStep = true;
        Step<?> open = steps.get(openStep);
        open.view.post(() -> open.view.requestRectangleOnScreen(new Rect(0, 0, open.view.getWidth(), open.view.getHeight()), !animated));
    }

    public void goToNextStep(boolean animated) {
        if (!steps.get(openStep).markAsCompletedOrUncompleted(animated)) return;
        for (int i = 0; i < steps.size(); i++) {
            if (!steps.get(i).isCompleted()) {
                goToStep(i, animated);
                return;
            }
        }
        listener.onCompletedForm();
    }

    /** A tap on a step's title opens it when the steps before it are completed. */
    void openFromHeader(Step<?> step) {
        int position = steps.indexOf(step);
        for (int i = 0; i < position; i++) if (!steps.get(i).isCompleted()) return;
        if (position != openStep) goToStep(position, true);
    }

    private void goToStep(int position, boolean animated) {
        Step<?> closing = openStep >= 0 ? steps.get(openStep) : null;
        openStep = position;
        refresh();
        if (closing != null) closing.onStepClosed(animated);
        steps.get(position).onStepOpened(animated);
        if (scrollToOpenStep) scrollToOpenStepIfNecessary(animated);
    }

    void refresh() {
        for (int i = 0; i < steps.size(); i++) steps.get(i).refresh(i, i == openStep);
    }
}
