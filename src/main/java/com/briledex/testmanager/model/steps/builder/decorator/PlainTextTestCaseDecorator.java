/*
 * Expands a test case into a single StepDecorator over its test script, so the whole text is
 * treated as one step.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

public class PlainTextTestCaseDecorator extends TestCaseDecorator {

    public PlainTextTestCaseDecorator(TestCaseEntity testCase) {
        super(testCase);
    }

    @Override
    public void expandSteps() {
        steps.add(new StepDecorator(testCase.getTestScript()));
    }
}
