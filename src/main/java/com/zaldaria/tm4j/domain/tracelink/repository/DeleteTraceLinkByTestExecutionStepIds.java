/*
 * Has the same shape as the test-execution variant but matches TRACE_LINK rows on
 * testScriptResultId, so it targets links keyed by test execution step rather than by whole
 * execution. The function returns the affected row count for each list it is given, and
 * QueryUtils.deleteUsingPartitionFunction drives it over the full list.
 */
package com.zaldaria.tm4j.domain.tracelink.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;
import java.util.function.Function;

public class DeleteTraceLinkByTestExecutionStepIds {

    protected static void run(final DatabaseAccessor databaseAccessor, final List<Integer> testExecutionStepIds) {
        Function<List<Integer>, Long> deleteFunction =
                partitionedTestExecutionStepIds -> databaseAccessor.run(
                        connection -> connection
                                .delete(TQLTables.TRACE_LINK)
                                .where(TQLTables.TRACE_LINK.testScriptResultId().in(partitionedTestExecutionStepIds))
                                .execute());
        QueryUtils.deleteUsingPartitionFunction(deleteFunction, testExecutionStepIds);
    }

}
