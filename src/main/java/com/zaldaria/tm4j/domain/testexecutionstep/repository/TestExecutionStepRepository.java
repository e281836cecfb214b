/*
 * Spring repository that owns the injected DatabaseAccessor and hands it to the static query
 * classes of this package. The find and delete methods do not depend on each other.
 * TestExecutionStepDeleteService calls find first to turn execution ids into step ids, then calls
 * delete with those step ids.
 */
package com.zaldaria.tm4j.domain.testexecutionstep.repository;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionStepProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TestExecutionStepRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestExecutionStepRepository(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public List<TestExecutionStepProjectionDTO> findTestExecutionStepByTestExecutionIds(final List<Integer> testExecutionIds) {
        return FindTestExecutionStepByTestExecutionIds.run(databaseAccessor, testExecutionIds);
    }

    public void deleteTestExecutionStepByIds(final List<Integer> testExecutionStepIds) {
        DeleteTestExecutionStepByIds.run(databaseAccessor, testExecutionStepIds);
    }

}
