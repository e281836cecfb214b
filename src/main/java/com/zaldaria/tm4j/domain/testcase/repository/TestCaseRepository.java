/*
 * Spring repository that presents the test case queries and updates as instance methods. Each
 * method hands its arguments to a static command class together with one injected dependency: the
 * TQL runner for TQL searches, ActiveObjects for entity loading, and the DatabaseAccessor for the
 * QueryDSL updates and the archived-id lookup. It holds no state beyond these three references.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TestCaseRepository {

    private final DatabaseAccessor databaseAccessor;
    private final TQLQueryRunner tqlQueryRunner;
    private final ActiveObjects activeObjects;

    @Autowired
    public TestCaseRepository(DatabaseAccessor databaseAccessor, TQLQueryRunner tqlQueryRunner, ActiveObjects activeObjects) {
        this.databaseAccessor = databaseAccessor;
        this.tqlQueryRunner = tqlQueryRunner;
        this.activeObjects = activeObjects;
    }

    /**
     * The averages are recomputed from stored test results, so call this after results change.
     */
    public void updateTestCaseAverageTime(List<Integer> testCaseIds) {
        UpdateTestCaseAverageTime.run(databaseAccessor, testCaseIds);
    }

    /**
     * See GetTestCaseIdsByTQL for the paging and null rules. getTestCaseCountByTQL applies the
     * same filters, so the two can be paired for a paged total.
     */
    public List<Integer> getTestCaseIdsByTQL(String tql, Long startAt, Long maxResults, Boolean archived) {
        return GetTestCaseIdsByTQL.run(tqlQueryRunner, tql, startAt, maxResults, archived);
    }

    public Long getTestCaseCountByTQL(String tql, Boolean archived) {
        return GetTestCaseCountByTQL.run(tqlQueryRunner, tql, archived);
    }

    /**
     * Returns an empty array for an empty list, and otherwise returns entities sorted by ID.
     */
    public TestCaseEntity[] getTestCaseEntitiesByIds(List<Integer> testCaseIds) {
        return GetTestCaseEntitiesByIds.run(activeObjects, testCaseIds);
    }

    /**
     * Sets each test case's last status from its newest result, or else from the project's Not
     * Executed status.
     */
    public void updateTestCaseLastTestExecutionStatus(List<Integer> testCaseIds) {
        UpdateTestCaseLastTestExecutionStatus.run(databaseAccessor, testCaseIds);
    }

    /**
     * The returned Long comes from QueryUtils combining the per-partition update counts.
     */
    public Long unarchiveInBulk(List<Integer> testCaseIds) {
        return UnarchiveInBulk.run(databaseAccessor, testCaseIds);
    }

    public List<Integer> getArchivedTestCaseIds(List<Integer> testCaseIds) {
        return GetArchivedTestCaseIdsByIds.run(databaseAccessor, testCaseIds);
    }
}
