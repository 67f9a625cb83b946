/*
 * Runs the wizard step that asks for device administrator rights. When the wizard's next button is
 * clicked, onClick moves straight on if the app is already an admin; otherwise it opens the system
 * add-admin screen for NSDeviceAdminReceiver under ADMIN_REQUEST_CODE. onActivityResult matches
 * that code and, on RESULT_OK, activates the Knox licence and advances the wizard. onCreateView
 * must run before either handler, because it creates the static helpers they both use.
 */
package net.landera.ns_client.fragments;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.receivers.KnoxLicenseReceiver;
import net.landera.ns_client.receivers.NSDeviceAdminReceiver;

import org.codepond.wizardroid.WizardStep;

public class AdminStep extends WizardStep implements View.OnClickListener {
    private static String TAG = "AdminStep";
    private static LogHelper logHelper;
    private static ApplicationHelper applicationHelper;

    @BindView(R.id.permission_desc)
    TextView permissionDescView;
    @BindView(R.id.permission_instruction)
    TextView permissionInstructionView;
    private boolean hasAdmin = false;

    /**
     * Tags the add-admin request so that onActivityResult can tell its result from others, so the
     * value sent in onClick and the value checked there must stay equal.
     */
    public static int ADMIN_REQUEST_CODE = 47;

    public AdminStep() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helpers are static, so each new view replaces the instances shared by every
        // AdminStep.
        applicationHelper = new ApplicationHelper(getActivity());
        logHelper = new LogHelper();

        View view = inflater.inflate(R.layout.fragment_permission_step, container, false);

        ButterKnife.bind(this, view);
        String permissionDescription = String.format(getActivity().getString(R.string.admin_permission_desc), getActivity().getString(R.string.app_name));
        permissionDescView.setText(permissionDescription);
        permissionInstructionView.setText(getActivity().getString(R.string.admin_permission_instruction));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logHelper.logDebug(TAG, "onActivityResult");
        if (requestCode == ADMIN_REQUEST_CODE) {
            // Only an accepted request moves on; a refused or cancelled one leaves the user on
            // this step to press next again.
            if (Activity.RESULT_OK == resultCode) {
                hasAdmin = true;
                KnoxLicenseReceiver.activateLicence(getActivity().getApplicationContext());
                SetupWizard.getWizard().goNext();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wizard_next_button) {
            logHelper.logDebug(TAG, "onClick Wizard Next Button");
            if (!applicationHelper.isAdmin()) {
                // The request is started on the hosting activity, so this fragment's
                // onActivityResult sees the result only if that activity passes it on.
                Activity activity = (Activity)view.getContext();
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, NSDeviceAdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.admin_access_description));
                activity.startActivityForResult(intent, ADMIN_REQUEST_CODE);
            } else {
                SetupWizard.getWizard().goNext();
            }
        }
    }
}
