/*
 * Expands a test case into one StepDecorator that wraps its whole test script, so the script's
 * text becomes a single step.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

public class BDDTestCaseDecorator extends TestCaseDecorator {

    public BDDTestCaseDecorator(TestCaseEntity testCase) {
        super(testCase);
    }

    @Override
    public void expandSteps() {
        steps.add(new StepDecorator(testCase.getTestScript()));
    }
}
