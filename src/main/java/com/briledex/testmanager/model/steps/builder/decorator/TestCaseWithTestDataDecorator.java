/*
 * Expands a test case for a single test data entity. Each step is wrapped with that test data, and
 * each call to another test is replaced inline by that test's expanded steps, so the result keeps
 * script order. At the end every collected step is tagged with the test data as its step group.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.utils.StepsUtils;

public class TestCaseWithTestDataDecorator extends TestCaseDecorator {

    private TestDataEntity testData;

    public TestCaseWithTestDataDecorator(TestCaseEntity testCase, TestDataEntity testData) {
        super(testCase);
        this.testData = testData;
    }


    @Override
    public void expandSteps() {
        getSteps().forEach(step -> {
            // A call-to-test step contributes no entry of its own, only the called test's steps in
            // their place.
            if (StepsUtils.isCallToTest(step)) {
                // The caller is wrapped with the test data because createForCallToTest reads the
                // called test case from it.
                StepDecorator callerStep = new StepDecorator(step, testData);
                TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForCallToTest(callerStep);
                testCaseDecorator.expandSteps();
                steps.addAll(testCaseDecorator.getExpandedSteps());
            } else {
                steps.add(new StepDecorator(step, testData));
            }
        });

        // every expanded step, including those of called test cases, belongs to this test data group
        steps.forEach(step -> step.setStepsGroup(testData));
    }
}
