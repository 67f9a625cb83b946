/*
 * Provides a wizard step base whose static helpers are shared by all subclasses. The log helper
 * exists from class load, while the application helper is rebuilt from the current activity each
 * time a view is created. View creation is then passed on to WizardStep.
 */
package net.landera.ns_client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;

import org.codepond.wizardroid.WizardStep;

public class BaseStep extends WizardStep {
    public static LogHelper logHelper = new LogHelper();
    public static ApplicationHelper applicationHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        applicationHelper = new ApplicationHelper((getActivity()));

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
