// Stand-in for the vertical stepper form library's listener: told when the form is completed.
package ernestoyaquello.com.verticalstepperform.listener;

public interface StepperFormListener {
    void onCompletedForm();

    void onCancelledForm();
}
