/*
 * Looks up test result entities through ActiveObjects and gets the default test result status
 * through StatusDAO. Lookups by id or key throw NotFoundException when nothing matches, while the
 * last-result lookup returns null.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.utils.EntityUtils;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestResultDAO {

    private final ActiveObjects activeObjects;
    /**
     * Used only by getDefaultStatus, which always passes the test result status group.
     */
    private StatusDAO statusDAO;

    @Autowired
    public TestResultDAO(@ComponentImport ActiveObjects activeObjects, StatusDAO statusDAO) {
        this.activeObjects = activeObjects;
        this.statusDAO = statusDAO;
    }

    public TestResultEntity getLastTestResult(TestCaseEntity testCase) {
        // testCase must not be null, since its ID is read directly.
        return getLastTestResult(testCase.getID());
    }

    /**
     * Treats the result with the highest ID for the test case as the last one and reads at most
     * one row. Returns null when the test case has no results.
     */
    public TestResultEntity getLastTestResult(int testCaseId) {
        Query query = Query.select()
                .where("TEST_CASE_ID = ?", testCaseId)
                .order("ID DESC")
                .limit(1);
        TestResultEntity[] results = activeObjects.find(TestResultEntity.class, query);
        return results.length > 0 ? results[0] : null;
    }

    /**
     * A string accepted by EntityUtils.hasIdFormat is parsed and looked up as a primary key, and
     * any other string is treated as a key. Either path throws NotFoundException when nothing
     * matches.
     */
    public TestResultEntity getTestResultByIdOrKey(String testResultIdOrKey) {
        if (EntityUtils.hasIdFormat(testResultIdOrKey)) {
            return getTestResultById(Integer.parseInt(testResultIdOrKey));
        }
        return getTestResultByKey(testResultIdOrKey);
    }

    private TestResultEntity getTestResultById(int testResultId) {
        TestResultEntity testResultEntity = activeObjects.get(TestResultEntity.class, testResultId);

        if (testResultEntity == null) {
            throw new NotFoundException("Test result not found with id " + testResultId);
        }
        return testResultEntity;
    }

    /**
     * If several results share the key, the first row the database returns is used.
     */
    private TestResultEntity getTestResultByKey(String testResultKey) {
        TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class,
                Query.select().where("KEY = ?", testResultKey));

        if (testResults.length == 0) {
            throw new NotFoundException("Test result not found with key " + testResultKey);
        }
        return testResults[0];
    }

    public OptionValueEntity getDefaultStatus(Integer projectId) {
        return statusDAO.getDefaultStatusByGroup(OptionValueEntity.Group.TEST_RESULT_STATUS, projectId);
    }
}
