/*
 * Spring repository that owns the injected DatabaseAccessor and sends each trace link delete to
 * the static class for its key. Test execution ids match testResultId and step ids match
 * testScriptResultId. Neither method returns a row count.
 */
package com.zaldaria.tm4j.domain.tracelink.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TraceLinkRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TraceLinkRepository(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public void deleteTraceLinkByTestExecutionIds(final List<Integer> testExecutionIds) {
        DeleteTraceLinkByTestExecutionIds.run(databaseAccessor, testExecutionIds);
    }

    public void deleteTraceLinkByTestExecutionStepIds(final List<Integer> testExecutionStepIds) {
        DeleteTraceLinkByTestExecutionStepIds.run(databaseAccessor, testExecutionStepIds);
    }

}
