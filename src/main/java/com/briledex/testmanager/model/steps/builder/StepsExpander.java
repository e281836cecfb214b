/*
 * Chooses how one test case is expanded into StepDecorator objects and keeps the result. expand()
 * must be called before getExpandedSteps(), which otherwise returns null. Each branch hands the
 * case to a TestCaseDecorator made by a factory method, runs its expandSteps and stores its
 * expanded steps.
 */
package com.briledex.testmanager.model.steps.builder;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.model.steps.builder.decorator.TestCaseDecorator;
import com.briledex.testmanager.utils.TestCaseUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StepsExpander {

    private TestCaseEntity testCase;
    private List<StepDecorator> expandedSteps;

    public StepsExpander(TestCaseEntity testCase) {
        this.testCase = testCase;
    }

    public void expand() {
        // Test data is checked first, so a case that has test data and is also parameterized takes
        // the test data branch.
        if (TestCaseUtils.isTestData(testCase)) {
            expandTestCaseWithTestDataSteps();
        } else if (TestCaseUtils.isParameterized(testCase)) {
            expandParameterizedTestCaseSteps();
        } else {
            expandRegularTestCaseSteps();
        }
    }

    private void expandRegularTestCaseSteps() {
        TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForRegularTestCase(testCase);
        testCaseDecorator.expandSteps();
        expandedSteps = testCaseDecorator.getExpandedSteps();
    }

    private void expandParameterizedTestCaseSteps() {
        TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForParameterizedTestCase(testCase);
        testCaseDecorator.expandSteps();
        expandedSteps = testCaseDecorator.getExpandedSteps();
    }

    /**
     * The whole case is expanded once per test data set, in ascending ID order, and the runs are
     * concatenated. With sets of ID 7 and 3 and steps A and B, the result is A, B for set 3, then
     * A, B for set 7.
     */
    private void expandTestCaseWithTestDataSteps() {
        Stream<TestDataEntity> orderedTestData = Arrays.stream(testCase.getTestData())
                .sorted(Comparator.comparing(TestDataEntity::getID));

        List<TestCaseDecorator> testCases = orderedTestData.map(testData -> {
            TestCaseDecorator testCaseDecorator = TestCaseDecorator.createForStepGroups(testCase, testData);
            testCaseDecorator.expandSteps();
            return testCaseDecorator;
        }).collect(Collectors.toList());

        expandedSteps = testCases.stream()
                .map(tc -> tc.getExpandedSteps())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public List<StepDecorator> getExpandedSteps() {
        return expandedSteps;
    }
}
