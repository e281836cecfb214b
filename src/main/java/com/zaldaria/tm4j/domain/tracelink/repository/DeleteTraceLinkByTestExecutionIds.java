/*
 * Deletes TRACE_LINK rows whose testResultId is among the given test execution ids. The delete
 * function runs one statement for each list it receives inside DatabaseAccessor.run and returns
 * the affected row count. QueryUtils.deleteUsingPartitionFunction receives that function together
 * with the full list.
 */
package com.zaldaria.tm4j.domain.tracelink.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;
import java.util.function.Function;

public class DeleteTraceLinkByTestExecutionIds {

    protected static void run(final DatabaseAccessor databaseAccessor, final List<Integer> testExecutionIds) {
        Function<List<Integer>, Long> deleteFunction =
                partitionedTestExecutionIds -> databaseAccessor.run(
                        connection -> connection
                                .delete(TQLTables.TRACE_LINK)
                                .where(TQLTables.TRACE_LINK.testResultId().in(partitionedTestExecutionIds))
                                .execute());
        QueryUtils.deleteUsingPartitionFunction(deleteFunction, testExecutionIds);
    }

}
