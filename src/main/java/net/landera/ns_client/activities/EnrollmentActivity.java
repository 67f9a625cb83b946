package net.landera.ns_client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.EnrollmentHelper;

public class EnrollmentActivity extends BaseActivity {

    /////////////////
    // Global Variables
    /////////////////

    // Logging
    private static String TAG = "EnrollmentActivity";

    // Views
    @BindView(R.id.enrollment_code) EditText enrollmentCodeEditView;
    @BindView(R.id.enroll_error_message_view) TextView enrollCodeErrorView;
    @BindView(R.id.enroll_error_layout) LinearLayout enrollErrorLayout;

    // Helpers
    private static EnrollmentHelper enrollHelper;

    /////////////////
    // Life-cycle methods
    ////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the view, set up the helper and call butter knife to set up clicks and binds
        setContentView(R.layout.activity_enrollment);
        enrollHelper = new EnrollmentHelper(this);
        ButterKnife.bind(this);

        // Set input to all caps, at most 10 characters
        InputFilter[] filter = new InputFilter[2];
        filter[0] = new InputFilter.AllCaps();
        filter[1] = new InputFilter.LengthFilter(10);
        enrollmentCodeEditView.setFilters(filter);
    }

    /////////////////
    // Button Listener
    ////////////////
    @OnClick(R.id.enrollment_submit)
    void submit() {
        if (enrollmentCodeEditView.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.no_enroll_code), Toast.LENGTH_SHORT).show();
            enrollCodeErrorView.setText(getString(R.string.no_enroll_code));
            enrollErrorLayout.setVisibility(View.VISIBLE);
        } else {
            if (!enrollCodeErrorView.getText().equals("")) {
                enrollCodeErrorView.setText("");
                enrollErrorLayout.setVisibility(View.GONE);
            }

            new EnrollTask().execute(enrollmentCodeEditView.getText().toString().toUpperCase());
        }
    }

    /////////////////
    // Async Tasks
    ////////////////
    private class EnrollTask extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EnrollmentActivity.this);
            dialog.setMessage("Enrolling device!");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result;
            // Enrolls the device
            if (enrollHelper.enroll(strings[0])) {
                result = "Successfully enrolled this device!";
            } else {
                result = "The code you entered is invalid or expired. Please try again!";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String results) {
            Toast.makeText(EnrollmentActivity.this, results, Toast.LENGTH_SHORT).show();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Device info is sent after every attempt, success or not; SendInfoTask waits for
            // authentication itself.
            new SendInfoTask().execute();

            // The branch depends on the message text; changing the success string above changes
            // which screen follows.
            if (results.contains("Success")) {
                // Move to settings activity
                Intent intent = new Intent(EnrollmentActivity.this, SettingsActivity.class);
                startActivity(intent);

                // Finish this activity
                finish();
            } else {
                enrollCodeErrorView.setText(results);
                enrollErrorLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Polls isAuthenticated up to five times, sleeping 100, 200, 300 and 400 ms between checks
     * (about one second), then gives up without sending.
     */
    private class SendInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            int count = 1;
            while (true) {
                logHelper.logDebug(TAG, "Trying to send device information, attempts: " + count);
                if (applicationHelper.isAuthenticated()) {
                    logHelper.logDebug(TAG, "Sending device information!");
                    enrollHelper.sendDeviceInformation();
                    return null;
                } else if (count == 5) {
                    logHelper.logDebug(TAG, "Couldn't send device info...");
                    return null;
                } else {
                    try{
                        long startTime = System.currentTimeMillis();
                        // An interrupted sleep is only logged; the loop goes on to the next
                        // attempt.
                        Thread.sleep(count * 100);
                        long timePassed = System.currentTimeMillis() - startTime;
                        logHelper.logDebug(TAG, "Time waited: " + timePassed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                count++;
            }
        }
    }
}
