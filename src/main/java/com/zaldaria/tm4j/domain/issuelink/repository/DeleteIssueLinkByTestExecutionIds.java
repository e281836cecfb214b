/*
 * Deletes issue link rows whose testResultId is among the given test execution ids. For each id
 * group that QueryUtils passes to the lambda, it runs a QueryDSL delete with an IN filter through
 * the database accessor.
 */
package com.zaldaria.tm4j.domain.issuelink.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

public class DeleteIssueLinkByTestExecutionIds {

  /**
   * Protected access keeps callers to this package, where IssueLinkRepository invokes it.
   */
  protected static void run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionIds) {
    QueryUtils.deleteUsingPartitionFunction(
      partitionedTestExecutionIds ->
        databaseAccessor.run(connection -> connection.delete(TQLTables.ISSUE_LINK)
          .where(TQLTables.ISSUE_LINK.testResultId().in(partitionedTestExecutionIds))
          .execute()
        ),
      testExecutionIds
    );
  }
}
