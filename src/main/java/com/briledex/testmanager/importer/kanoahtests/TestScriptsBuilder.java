/*
 * Creates the stored script entity for an imported test case, choosing plain text, BDD or
 * step-by-step form from the script element's type. build picks the form and keeps the result in
 * one field, which getTestScriptEntity and save both read, so build must run first. Plain text and
 * BDD scripts copy the element's details as their text. Step-by-step scripts get one step entity
 * per given step, and a missing or stepless script falls back to an empty plain text script.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;

public class TestScriptsBuilder {
    /**
     * Type values that select step-by-step and BDD scripts. Any other non-null type gives a plain
     * text script.
     */
    public static final String STEPS = "steps";
    public static final String BDD = "bdd";
    private ActiveObjects activeObjects;

    /**
     * Result of the latest build call; it stays null until build runs.
     */
    private TestScriptEntity testScriptEntity;

    private TestScriptsBuilder() {
    }

    public static TestScriptsBuilder create(ActiveObjects activeObjects) {
        TestScriptsBuilder testScriptsBuilder = new TestScriptsBuilder();
        testScriptsBuilder.activeObjects = activeObjects;

        return testScriptsBuilder;
    }

    /**
     * A null script element goes to the step-by-step branch, which handles null by creating an
     * empty plain text script. For example, type "bdd" gives a BDD script, "steps" a step-by-step
     * one, and "text" a plain one.
     */
    public TestScriptsBuilder build(TestCaseElement testCaseElement) {
        TestScriptElement testScriptElement = testCaseElement.getTestScriptElement();

        if (testScriptElement != null && !testScriptElement.getType().equals(STEPS)) {
            if (testScriptElement != null && !testScriptElement.getType().equals(BDD)) {
                testScriptEntity = buildAndSavePlainTestScript(testScriptElement);
            } else {
                testScriptEntity = buildAndSaveBDDScript(testScriptElement);
            }
        } else {
            testScriptEntity = buildAndSaveStepByStepTestScript(testScriptElement);
        }

        return this;
    }

    /**
     * Saves the built entity again; for the empty fallback script this is its first save.
     */
    public TestScriptsBuilder save() {
        testScriptEntity.save();
        return this;
    }

    public TestScriptEntity getTestScriptEntity() {
        return testScriptEntity;
    }

    private TestScriptEntity buildAndSavePlainTestScript(TestScriptElement testScriptElement) {
        PlainTextScriptEntity testScript = activeObjects.create(PlainTextScriptEntity.class);
        testScript.setText(testScriptElement.getDetails());
        testScript.save();
        testScriptEntity = testScript;

        return testScriptEntity;
    }

    private TestScriptEntity buildAndSaveBDDScript(TestScriptElement testScriptElement) {
        BDDScriptEntity testScript = activeObjects.create(BDDScriptEntity.class);
        testScript.setText(testScriptElement.getDetails());
        testScript.save();
        testScriptEntity = testScript;

        return testScriptEntity;
    }

    private TestScriptEntity buildAndSaveStepByStepTestScript(TestScriptElement testScriptElement) {
        if (testScriptElement != null && testScriptElement.getSteps() != null && !testScriptElement.getSteps().isEmpty()) {
            StepByStepScriptEntity stepByStepTestScript = activeObjects.create(StepByStepScriptEntity.class);

            // Each step keeps the index given in the input rather than the loop position, and is
            // saved with a link back to the parent script.
            for (int i = 0; i < testScriptElement.getSteps().size(); i++) {
                StepEntity step = activeObjects.create(StepEntity.class);
                TestScriptStepElement testScriptStep = testScriptElement.getSteps().get(i);

                step.setIndex(testScriptStep.getIndex());
                step.setDescription(testScriptStep.getDescription());
                step.setTestData(testScriptStep.getTestData());
                step.setExpectedResult(testScriptStep.getExpectedResult());
                step.setStepByStepScript(stepByStepTestScript);

                step.save();
            }

            // The parent entity itself is not saved in this method; save() covers it.
            testScriptEntity = stepByStepTestScript;
        } else {
            // no steps given: fall back to an empty plain text script
            testScriptEntity = activeObjects.create(PlainTextScriptEntity.class);
        }

        return testScriptEntity;
    }

}
