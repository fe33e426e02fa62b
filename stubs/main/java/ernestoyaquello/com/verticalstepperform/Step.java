// Stand-in for the vertical stepper form library's step: a title, an error message and the content
// the subclass makes; completed or not as its data is valid, opened and closed by the form (also by a
// tap on its title).
package ernestoyaquello.com.verticalstepperform;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class Step<T> {
    private final String title;
    private VerticalStepperFormView form;
    private boolean completed, showButton;
    private TextView header, error;
    private View content;
    private Button button;
    LinearLayout view;

    protected Step(String title) {
        this.title = title;
    }

    public abstract T getStepData();

    public abstract String getStepDataAsHumanReadableString();

    public abstract void restoreStepData(T data);

    protected abstract IsDataValid isStepDataValid(T stepData);

    protected abstract View createStepContentLayout();

    protected abstract void onStepOpened(boolean animated);

    protected abstract void onStepClosed(boolean animated);

    protected abstract void onStepMarkedAsCompleted(boolean animated);

    protected abstract void onStepMarkedAsUncompleted(boolean animated);

    public Context getContext() {
        return form.getContext();
    }

    public VerticalStepperFormView getFormView() {
        return form;
    }

    public boolean isCompleted() {
        return completed;
    }

    void attach(VerticalStepperFormView form, boolean showButton) {
        this.form = form;
        this.showButton = showButton;
        view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(24, 16, 24, 16);
        header = new TextView(getContext());
        header.setTextSize(18);
        header.setOnClickListener(v -> form.openFromHeader(this));
        error = new TextView(getContext());
        error.setTextColor(0xFFD32F2F);
        content = createStepContentLayout();
        button = new Button(getContext());
        button.setText("Continue");
        button.setOnClickListener(v -> form.goToNextStep(true));
        view.addView(header);
        view.addView(error);
        view.addView(content);
        view.addView(button);
    }

    void refresh(int position, boolean open) {
        String data = completed && !open ? getStepDataAsHumanReadableString() : null;
        header.setText((position + 1) + ". " + title + (completed ? " \u2713" : "") + (data != null ? "\n" + data : ""));
        error.setVisibility(error.getText().length() > 0 ? View.VISIBLE : View.GONE);
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        button.setVisibility(open && showButton ? View.VISIBLE : View.GONE);
    }

    /**
     * The animated flag is only passed on to the callbacks; this stub redraws the step at once,
     * unlike the library, which animates the change.
     */
    public void markAsCompleted(boolean animated) {
        error.setText("");
        boolean changed = !completed;
        completed = true;
        form.refresh();
        if (changed) onStepMarkedAsCompleted(animated);
    }

    public void markAsUncompleted(String errorMessage, boolean animated) {
        error.setText(errorMessage == null ? "" : errorMessage);
        boolean changed = completed;
        completed = false;
        form.refresh();
        if (changed) onStepMarkedAsUncompleted(animated);
    }

    /** Marks the step as its data is valid now, with the error message when it is not; true when valid. */
    public boolean markAsCompletedOrUncompleted(boolean animated) {
        IsDataValid valid = isStepDataValid(getStepData());
        if (valid.valid) markAsCompleted(animated);
        else markAsUncompleted(valid.errorMessage, animated);
        return valid.valid;
    }

    public static class IsDataValid {
        final boolean valid;
        final String errorMessage;

        public IsDataValid(boolean valid) {
            this(valid, "");
        }

        public IsDataValid(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }
}
