/*
 * Spring repository for test executions. It holds the injected DatabaseAccessor and passes it to
 * three static query classes in this package: find by execution ids, find by test cycle item ids,
 * and delete by execution ids.
 */
package com.zaldaria.tm4j.domain.testexecution.repository;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TestExecutionRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestExecutionRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Returns the fuller projection with nested ids. Because of its join with TEST_CASE, it may
     * return fewer rows than the ids asked for.
     */
    public List<TestExecutionProjectionDTO> findTestExecutionByIds(List<Integer> testExecutionIds) {
        return FindTestExecutionByIds.run(databaseAccessor, testExecutionIds);
    }

    public List<TestExecutionProjectionDTO> findTestExecutionByTestCycleItemIds(List<Integer> testCycleItemIds) {
        return FindTestExecutionByTestCycleItemIds.run(databaseAccessor, testCycleItemIds);
    }

    public void deleteTestExecutionByIds(List<Integer> testExecutionIds) {
        DeleteTestExecutionByIds.run(databaseAccessor, testExecutionIds);
    }

}
