/*
 * Works out how a test result's stored step results must change to match the current step-by-step
 * script. The constructor builds the full flattened step list once, and all three queries compare
 * the stored results against it by StepID. The queries return results to delete, steps that have
 * no result yet, and result-to-step pairs to update.
 */
package com.briledex.testmanager.model.steps.synch;

import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.utils.StepsUtils;
import com.briledex.testmanager.utils.TestResultUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestScriptDiff {

    private final TestResultEntity testResult;
    final List<StepDecorator> allSteps;

    public TestScriptDiff(TestResultEntity testResult, StepByStepScriptEntity testScript, FullStepsBuilder fullStepsBuilder) {
        this.testResult = testResult;
        allSteps = fullStepsBuilder.fullStepsList(testScript);
    }

    public List<TestScriptResultEntity> scriptResultsToDelete() {

        // For a plain-text result every stored script result is returned for deletion, without any
        // per-step matching.
        if (TestResultUtils.isPlainText(testResult)) {
            return Arrays.asList(testResult.getTestScriptResults());
        }

        List<StepID> resultStepIds = StepsUtils.collectResultStepIds(testResult.getTestScriptResults());
        List<StepID> testCaseStepIds = StepsUtils.collectTestCaseStepIds(allSteps);

        // Result IDs are passed first and test case IDs second; stepsToAdd passes them in the
        // opposite order.
        List<StepID> stepsToDelete = StepsUtils.subtract(resultStepIds, testCaseStepIds);

        return StepsUtils.filterTestScriptResultsByStepIds(testResult.getTestScriptResults(), stepsToDelete);
    }

    public List<StepDecorator> stepsToAdd() {

        List<StepID> resultStepIds = StepsUtils.collectResultStepIds(testResult.getTestScriptResults());
        List<StepID> testCaseStepIds = StepsUtils.collectTestCaseStepIds(allSteps);
        List<StepID> stepsToAdd = StepsUtils.subtract(testCaseStepIds, resultStepIds);

        return StepsUtils.filterTestCaseStepsByStepIds(allSteps, stepsToAdd);
    }

    public Map<TestScriptResultEntity, StepDecorator> scriptResultsToUpdate() {
        Map<TestScriptResultEntity, StepDecorator> matchedScriptsToUpdate = new HashMap<>();

        // A fresh matcher is built on each call, because matching uses up its copy of the steps.
        // Each step is therefore paired with at most one result.
        TestScriptMatcher matcher = new TestScriptMatcher(allSteps);

        for (TestScriptResultEntity testScriptResult : testResult.getTestScriptResults()) {
            StepDecorator matchedTestCaseStep = matcher.findStepFor(testScriptResult);
            // Results with no remaining step of the same StepID are left out of the map.
            if (matchedTestCaseStep != null) {
                matchedScriptsToUpdate.put(testScriptResult, matchedTestCaseStep);
            }
        }
        return matchedScriptsToUpdate;
    }
}
