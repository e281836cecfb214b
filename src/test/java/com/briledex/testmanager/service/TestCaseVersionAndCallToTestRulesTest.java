/*
 * Tests TestCaseVersionBuilder and TestCaseCallToTestsService on a fresh in-memory H2 database for
 * each test. The helpers save test cases, step-by-step scripts and steps directly, and a step's
 * test case is the one that step calls. newVersion runs the builder on a source test case and
 * returns the copy. The first test checks the copy's numbering, latest flag, labels and script,
 * and where its step parameters point. The second test builds a chain in which top calls middle
 * and middle calls leaf. It then checks the service's parent lookup and its loop detection on
 * update maps built by update.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.StepParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.utils.StepsUtils;

import host.Database;
import host.H2ActiveObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test-case versions and call-to-test relations, through the real entities on an in-memory H2.
 */
class TestCaseVersionAndCallToTestRulesTest {

    /**
     * Gives each test its own named in-memory database. It is static so the count survives the new
     * instance JUnit creates for each test.
     */
    private static int databaseCount;

    private H2ActiveObjects ao;

    @BeforeEach
    void setUp() {
        ao = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:versions" + databaseCount++)));
        ao.migrate(TestCaseEntity.class, StepEntity.class, StepParameterEntity.class, TestCaseParameterEntity.class,
                PlainTextScriptEntity.class, TestCaseToLabelRelationship.class, TestResultEntity.class, ChangeHistoryEntity.class);
    }

    /**
     * Builds version 1 with a parameter, a step that uses it, a step that calls another test case,
     * a label and a result. It then checks what the copy takes over and what it leaves behind.
     */
    @Test
    void newVersionTakesNextMajorVersionAndCopiesTheSourceScript() {
        TestCaseEntity called = testCase("T-9");
        TestCaseEntity first = testCase("T-1");
        TestCaseParameterEntity browser = ao.create(TestCaseParameterEntity.class);
        browser.setTestCase(first);
        browser.setName("browser");
        browser.save();
        StepByStepScriptEntity firstScript = stepByStep(first);
        StepEntity step = step(firstScript, 0, null);
        StepParameterEntity stepParameter = ao.create(StepParameterEntity.class);
        stepParameter.setStep(step);
        stepParameter.setTestCaseParameter(browser);
        stepParameter.save();
        step(firstScript, 1, called);
        LabelEntity smoke = ao.create(LabelEntity.class);
        smoke.setName("smoke");
        smoke.save();
        TestCaseToLabelRelationship label = ao.create(TestCaseToLabelRelationship.class);
        label.setTestCase(first);
        label.setLabel(smoke);
        label.save();
        TestResultEntity result = ao.create(TestResultEntity.class);
        result.setTestCase(first);
        result.save();

        TestCaseEntity second = newVersion(first);
        assertEquals("T-1", second.getKey());
        assertEquals(2, second.getMajorVersion());
        assertTrue(second.getLatestVersion());
        // Re-read so the check sees the stored flag, not the in-memory instance.
        assertFalse(ao.get(TestCaseEntity.class, first.getID()).getLatestVersion());
        assertEquals(Collections.singletonList("smoke"), Arrays.stream(second.getLabels()).map(LabelEntity::getName).collect(Collectors.toList()));
        assertEquals(0, second.getTestResults().length, "results stay with the version they were run on");
        assertEquals("alice", second.getCreatedBy());
        // Exactly one CREATE history entry is recorded under the new version's id.
        assertEquals(1, ao.count(ChangeHistoryEntity.class, Query.select().where("SOURCE_ID = ? AND TYPE = ?", second.getID(), ChangeHistoryEntity.HistoryType.CREATE)));

        StepByStepScriptEntity script = (StepByStepScriptEntity) second.getTestScript();
        assertNotEquals(firstScript.getID(), script.getID());
        StepEntity[] steps = script.getSteps();
        // Sorted by index in place, so steps[0] and steps[1] match the indexes 0 and 1 given when
        // the steps were built.
        StepsUtils.orderStepsByIndex(steps);
        assertEquals(2, steps.length);
        assertEquals(called.getID(), steps[1].getTestCase().getID(), "a call-to-test step still calls the same test case");
        // The parameter reached through the copied step must belong to the new version and keep
        // its name, not remain on version 1.
        TestCaseParameterEntity copiedParameter = steps[0].getStepParameters()[0].getTestCaseParameter();
        assertEquals(second.getID(), copiedParameter.getTestCase().getID(), "step parameters point at the new version's parameters");
        assertEquals("browser", copiedParameter.getName());

        // A version built from an older one still gets the highest number plus one.
        TestCaseEntity third = newVersion(ao.get(TestCaseEntity.class, first.getID()));
        // Version 1 holds 1 and version 2 holds 2, so a result of 3 shows the number is not the
        // source's number plus one, which would give 2. Only one row for T-1 may remain marked
        // latest.
        assertEquals(3, third.getMajorVersion());
        assertEquals(1, ao.count(TestCaseEntity.class, Query.select().where("KEY = ? AND LATEST_VERSION = ?", "T-1", true)));
        assertTrue(ao.get(TestCaseEntity.class, third.getID()).getLatestVersion());
    }

