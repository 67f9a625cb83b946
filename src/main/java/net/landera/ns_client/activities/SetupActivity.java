package net.landera.ns_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import net.landera.ns_client.R;
import net.landera.ns_client.fragments.AdminStep;
import net.landera.ns_client.fragments.SetupWizard;
import net.landera.ns_client.fragments.VpnStep;

import org.codepond.wizardroid.WizardStep;

/**
 * Hosts the setup wizard. The steps ask the system from this activity, so the answers are handed
 * on: the device admin result to the wizard (which gives it to AdminStep), the VPN consent result
 * to VpnStep and permission answers to the current step.
 */
public class SetupActivity extends BaseActivity {
    private static final int VPN_REQUEST_CODE = 88;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setup_wizard_container, new SetupWizard())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment wizard = getSupportFragmentManager().findFragmentById(R.id.setup_wizard_container);
        if (requestCode == AdminStep.ADMIN_REQUEST_CODE && wizard != null) {
            wizard.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == VPN_REQUEST_CODE && currentStep() instanceof VpnStep) {
            currentStep().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentStep() != null) {
            currentStep().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private WizardStep currentStep() {
        return SetupWizard.getWizard() == null ? null : SetupWizard.getWizard().getCurrentStep();
    }
}
