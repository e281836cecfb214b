/*
 * Recomputes derived fields on test cases from their test results. One is the average execution
 * time over Pass and Fail results. The other is the status of the latest result, which is also
 * copied onto the case's other versions.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.dao.StatusDAO;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;

public class TestCaseRules {

    private TestCaseDAO testCaseDAO;
    private TestResultDAO testResultDAO;
    private StatusDAO statusDAO;

    /**
     * Leaves the DAOs null, so only updateTestCaseAverageTime works on an instance built this way.
     */
    public TestCaseRules() {

    }

    public TestCaseRules(ActiveObjects ao) {
        statusDAO = new StatusDAO(ao);
        testResultDAO = new TestResultDAO(ao, statusDAO);
        testCaseDAO = new TestCaseDAO(ao);
    }

    public void updateTestCaseAverageTime(TestCaseEntity testCase) {

        Long sum = 0L;
        int passedOrFailedTestResults = 0;

        // Results with any other status, or without an execution time, are left out of both the
        // sum and the count.
        for (TestResultEntity testResultEntity : testCase.getTestResults()) {
            if (isPassOrFailStatus(testResultEntity) && testResultEntity.getExecutionTime() != null) {
                sum += testResultEntity.getExecutionTime();
                passedOrFailedTestResults++;
            }
        }

        // Integer division truncates, so times 100, 250 and 101 average to 451/3 = 150. With no
        // qualifying result the average is cleared to null rather than set to zero.
        Long averageTime = passedOrFailedTestResults > 0 ? sum/passedOrFailedTestResults : null;
        testCase.setAverageTime(averageTime);
        testCase.save();
    }

    private boolean isPassOrFailStatus(TestResultEntity testResultEntity) {
        if (testResultEntity.getTestResultStatus() == null) {
            return false;
        }

        // Matching uses the exact status names, so a status named differently, even only in letter
        // case, is not counted.
        return testResultEntity.getTestResultStatus().getName().equals(
                "Pass") || testResultEntity.getTestResultStatus().getName().equals(
                        "Fail");
    }

    public void updateUnnormalizedFields(TestCaseEntity testCase) {
        updateLastTestResult(testCase);
        // updateLastTestResult sets the field on this case without saving it, and this save
        // persists it. The other versions are saved inside the helper.
        testCase.save();
    }

    private void updateLastTestResult(TestCaseEntity testCase) {
        Integer projectId = testCase.getProjectId();
        TestResultEntity lastResult = testResultDAO.getLastTestResult(testCase);

        OptionValueEntity lastTestResultStatus = getLastTestResultStatus(projectId, lastResult);

        testCase.setLastTestResultStatus(lastTestResultStatus);

        setLastTestResultForOtherVersions(testCase, lastTestResultStatus);
    }

    private OptionValueEntity getLastTestResultStatus(Integer projectId, TestResultEntity lastResult) {
        // A case with no result falls back to the project's "Not Executed" result status.
        return lastResult != null ? lastResult.getTestResultStatus() : getNotExecutedStatus(projectId);
    }

    private void setLastTestResultForOtherVersions(TestCaseEntity testCase, OptionValueEntity lastTestResultStatus) {
        for (TestCaseEntity testCaseEntity : testCaseDAO.getOtherVersions(testCase)) {
            testCaseEntity.setLastTestResultStatus(lastTestResultStatus);
            testCaseEntity.save();
        }
    }

    private OptionValueEntity getNotExecutedStatus(Integer projectId) {
        return statusDAO.getStatusByName(
                "Not Executed", OptionValueEntity.Group.TEST_RESULT_STATUS, projectId);
    }
}