    /**
     * Parents are collected transitively: leaf is called by middle, and middle by top, so leaf's
     * parents are middle and then top, and top has none. A loop is reported when an update's new
     * steps call the updated test case itself or one of its parents.
     */
    @Test
    void parentsAreEveryTestCaseCallingThroughStepsAndLoopsAreRefused() {
        TestCaseEntity leaf = testCase("T-1");
        TestCaseEntity middle = testCase("T-2");
        step(stepByStep(middle), 0, leaf);
        TestCaseEntity top = testCase("T-3");
        step(stepByStep(top), 0, middle);
        // A plain text script may carry the same id as the middle's step-by-step script; its test
        // case calls nothing.
        TestCaseEntity plain = testCase("T-4");
        PlainTextScriptEntity plainText = ao.create(PlainTextScriptEntity.class);
        plain.setTestScript(plainText);
        plain.save();
        // This equality makes sure the id clash really occurs. Leaf's parent list below then shows
        // that plain is not counted as calling through middle's script.
        assertEquals(middle.getTestScript().getID(), plainText.getID());

        TestCaseCallToTestsService service = new TestCaseCallToTestsService(ao);
        // The direct caller comes before the grandparent in the returned list.
        assertEquals(Arrays.asList(middle.getID(), top.getID()), service.getAllParentTestCaseIds(leaf.getID()));
        assertEquals(Collections.emptyList(), service.getAllParentTestCaseIds(top.getID()));

        assertTrue(service.hasCircularDependency(update(leaf, top)), "the leaf calling its grandparent closes a loop");
        assertTrue(service.hasCircularDependency(update(leaf, leaf)), "a test case calling itself");
        // top already reaches leaf through middle, and calling it directly adds a second path
        // down, but leaf has no path back up to top.
        assertFalse(service.hasCircularDependency(update(top, leaf)), "calling a descendant again is no loop");
        Map<String, Object> plainUpdate = new HashMap<>();
        plainUpdate.put("id", leaf.getID());
        plainUpdate.put("name", "renamed");
        // An update without testScript has no steps to check and is not reported as a loop.
        assertFalse(service.hasCircularDependency(plainUpdate));
    }

    /**
     * Runs the builder for the fixed user key that the test compares with createdBy.
     */
    private TestCaseEntity newVersion(TestCaseEntity testCase) {
        TestCaseVersionBuilder builder = new TestCaseVersionBuilder(ao, testCase);
        builder.buildNewVersion("alice");
        return builder.getResult();
    }

    /**
     * Every test case starts as major version 1 and marked latest, the state of a test case with
     * no earlier versions.
     */
    private TestCaseEntity testCase(String key) {
        TestCaseEntity testCase = ao.create(TestCaseEntity.class);
        testCase.setKey(key);
        testCase.setProjectId(10000);
        testCase.setName(key);
        testCase.setMajorVersion(1);
        testCase.setLatestVersion(true);
        testCase.save();
        return testCase;
    }

    /**
     * Attaches a new, empty script to the test case and saves the test case, so steps can then be
     * added to the script.
     */
    private StepByStepScriptEntity stepByStep(TestCaseEntity testCase) {
        StepByStepScriptEntity script = ao.create(StepByStepScriptEntity.class);
        testCase.setTestScript(script);
        testCase.save();
        return script;
    }

    /**
     * A non-null calledTestCase makes this a call-to-test step, and null makes it a plain step.
     */
    private StepEntity step(StepByStepScriptEntity script, int index, TestCaseEntity calledTestCase) {
        StepEntity step = ao.create(StepEntity.class);
        step.setStepByStepScript(script);
        step.setIndex(index);
        step.setDescription("step " + index);
        step.setTestCase(calledTestCase);
        step.save();
        return step;
    }

    /**
     * The fields of an update whose only step calls the given test case.
     */
    private static Map<String, Object> update(TestCaseEntity testCase, TestCaseEntity calledTestCase) {
        // Nested as testScript, then stepByStepScript, then steps, with each step map giving an
        // index and a testCaseId.
        Map<String, Object> step = new HashMap<>();
        step.put("index", 0);
        step.put("testCaseId", calledTestCase.getID());
        Map<String, Object> stepByStep = new HashMap<>();
        stepByStep.put("steps", Collections.singletonList(step));
        Map<String, Object> testScript = new HashMap<>();
        testScript.put("stepByStepScript", stepByStep);
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", testCase.getID());
        fields.put("testScript", testScript);
        return fields;
    }
}
