/*
 * Guards call-to-test steps against loops by walking upward through stored steps and test cases.
 * getAllParentTestCaseIds repeatedly asks getParentTestCaseIds for the test cases whose
 * step-by-step scripts hold a step calling any id in the current frontier, and it collects them in
 * the order they are found. hasCircularDependency uses getCalledTestCaseIds to read the called ids
 * out of an incoming update map. It reports a loop when any of those ids is the test case itself
 * or one of its ancestors. The only shared state is the injected ActiveObjects.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Call-to-test relations between test cases. A step whose getTestCase is set calls that test case,
 * and the test case owning the step's script is its parent.
 */
@Component
@Transactional
public class TestCaseCallToTestsService {

    private final ActiveObjects activeObjects;

    @Autowired
    public TestCaseCallToTestsService(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Ids of every test case that calls this one, directly or through other calls, nearest first.
     * A test case that calls none of them is left out, so it can be offered as a call target
     * without closing a loop.
     */
    public List<Integer> getAllParentTestCaseIds(int testCaseId) {
        // The LinkedHashSet is both the visited set and the ordered result, so breadth-first order
        // survives into the returned list.
        Set<Integer> parentIds = new LinkedHashSet<>();
        // Example: if 7 is called by 5 and 5 is called by 2, the frontier goes [7], [5], [2], []
        // and the result is [5, 2]. If the start id sits in an existing loop, it is added as its
        // own ancestor.
        List<Integer> currentIds = Collections.singletonList(testCaseId);
        while (!currentIds.isEmpty()) {
            // Ids already met are not followed again, so an existing loop ends the walk.
            currentIds = getParentTestCaseIds(currentIds).stream()
                    .filter(parentIds::add)
                    .collect(Collectors.toList());
        }
        // A fresh ArrayList is returned so that callers can add to it, as hasCircularDependency
        // does.
        return new ArrayList<>(parentIds);
    }

    /**
     * The fields carry the update of test case "id". Its step-by-step steps call test cases by
     * "testCaseId"; calling itself or any of its parents would make the steps expand forever.
     */
    public boolean hasCircularDependency(Map<String, Object> testCaseFields) {
        List<Integer> calledTestCaseIds = getCalledTestCaseIds(testCaseFields);
        // With no called test cases no loop is possible, so the parent walk and its queries are
        // skipped.
        if (calledTestCaseIds.isEmpty()) {
            return false;
        }
        // The id must be present and stored as an Integer, because it is unboxed for
        // getAllParentTestCaseIds.
        Integer testCaseId = (Integer) testCaseFields.get("id");
        List<Integer> forbiddenIds = getAllParentTestCaseIds(testCaseId);
        // The test case itself is forbidden too, since a step calling its own test case is the
        // shortest loop. Example: updating 5, whose ancestors are [2], with steps calling 9 and 5
        // gives true.
        forbiddenIds.add(testCaseId);
        return calledTestCaseIds.stream().anyMatch(forbiddenIds::contains);
    }

    private List<Integer> getParentTestCaseIds(List<Integer> calledTestCaseIds) {
        // Finds every step whose TEST_CASE_ID is one of the given ids, that is, every step that
        // calls one of them.
        StepEntity[] callingSteps = QueryUtils.findUsingPartition(activeObjects, StepEntity.class, "TEST_CASE_ID", calledTestCaseIds);
        // Steps without a step-by-step script are dropped. distinct keeps each script once when
        // several of its steps call the frontier.
        List<Integer> scriptIds = Arrays.stream(callingSteps)
                .map(StepEntity::getStepByStepScript)
                .filter(script -> script != null)
                .map(StepByStepScriptEntity::getID)
                .distinct()
                .collect(Collectors.toList());
        // Returning early avoids a second query with an empty id list.
        if (scriptIds.isEmpty()) {
            return Collections.emptyList();
        }
        // TEST_SCRIPT_ID alone may point at a plain text or BDD script with the same id, so only
        // test cases whose script really is step-by-step are kept.
        TestCaseEntity[] testCases = QueryUtils.findUsingPartition(activeObjects, TestCaseEntity.class, "TEST_SCRIPT_ID", scriptIds);
        return Arrays.stream(testCases)
                .filter(testCase -> testCase.getTestScript() instanceof StepByStepScriptEntity)
                .map(TestCaseEntity::getID)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getCalledTestCaseIds(Map<String, Object> testCaseFields) {
        // Each level may be missing. A missing testScript, stepByStepScript or steps entry yields
        // no called test cases.
        Map<String, Object> testScript = (Map<String, Object>) testCaseFields.get("testScript");
        Map<String, Object> stepByStepScript = testScript == null ? null : (Map<String, Object>) testScript.get("stepByStepScript");
        List<Map<String, Object>> steps = stepByStepScript == null ? null : (List<Map<String, Object>>) stepByStepScript.get("steps");
        if (steps == null) {
            return Collections.emptyList();
        }
        // Any Number is accepted and narrowed with intValue. Steps without testCaseId are skipped,
        // and duplicates are kept, which anyMatch tolerates.
        return steps.stream()
                .map(step -> (Number) step.get("testCaseId"))
                .filter(testCaseId -> testCaseId != null)
                .map(Number::intValue)
                .collect(Collectors.toList());
    }
}
