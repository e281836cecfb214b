/*
 * Finds a test result's project and adds legacy duplicate keys to mapped results for the public
 * API.
 */
package com.briledex.testmanager.model.rules;

import com.briledex.testmanager.model.activeobjects.TestResultEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TestResultRules {

    public Integer getProjectIdForTestResult(TestResultEntity testResultEntity) {
        // A result that belongs to a test run takes the run's project. Otherwise the test case's
        // project is used.
        return testResultEntity.getTestRun() != null
                ? testResultEntity.getTestRun().getProjectId()
                : testResultEntity.getTestCase().getProjectId();
    }

    public Map<String, Object> handleLegacyFieldsForPublicAPI(Map<String, Object> mappedTestResult) {
        // Changes the given map in place and returns it. A missing source key makes the legacy key
        // map to null.
        mappedTestResult.put("executedBy", mappedTestResult.get("userKey")); // duplicated legacy field
        mappedTestResult.put("actualEndDate", mappedTestResult.get("executionDate")); // duplicated legacy field

        return mappedTestResult;
    }

    public List<Map<String, Object>> handleListLegacyFieldsForPublicAPI(List<Map<String, Object>> testResultMappedList) {
        // Returns a new list that holds the same maps, each changed in place.
        return testResultMappedList.stream().map(this::handleLegacyFieldsForPublicAPI).collect(Collectors.toList());
    }

}
