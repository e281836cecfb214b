/*
 * Expands a parameterized test case step by step. For each step it builds parameter values from
 * the case's defaults and swaps in the values the caller step passes, when there is a caller. It
 * then either wraps the step with those values or, for a step that calls another test case,
 * expands that case through createForCallToTest and inlines its steps, so parameter values flow
 * down nested calls.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.utils.StepsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ParameterizedTestCaseDecorator extends TestCaseDecorator {

    private StepDecorator callerStep;

    public ParameterizedTestCaseDecorator(TestCaseEntity testCase, StepDecorator callerStep) {
        super(testCase);
        this.callerStep = callerStep;
    }

    @Override
    public void expandSteps() {
        getSteps().forEach(step -> {
            // The list is rebuilt for every step, so overrideValue never changes an object already
            // handed to an earlier step.
            List<ParameterDecorator> defaultParameters = getDefaultParameters();
            List<ParameterDecorator> overriddenParameters = overrideDefaultParameters(defaultParameters);
            if (StepsUtils.isCallToTest(step)) {
                TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForCallToTest(
                        new StepDecorator(step, overriddenParameters));
                testCaseDecorator.expandSteps();
                steps.addAll(testCaseDecorator.getExpandedSteps());
            } else {
                steps.add(new StepDecorator(step, overriddenParameters));
            }
        });
    }

    private List<ParameterDecorator> overrideDefaultParameters(List<ParameterDecorator> defaultParameters) {
        if (callerStep == null) {
            return defaultParameters;
        }
        return defaultParameters.stream()
                .map(defaultParameter -> overrideParameter(defaultParameter))
                .collect(Collectors.toList());
    }

    private ParameterDecorator overrideParameter(ParameterDecorator defaultParameter) {
        // Caller values are matched by test case parameter ID and the first match wins. A
        // parameter the caller does not pass keeps its default: default 'x' stays 'x' unless a
        // caller parameter with the same ID holds 'y'.
        Optional<StepParameterDecorator> overridingParam = callerStep.getParameters().stream()
                .filter(p -> p.getTestCaseParameter().getID() == defaultParameter.getID())
                .findFirst();

        if (overridingParam.isPresent()) {
            defaultParameter.overrideValue(overridingParam.get().getValue());
        }

        return defaultParameter;
    }

    private List<ParameterDecorator> getDefaultParameters() {
        return Arrays.stream(testCase.getParameters())
                .map(parameter -> new ParameterDecorator(parameter))
                .collect(Collectors.toList());
    }
}
