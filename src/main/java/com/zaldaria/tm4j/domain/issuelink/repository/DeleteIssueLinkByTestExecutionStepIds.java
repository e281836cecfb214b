/*
 * Deletes issue link rows whose testScriptResultId matches any of the given test execution step
 * ids. Each id group that QueryUtils hands to the lambda gets its own QueryDSL delete, run through
 * the database accessor.
 */
package com.zaldaria.tm4j.domain.issuelink.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

public class DeleteIssueLinkByTestExecutionStepIds {

  /**
   * Protected access keeps this reachable only from within the package, which is how
   * IssueLinkRepository calls it.
   */
  protected static void run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionStepIds) {
    QueryUtils.deleteUsingPartitionFunction(
      partitionedTestExecutionStepIds ->
        databaseAccessor.run(connection -> connection.delete(TQLTables.ISSUE_LINK)
          .where(TQLTables.ISSUE_LINK.testScriptResultId().in(partitionedTestExecutionStepIds))
          .execute()
        ),
      testExecutionStepIds
    );
  }
}
