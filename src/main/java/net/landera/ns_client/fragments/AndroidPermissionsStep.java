/*
 * Runs the wizard step that makes sure the app's runtime permissions are granted. onClick asks
 * PermissionsHelper for missing permissions and either requests them or advances the wizard. The
 * system then calls onRequestPermissionsResult, which advances only when every result is a grant
 * and otherwise asks again. The helpers are static and created in onCreateView, so the view must
 * exist before either handler runs.
 */
package net.landera.ns_client.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.landera.ns_client.R;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.PermissionsHelper;

import org.codepond.wizardroid.WizardStep;

public class AndroidPermissionsStep extends WizardStep implements View.OnClickListener {
    private static String TAG = "AndroidPermissionStep";
    private static LogHelper logHelper;
    private static ApplicationHelper applicationHelper;
    private static PermissionsHelper permissionsHelper;

    @BindView(R.id.permission_desc)
    TextView permissionDescView;
    @BindView(R.id.permission_instruction)
    TextView permissionInstructionView;
    private boolean havePermissions = false;

    public AndroidPermissionsStep() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_step, container, false);
        // Each new view replaces the static helpers shared by every instance of this step.
        applicationHelper = new ApplicationHelper(getActivity());
        logHelper = new LogHelper();
        permissionsHelper = new PermissionsHelper();

        ButterKnife.bind(this, view);
        String permissionDescription = String.format(getActivity().getString(R.string.android_permissions_desc), getActivity().getString(R.string.app_name));
        permissionDescView.setText(permissionDescription);
        permissionInstructionView.setText(getActivity().getString(R.string.android_permission_instruction));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        logHelper.logDebug(TAG, "onRequestPermissionsResult");
        // Starts true so that the first denial decides the outcome. For example, {GRANTED, DENIED}
        // stops the loop at index 1 with false, while an empty array skips the loop and advances.
        boolean isPermitted = true;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isPermitted = false;
                break;
            }
        }

        if (isPermitted) {
            SetupWizard.getWizard().goNext();
            havePermissions = true;
        } else {
            // Any denial re-requests the missing set at once, so the user stays here until all are
            // granted; requestCode is not checked.
            permissionsHelper.requestMissingPermissions(getActivity());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wizard_next_button) {
            if (permissionsHelper.missingPermissions(view.getContext())) {
                logHelper.logDebug(TAG, "Requesting missing permissions...");
                permissionsHelper.requestMissingPermissions(view.getContext());
            } else {
                logHelper.logDebug(TAG, "No permission needed, continue...");
                SetupWizard.getWizard().goNext();
            }
        }
    }
}
