/*
 * Builds the wizard from onSetup when the view is made and routes button clicks to it; the
 * step-change and completion hooks have empty bodies here, so subclasses supply any behavior.
 */
package org.codepond.wizardroid.layouts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.codepond.wizardroid.R;
import org.codepond.wizardroid.Wizard;
import org.codepond.wizardroid.WizardFlow;

/**
 * Stand-in for the WizarDroid library's BasicWizardLayout: a Fragment with the step pager and
 * Next/Back buttons. Next moves on, or completes the wizard on the last step; Back moves back.
 */
public abstract class BasicWizardLayout extends Fragment implements View.OnClickListener, Wizard.Listener {
    protected Wizard wizard;

    public abstract WizardFlow onSetup();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard, container, false);
        Button next = (Button) v.findViewById(R.id.wizard_next_button);
        Button previous = (Button) v.findViewById(R.id.wizard_previous_button);
        next.setOnClickListener(this);
        previous.setOnClickListener(this);
        wizard = new Wizard(onSetup(), getChildFragmentManager(),
                (ViewPager) v.findViewById(R.id.step_container), next, previous, this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onStepChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            if (wizard.isLastStep()) {
                onWizardComplete();
            } else {
                wizard.goNext();
            }
        } else if (v.getId() == R.id.wizard_previous_button) {
            wizard.goBack();
        }
    }

    @Override
    public void onStepChanged() {
    }

    public void onWizardComplete() {
    }
}
