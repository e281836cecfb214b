/*
 * Lists every test result of a test run, selected by the run's key, as field maps for the public
 * API. The run's existence is checked first, so an unknown key raises NotFoundException rather
 * than returning nothing. The results are then found by joining through test run items, and the
 * found entities pass through the list mapper and the legacy-field rules.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.rules.EntityMapperFactory;
import com.briledex.testmanager.model.rules.TestResultRules;

import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Transactional
@Component
@ExportAsService
public class TestResultsByTestRunPublicService {


    private final ActiveObjects ao;
    private final EntityMapperFactory entityMapperFactory;

    @Autowired
    public TestResultsByTestRunPublicService(
            @ComponentImport ActiveObjects activeObjects,
            EntityMapperFactory entityMapperFactory) {
        this.ao = activeObjects;
        this.entityMapperFactory = entityMapperFactory;
    }

    public List<Map<String, Object>> getAll(String testRunKey) {
        // A run that exists but has no results passes this check, and the query below then finds
        // no rows.
        checkTestRunExists(testRunKey);

        Query query = getTestResultQuery(testRunKey);

        TestResultEntity[] testResultEntities = ao.find(TestResultEntity.class, query);

        return handleLegacyFields(testResultEntities);
    }

    private List<Map<String, Object>> handleLegacyFields(TestResultEntity[] testResultEntities) {
        List<Map<String, Object>> testResultMappedList = entityMapperFactory
                .createTestResultListEntityMapper().mapAll(testResultEntities);
        TestResultRules testResultRules = new TestResultRules();
        return testResultRules.handleListLegacyFieldsForPublicAPI(testResultMappedList);
    }

    /**
     * Results are reached through their test run item: testResult.TEST_RUN_ITEM_ID joins
     * testRunItem.ID, then testRunItem.TEST_RUN_ID joins testRun.ID, filtered on the run key. The
     * alias strings must match the names used in the join and where clauses.
     */
    private Query getTestResultQuery(String testRunKey) {
        return Query.select()
                .from(TestResultEntity.class)
                .alias(TestRunItemEntity.class, "testRunItem")
                .alias(TestRunEntity.class, "testRun")
                .alias(TestResultEntity.class, "testResult")
                .join(TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID")
                .join(TestRunEntity.class, "testRunItem.TEST_RUN_ID = testRun.ID")
                .where("testRun.KEY = ?", testRunKey);
    }

    /**
     * Queries runs by KEY and throws only when none match; several matches are accepted.
     */
    private void checkTestRunExists(String testRunKey) {
        Query query = Query.select()
                .from(TestRunEntity.class)
                .where("KEY = ?", testRunKey);
        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, query);
        if (testRunEntities.length == 0) {
            throw new NotFoundException("Test run not found with key " + testRunKey + ".");
        }
    }

}
