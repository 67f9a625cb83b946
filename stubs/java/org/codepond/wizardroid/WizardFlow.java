package org.codepond.wizardroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WizarDroid library's WizardFlow: the ordered steps of a wizard, each with
 * whether it must be completed before Next is enabled.
 */
public class WizardFlow {
    final List<Class<? extends WizardStep>> steps;
    final List<Boolean> required;

    private WizardFlow(List<Class<? extends WizardStep>> steps, List<Boolean> required) {
        this.steps = steps;
        this.required = required;
    }

    public static class Builder {
        private final List<Class<? extends WizardStep>> steps = new ArrayList<>();
        private final List<Boolean> required = new ArrayList<>();

        public Builder addStep(Class<? extends WizardStep> stepClass) {
            return addStep(stepClass, false);
        }

        public Builder addStep(Class<? extends WizardStep> stepClass, boolean isRequired) {
            steps.add(stepClass);
            required.add(isRequired);
            return this;
        }

        public WizardFlow create() {
            if (steps.isEmpty()) throw new IllegalStateException("A wizard needs at least one step");
            return new WizardFlow(steps, required);
        }
    }
}
