/*
 * Pairs stored result steps with test case steps one-to-one by StepID. It works on its own copy of
 * the step list and removes each step as it is matched. When several results share a StepID, the
 * order of findStepFor calls decides which of them get a step.
 */
package com.briledex.testmanager.model.steps.synch;

import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;

import java.util.ArrayList;
import java.util.List;

public class TestScriptMatcher {

    private final List<StepDecorator> steps;

    public TestScriptMatcher(List<StepDecorator> steps) {
        // The copy lets matched steps be removed without touching the caller's list.
        this.steps = new ArrayList<>(steps);
    }

    public StepDecorator findStepFor(TestScriptResultEntity testScriptResult) {

        // a matched step is removed so it cannot be matched to another result
        for (StepDecorator step : steps) {
            if (areTheSameStep(testScriptResult,step)) {
                // Returning right after the removal keeps the for-each loop from advancing over
                // the changed list, which would throw ConcurrentModificationException.
                steps.remove(step);
                return step;
            }
        }

        // Reached when no remaining step has the same StepID, including when an earlier call
        // already took it.
        return null;
    }

    private boolean areTheSameStep(TestScriptResultEntity resultStep, StepDecorator step) {
        StepID stepResultID = new StepID(resultStep);
        StepID testCaseStepID = new StepID(step);
        return stepResultID.equals(testCaseStepID);
    }
}
