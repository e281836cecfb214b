/*
 * Turns a step-by-step test script into a flat list of StepDecorator objects in one of two ways.
 * fullStepsList finds the test case that owns the script and hands it to a StepsExpander, which
 * also fills variables from parameters or test data. fullStepsListWithoutParametersReplacement
 * walks the script itself and inlines the steps of called test cases depth first. It wraps each
 * entity with the one-argument StepDecorator constructor, which replaces no variables, and only
 * then numbers the whole list.
 */
package com.briledex.testmanager.model.steps.builder;

import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.utils.StepsUtils;
import com.briledex.testmanager.utils.TestCaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class FullStepsBuilder {

    private final TestCaseDAO testCaseDAO;

    @Autowired
    public FullStepsBuilder(TestCaseDAO testCaseDAO) {
        this.testCaseDAO = testCaseDAO;
    }

    /**
     * Expansion starts from the test case that owns the script, because the expander reads the
     * case's test data and parameters rather than the script.
     */
    public List<StepDecorator> fullStepsList(StepByStepScriptEntity testScript) {
        TestCaseEntity testCase = testCaseDAO.getTestCaseByTestScript(testScript);
        StepsExpander stepsExpander = new StepsExpander(testCase);
        stepsExpander.expand();
        return stepsExpander.getExpandedSteps();
    }

    public List<StepDecorator> fullStepsListWithoutParametersReplacement(StepByStepScriptEntity testScript) {
        List<RawEntity> allStepsFromTestScript = fullStepsListAsRawEntity(testScript);
        List<StepDecorator> steps = allStepsFromTestScript.stream()
                .map(stepOrPlainText -> new StepDecorator(stepOrPlainText))
                .collect(Collectors.toList());
        StepsUtils.setIndexes(steps);
        return steps;
    }

    private List<RawEntity> fullStepsListAsRawEntity(StepByStepScriptEntity testScript) {
        // The loop below reads getSteps() again, so it follows whatever order this call leaves the
        // script's steps in.
        StepsUtils.orderStepsByIndex(testScript.getSteps());
        List<RawEntity> allSteps = new ArrayList<>();

        for (StepEntity step : testScript.getSteps()) {
            allSteps.addAll(callToTestsForSingleStep(step));
        }
        return allSteps;
    }

    /**
     * A call to a step-by-step test case recurses into that case's script, so nested calls are
     * inlined at any depth. A call to any other test case adds that case's script entity as one
     * item, and a step that calls nothing is added as itself.
     */
    private List<RawEntity> callToTestsForSingleStep(StepEntity step) {
        List<RawEntity> steps = new ArrayList<>();
        if (StepsUtils.isCallToTest(step)) {
            if (TestCaseUtils.isStepByStep(step.getTestCase())) {
                steps.addAll(fullStepsListAsRawEntity((StepByStepScriptEntity) step.getTestCase().getTestScript()));
            } else {
                steps.add(step.getTestCase().getTestScript());
            }
        } else {
            steps.add(step);
        }
        return steps;
    }
}
