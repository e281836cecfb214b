/*
 * Expands a test case step by step. A step that calls another test case is first wrapped with this
 * case's parameters at their default values, so that variables in the call and in the values it
 * passes are filled. The called case is then expanded from that wrapped step and inlined, while
 * any other step is wrapped without replacing variables.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.utils.StepsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RegularTestCaseDecorator extends TestCaseDecorator {

    public RegularTestCaseDecorator(TestCaseEntity testCase) {
        super(testCase);
    }

    @Override
    public void expandSteps() {
        getSteps().forEach(step -> {
            if (StepsUtils.isCallToTest(step)) {
                StepDecorator callerStep = new StepDecorator(step, getParameters());
                TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForCallToTest(callerStep);
                testCaseDecorator.expandSteps();
                steps.addAll(testCaseDecorator.getExpandedSteps());
            } else {
                steps.add(new StepDecorator(step));
            }
        });
    }

    private List<ParameterDecorator> getParameters() {
        // A case without parameters gives an empty list, so call steps still get a non-null list
        // to resolve against.
        if (testCase.getParameters() == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(testCase.getParameters())
                .map(parameter -> new ParameterDecorator(parameter))
                .collect(Collectors.toList());
    }
}
