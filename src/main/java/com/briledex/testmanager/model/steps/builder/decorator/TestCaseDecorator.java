/*
 * Wraps a step-by-step test case and flattens its steps into a list of StepDecorator, replacing
 * calls to other tests with the called test's own flattened steps. The public factories pick a
 * concrete subclass for a top-level test case, and createForCallToTest picks one from the called
 * test case's script kind. Each subclass fills the shared steps list in expandSteps.
 * getExpandedSteps then numbers and returns that list, so callers must call expandSteps first.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.utils.StepsUtils;
import com.briledex.testmanager.utils.TestCaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TestCaseDecorator {

    protected TestCaseEntity testCase;

    /**
     * Filled only by subclass expandSteps; getExpandedSteps hands out this same list rather than a
     * copy.
     */
    protected List<StepDecorator> steps = new ArrayList<>();

    public TestCaseDecorator(TestCaseEntity testCase) {
        this.testCase = testCase;
    }

    /**
     * The cast assumes a step-by-step script. The steps array is reordered in place before being
     * wrapped, and Arrays.asList returns a fixed-size view backed by that array.
     */
    protected List<StepEntity> getSteps() {
        StepByStepScriptEntity testScript = (StepByStepScriptEntity) testCase.getTestScript();
        StepsUtils.orderStepsByIndex(testScript.getSteps());
        return Arrays.asList(testScript.getSteps());
    }

    public static TestCaseDecorator createForRegularTestCase(TestCaseEntity testCase) {
        return new RegularTestCaseDecorator(testCase);
    }

    public static TestCaseDecorator createForParameterizedTestCase(TestCaseEntity testCase) {
        // A top-level parameterized test case has no calling step, hence the null caller.
        return new ParameterizedTestCaseDecorator(testCase, null);
    }

    public static TestCaseDecorator createForStepGroups(TestCaseEntity testCase, TestDataEntity testData) {
        return new TestCaseWithTestDataDecorator(testCase, testData);
    }

    /**
     * Checks run in order: plain text, then step-by-step, then BDD. A called test case that fits
     * none of them raises a RuntimeException instead of yielding a decorator.
     */
    protected static TestCaseDecorator createForCallToTest(StepDecorator callerStep) {
        TestCaseEntity calledTestCase = callerStep.getCalledTestCase();

        if (TestCaseUtils.isPlainText(calledTestCase)) {
            return new PlainTextTestCaseDecorator(calledTestCase);
        }

        if (TestCaseUtils.isStepByStep(calledTestCase)) {
            return createStepByStepTestCaseDecorator(calledTestCase, callerStep);
        }

        if (TestCaseUtils.isBDD(calledTestCase)) {
            return new BDDTestCaseDecorator(calledTestCase);
        }

        throw new RuntimeException("No Test Case Decorator implementation found");
    }

    /**
     * Parameterized is tested before test data, so a test case that is both gets the parameterized
     * decorator. Anything else falls back to the regular decorator.
     */
    private static TestCaseDecorator createStepByStepTestCaseDecorator(TestCaseEntity calledTestCase, StepDecorator callerStep) {
        if (TestCaseUtils.isParameterized(calledTestCase)) {
            return new ParameterizedTestCaseDecorator(calledTestCase, callerStep);
        }

        if (TestCaseUtils.isTestData(calledTestCase)) {
            return new CalledTestCaseWithTestDataDecorator(calledTestCase);
        }

        return new RegularTestCaseDecorator(calledTestCase);
    }

    public abstract void expandSteps();

    /**
     * Indexes are set on every call, over whatever the list holds then; before expandSteps the
     * list is empty.
     */
    public List<StepDecorator> getExpandedSteps() {
        StepsUtils.setIndexes(steps);
        return steps;
    }
}
