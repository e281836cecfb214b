/*
 * Returns the newest test result of a test case, looked up by key, as a field map for the public
 * API, or null when there is none. The entity is first mapped with the test result list mapper,
 * and that map is then passed through TestResultRules' legacy-field handling for the public API.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.rules.EntityMapperFactory;
import com.briledex.testmanager.model.rules.TestResultRules;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Transactional
@Component
@ExportAsService
public class TestResultsByTestCasePublicService {

    private final EntityMapperFactory entityMapperFactory;
    private final TestCaseDAO testCaseDAO;
    private final TestResultDAO testResultDAO;

    @Autowired
    public TestResultsByTestCasePublicService(
            EntityMapperFactory entityMapperFactory,
            TestCaseDAO testCaseDAO,
            TestResultDAO testResultDAO) {
        this.entityMapperFactory = entityMapperFactory;
        this.testCaseDAO = testCaseDAO;
        this.testResultDAO = testResultDAO;
    }

    public Map<String, Object> getLatest(String testCaseKey) {
        TestCaseEntity testCase = testCaseDAO.getTestCaseByKey(testCaseKey);

        TestResultEntity lastTestResult = testResultDAO.getLastTestResult(testCase);

        // A null return, not an exception, signals that the test case has no result.
        if (lastTestResult == null) {
            return null;
        }

        return handleLegacyFields(lastTestResult);
    }

    /**
     * The legacy step works on the mapped fields rather than on the entity, so mapping must come
     * first.
     */
    private Map<String, Object> handleLegacyFields(TestResultEntity lastTestResult) {
        Map<String, Object> mappedTestResult = entityMapperFactory
                .createTestResultListEntityMapper().mapFields(lastTestResult);
        return new TestResultRules().handleLegacyFieldsForPublicAPI(mappedTestResult);
    }
}
