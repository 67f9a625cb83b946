/*
 * Runs the wizard step where the user types an enrollment code and the device is enrolled with it.
 * A text watcher marks the step complete once the code reaches five characters. Clicking next
 * checks that the field is not empty, clears any old message and runs EnrollTask. EnrollTask shows
 * a blocking progress dialog, calls EnrollmentHelper.enroll off the main thread and advances the
 * wizard on success. Results appear through showMessage as a message row with an icon. EnrollTask
 * needs fragmentContext, which is set in onResume.
 */
package net.landera.ns_client.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.EnrollmentHelper;
import net.landera.ns_client.helpers.LogHelper;

import org.codepond.wizardroid.WizardStep;

public class EnrollmentStep extends WizardStep implements View.OnClickListener {
    private static String TAG = "EnrollmentStep";
    private static LogHelper logHelper;
    private static ApplicationHelper applicationHelper;
    private static EnrollmentHelper enrollHelper;

    @BindView(R.id.enrollment_code)
    EditText enrollmentCodeEditView;
    @BindView(R.id.enroll_message_view)
    TextView enrollMessageView;
    @BindView(R.id.enroll_message_layout)
    LinearLayout enrollMessageLayout;
    @BindView(R.id.enroll_message_image)
    ImageView enrollMessageImage;
    @BindView(R.id.enrollment_help)
    TextView enrollHelpView;
    /**
     * Set only in onResume. EnrollTask uses it for the dialog, toasts and drawables, and cancels
     * itself while it is still null.
     */
    Context fragmentContext;

    public EnrollmentStep() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationHelper = new ApplicationHelper(getActivity());
        logHelper = new LogHelper();
        logHelper.logDebug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_enrollment_step, container, false);
        enrollHelper = new EnrollmentHelper(getActivity());

        ButterKnife.bind(this, view);
        // An already enrolled device on the current step gets the success message and no watcher,
        // so editing the field then does not change completion.
        if (applicationHelper.isEnrolled() && SetupWizard.getWizard().getCurrentStep().getClass() == EnrollmentStep.class) {
            showMessage(getString(R.string.enroll_successful), getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
        } else {
            enrollmentCodeEditView.addTextChangedListener(textWatcher);
        }
        // Input is upper-cased and capped at 8 characters, so together with the watcher below,
        // completing lengths run from 5 to 8.
        enrollmentCodeEditView.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
        enrollHelpView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentContext = getActivity();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing "AB12C" reaches length 5 and marks the step complete; deleting one
            // character drops it to 4 and marks it incomplete again.
            if (s.length() >= 5) {
                notifyCompleted();
                // Focus is requested through a posted runnable, so it runs after the current text
                // change has finished.
                focusEnrollCode();
            } else {
                notifyIncomplete();
                focusEnrollCode();
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wizard_next_button) {
            if (enrollmentCodeEditView.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.no_enroll_code), Toast.LENGTH_SHORT).show();
                showMessage(getString(R.string.no_enroll_code), getResources().getDrawable(R.drawable.ic_error_black_24dp));
            } else {
                // Clears a previous result so it does not stay visible while the new enrollment
                // runs.
                if (!enrollMessageView.getText().equals("")) {
                    enrollMessageView.setText("");
                    enrollMessageLayout.setVisibility(View.GONE);
                }
                // The progress dialog opened by the task is modal and not cancelable, which keeps
                // further clicks away until it closes.
                new EnrollTask().execute(enrollmentCodeEditView.getText().toString().toUpperCase());
            }
        }
    }

    private class EnrollTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            if (fragmentContext != null) {
                dialog = new ProgressDialog(fragmentContext);
                dialog.setMessage("Enrolling device!");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                logHelper.logDebug(TAG, "Context was null... Cancel enroll task");
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result
                // handling runs and dialog stays null.
                cancel(true);
            }
        }

        protected Boolean doInBackground(String... params) {
            logHelper.logDebug(TAG, "Enrolling device...");
            return enrollHelper.enroll(params[0]);
        }

        protected void onPostExecute(Boolean isEnrolled) {
            // dialog exists here because onPreExecute skips creating it only when it cancels the
            // task.
            if (dialog.isShowing())
                dialog.dismiss();
            if (isEnrolled) {
                // A failure while showing the message does not stop the wizard from advancing
                // below.
                try {
                    Toast.makeText(getActivity(), "Successfully enrolled this device!", Toast.LENGTH_SHORT).show();
                    showMessage(getString(R.string.enroll_successful), fragmentContext.getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
                } catch (Exception e) {
                    // Failures while showing the success message are ignored
                }
                SetupWizard.getWizard().goNext();
                notifyCompleted();
            } else {
                // A false result leaves the user on this step, with the field kept for another
                // try.
                Toast.makeText(fragmentContext, "The code you entered is invalid or expired. Please try again!", Toast.LENGTH_SHORT).show();
                showMessage("The code you entered is invalid or expired. Please try again!", fragmentContext.getResources().getDrawable(R.drawable.ic_error_black_24dp));
            }
        }
    }

    private class SendInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int attempts = 1;
            while (true) {
                logHelper.logDebug(TAG, "Trying to send device information, attempts: " + attempts);
                if (applicationHelper.isAuthenticated()) {
                    logHelper.logDebug(TAG, "Sending device information!");
                    enrollHelper.sendDeviceInformation();
                    break;
                } else if (attempts < 5) {
                    try {
                        long startWaitTime = System.currentTimeMillis();
                        Thread.sleep(100 * attempts);
                        logHelper.logDebug(TAG, "Time waited: " + (System.currentTimeMillis() - startWaitTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    logHelper.logDebug(TAG, "Couldn't send device info...");
                    break;
                }
                attempts++;
            }
            return null;
        }
    }

    /**
     * The layout stays visible until onClick hides it before a new enrollment.
     */
    private void showMessage(String message, Drawable drawable) {
        enrollMessageView.setText(message);
        enrollMessageImage.setImageDrawable(drawable);
        enrollMessageLayout.setVisibility(View.VISIBLE);
    }

    private void focusEnrollCode() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                enrollmentCodeEditView.requestFocus();
            }
        });
    }

}
