/*
 * Shows the VPN permission screen and, when Next is clicked, asks NSVPN.prepare whether consent is
 * still needed. If an intent comes back, it is launched for a result under request code 88, and an
 * OK result advances the shared wizard from SetupWizard.getWizard. If no intent comes back, the
 * same OK path runs at once. onCreateView must run before any click, because it creates the static
 * helpers that prepareVPN uses.
 */
package net.landera.ns_client.fragments;

import android.app.Activity;
import android.content.Context;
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
import net.landera.vpn.NSVPN;

import org.codepond.wizardroid.WizardStep;

public class VpnStep extends WizardStep implements View.OnClickListener {
    private static String TAG = "VpnStep";
    @BindView(R.id.permission_desc)    TextView permissionDescView;
    @BindView(R.id.permission_instruction)    TextView permissionInstructionView;
    private static int VPN_REQUEST_CODE = 88;
    private static LogHelper logHelper;
    private static ApplicationHelper applicationHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationHelper = new ApplicationHelper(this.getActivity());
        logHelper = new LogHelper();
        View v = inflater.inflate(R.layout.fragment_permission_step, container, false);
        ButterKnife.bind(this, v);

        // Both strings are format patterns that take the app name as their argument, and they are
        // filled from resources when the view is created.
        String text = String.format(this.getActivity().getString(R.string.vpn_permission_desc), this.getActivity().getString(R.string.app_name));
        permissionDescView.setText(text);
        text = String.format(this.getActivity().getString(R.string.vpn_permission_instruction), this.getActivity().getString(R.string.app_name));
        permissionInstructionView.setText(text);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the wizard on this step, so Next can be pressed
        // again.
        if (resultCode == Activity.RESULT_OK && requestCode == VPN_REQUEST_CODE) {
            SetupWizard.getWizard().goNext();
        }
    }

    public void prepareVPN(Context context) {
        Intent intent = NSVPN.prepare(context);
        logHelper.logDebug(TAG,"Prepare VPN, intent null? " + (intent == null));
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ((Activity) context).startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            prepareVPN(v.getContext());
        }
    }
}
