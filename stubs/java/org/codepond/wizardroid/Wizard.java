package org.codepond.wizardroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WizarDroid library's Wizard: pages the flow's steps in a ViewPager. Only the
 * steps up to the current one are paged, so a step's view is made when it becomes current.
 */
public class Wizard {
    public interface Listener {
        void onStepChanged();
    }

    private final WizardFlow flow;
    private final List<WizardStep> steps = new ArrayList<>();
    private final boolean[] completed;
    private final ViewPager pager;
    private final Button next;
    private final Button previous;
    private final Listener listener;
    private int current;

    public Wizard(WizardFlow flow, FragmentManager fragmentManager, ViewPager pager, Button next, Button previous, Listener listener) {
        this.flow = flow;
        this.pager = pager;
        this.next = next;
        this.previous = previous;
        this.listener = listener;
        this.completed = new boolean[flow.steps.size()];
        for (Class<? extends WizardStep> stepClass : flow.steps) {
            try {
                WizardStep step = stepClass.newInstance();
                step.wizard = this;
                steps.add(step);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create step " + stepClass.getName(), e);
            }
        }
        pager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                return steps.get(position);
            }

            @Override
            public int getCount() {
                return current + 1;
            }
        });
        updateButtons();
    }

    public WizardStep getCurrentStep() {
        return steps.get(current);
    }

    public boolean isFirstStep() {
        return current == 0;
    }

    public boolean isLastStep() {
        return current == steps.size() - 1;
    }

    public void goNext() {
        if (!isLastStep()) moveTo(current + 1);
    }

    public void goBack() {
        if (!isFirstStep()) moveTo(current - 1);
    }

    private void moveTo(int position) {
        current = position;
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(position, false);
        updateButtons();
        listener.onStepChanged();
    }

    void setStepCompleted(WizardStep step, boolean isCompleted) {
        int index = steps.indexOf(step);
        if (index < 0) return;
        completed[index] = isCompleted;
        updateButtons();
    }

    private void updateButtons() {
        next.setEnabled(!flow.required.get(current) || completed[current]);
        previous.setEnabled(!isFirstStep());
    }
}
