package org.codepond.wizardroid;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the WizarDroid library's WizardStep: one page of a wizard, a support Fragment
 * that tells its wizard when it is complete.
 */
public class WizardStep extends Fragment {
    Wizard wizard;

    public void notifyCompleted() {
        if (wizard != null) wizard.setStepCompleted(this, true);
    }

    public void notifyIncomplete() {
        if (wizard != null) wizard.setStepCompleted(this, false);
    }
}
