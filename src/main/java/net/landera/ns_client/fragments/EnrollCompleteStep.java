/*
 * Shows the finished-enrollment screen. When it is the wizard's current step, it records that
 * setup is done and starts a background task that reports device information. SendInfoTask stamps
 * the check-in time, then polls authentication with growing sleeps and sends the information once
 * authenticated, giving up after five checks.
 */
package net.landera.ns_client.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Calendar;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.EnrollmentHelper;
import net.landera.ns_client.helpers.LogHelper;

import org.codepond.wizardroid.WizardStep;

public class EnrollCompleteStep extends WizardStep {
    private static String TAG = "EnrollCompleteStep";

    @BindView(R.id.enroll_complete_client_status)
    TextView clientStatusView;
    private LogHelper logHelper;
    private ApplicationHelper applicationHelper;
    private EnrollmentHelper enrollHelper;

    public EnrollCompleteStep() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enroll_complete, container, false);
        applicationHelper = new ApplicationHelper(getActivity());
        enrollHelper = new EnrollmentHelper(getActivity());
        logHelper = new LogHelper();

        ButterKnife.bind(this, view);
        String clientStatus = String.format(getString(R.string.client_active), getString(R.string.app_name));
        logHelper.logDebug(TAG, "Client status: " + clientStatus);
        clientStatusView.setText(clientStatus);
        // Building the view alone does not mark setup; the flag is set and the report started only
        // when the wizard's current step is this class.
        if (SetupWizard.getWizard().getCurrentStep().getClass() == EnrollCompleteStep.class) {
            logHelper.logDebug(TAG, "App is setup, setting preference...");
            applicationHelper.setAppSetup(true);
            new SendInfoTask().execute();
        }

        return view;
    }

    private class SendInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int attempts = 1;
            // The check-in time is stored before any attempt, so it is updated even when the
            // report is never sent.
            applicationHelper.setLastCheckInTime(Calendar.getInstance().getTimeInMillis());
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
}
