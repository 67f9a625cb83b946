/*
 * Shows the opening wizard screen and makes the links in its not-customer text tappable. It
 * handles no clicks itself, so SetupWizard routes Next for this step to the wizard layout.
 */
package net.landera.ns_client.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.landera.ns_client.R;

import org.codepond.wizardroid.WizardStep;

public class StartStep extends WizardStep {

    @BindView(R.id.not_customer_view)  TextView notCustomerView;

    Button wizardNextButton;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public StartStep() {}



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start_step, container, false);
        // Binding must come before the next line, which reads the bound view.
        ButterKnife.bind(this, v);
        notCustomerView.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        wizardNextButton = (Button) getActivity().findViewById(R.id.wizard_next_button);
    }

}
