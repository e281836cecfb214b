/*
 * Expands a test case once per test data set, in array order and without sorting, wrapping each
 * step with the variables of that set: sets D1, D2 and steps A, B give A(D1), B(D1), A(D2), B(D2).
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.Arrays;

public class CalledTestCaseWithTestDataDecorator extends TestCaseDecorator {

    public CalledTestCaseWithTestDataDecorator(TestCaseEntity testCase) {
        super(testCase);
    }

    @Override
    public void expandSteps() {
        Arrays.stream(testCase.getTestData())
                .forEach(testData -> getSteps()
                        .forEach(step -> steps.add(new StepDecorator(step, testData)))
                );
    }
}
