/*
 * Builds and drives the setup wizard. onSetup picks the steps from the device's current
 * enrollment, permission, admin and VPN state. Each step change points the shared Next button at
 * the step that handles its own action, and plain info screens fall back to the wizard layout. The
 * wizard is kept in a static field so steps can advance it from outside, as VpnStep does after VPN
 * consent. Buttons are tinted gray while disabled, and finishing the wizard opens SettingsActivity
 * and closes the hosting activity.
 */
package net.landera.ns_client.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.landera.ns_client.R;
import net.landera.ns_client.activities.SettingsActivity;
import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.PermissionsHelper;
import net.landera.vpn.NSVPN;

import org.codepond.wizardroid.Wizard;
import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.layouts.BasicWizardLayout;

public class SetupWizard extends BasicWizardLayout {
    private static String TAG = "SetupWizard";
    /**
     * Filled in onActivityCreated and read through getWizard. It stays null until a fragment
     * instance reaches that callback, and a later instance replaces it.
     */
    private static Wizard staticWizard;//hacky
    Button wizardNextButton;
    private LogHelper logHelper = new LogHelper();

    @Override
    public WizardFlow onSetup() {
        ApplicationHelper applicationHelper = new ApplicationHelper(this.getActivity());
        WizardFlow.Builder builder = new WizardFlow.Builder();

        builder.addStep(StartStep.class);
        if (!applicationHelper.isEnrolled()) {
            builder.addStep(EnrollmentStep.class,true);
        }

        PermissionsHelper permissionsHelper = new PermissionsHelper();
        if (permissionsHelper.missingPermissions(this.getActivity())) {
            builder.addStep(AndroidPermissionsStep.class);
        }
        if(!applicationHelper.isAdmin()) {
            builder.addStep(AdminStep.class);
        }
        // A non-null intent from prepare is taken to mean VPN consent is still missing, which
        // matches how VpnStep launches that same intent.
        if (NSVPN.prepare(this.getActivity()) != null) {
            builder.addStep(VpnStep.class);
        }

        builder.addStep(EnrollCompleteStep.class);
        return builder.create();
    }

    @Override
    public void onWizardComplete() {
        super.onWizardComplete();
        // Finishing the hosting activity after starting SettingsActivity keeps Back from returning
        // to the wizard.
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        getActivity().finish();

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        staticWizard = wizard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calling super's onCreateView is important
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewPager vp = (ViewPager) v.findViewById(R.id.step_container);
        // The fake drag is started and never ended, which keeps the ViewPager from following user
        // swipes, so steps change only through the wizard's buttons.
        vp.beginFakeDrag();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        logHelper.logDebug(TAG,"onResume");
        updateWizardButtons();
    }

    @Override
    public void onStepChanged() {
        super.onStepChanged();
        logHelper.logDebug(TAG,"onStepChanged");

        // The Next button lives in the activity's layout. Each step change replaces its single
        // click listener with whichever step owns the current action. Classes are compared
        // exactly, so a subclass of these steps would fall to the default branch.
        WizardStep current = wizard.getCurrentStep();
        wizardNextButton   = (Button)getActivity().findViewById(R.id.wizard_next_button);

        if (current.getClass() == EnrollmentStep.class) {
            logHelper.logDebug(TAG,"On Enrollment Step");
            EnrollmentStep enrollmentStep = (EnrollmentStep) current;
            wizardNextButton.setOnClickListener(enrollmentStep);
        } else if (current.getClass() ==  AndroidPermissionsStep.class) {
            logHelper.logDebug(TAG,"On Android Permissions Step");
            AndroidPermissionsStep androidPermissionsStep = (AndroidPermissionsStep) current;
            wizardNextButton.setOnClickListener(androidPermissionsStep);
        } else if (current.getClass() == AdminStep.class) {
            logHelper.logDebug(TAG,"On Admin Step");
            AdminStep adminStep = (AdminStep) current;
            wizardNextButton.setOnClickListener(adminStep);
        } else if (current.getClass() == VpnStep.class) {
            logHelper.logDebug(TAG,"On VPN Step");
            VpnStep vpnStep = (VpnStep) current;
            wizardNextButton.setOnClickListener(vpnStep);

        } else {
        // This next step is just an non-interactive info screen
        wizardNextButton = (Button)getActivity().findViewById(R.id.wizard_next_button);
        // Handing the click back to this layout restores the wizard's own next/finish handling for
        // the remaining steps, StartStep and EnrollCompleteStep.
        wizardNextButton.setOnClickListener(this);
        }
        updateWizardButtons();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logHelper.logDebug(TAG,"onActivityResult");
        // Only the admin request is forwarded, and the cast assumes AdminStep is the current step
        // whenever that request code comes back.
        if (requestCode == AdminStep.ADMIN_REQUEST_CODE) {
            ((AdminStep) wizard.getCurrentStep()).onActivityResult(requestCode,resultCode,data);
        }
    }

    public static Wizard getWizard() {
        return staticWizard;
    }

    private void updateWizardButtons() {
        logHelper.logDebug(TAG,"updateWizardButtons");
        Button next_button = (Button) getActivity().findViewById(R.id.wizard_next_button);
        Button previous_button = (Button) getActivity().findViewById(R.id.wizard_previous_button);
        // A disabled button gets a gray multiply filter on its background, and an enabled one has
        // the filter cleared, so the look follows whatever enabled state the wizard set; this runs
        // on resume and after each step change.
        if(!next_button.isEnabled()) {
            next_button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            next_button.getBackground().setColorFilter(null);
        }

        if(!previous_button.isEnabled()) {
            previous_button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            previous_button.getBackground().setColorFilter(null);
        }
    }

}
