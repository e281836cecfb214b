/*
 * Holds the injected DatabaseAccessor and forwards each issue link delete request to a static
 * command class. The connection handling and the QueryDSL statements stay in those classes.
 */
package com.zaldaria.tm4j.domain.issuelink.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class IssueLinkRepository {

  private final DatabaseAccessor databaseAccessor;

  @Autowired
  public IssueLinkRepository(DatabaseAccessor databaseAccessor) {
    this.databaseAccessor = databaseAccessor;
  }

  /**
   * Filters on the link's test result id column.
   */
  public void deleteIssueLinkByTestExecutionIds(List<Integer> testExecutionIds) {
    DeleteIssueLinkByTestExecutionIds.run(databaseAccessor, testExecutionIds);
  }

  /**
   * Filters on the test script result id column instead, so pass step ids here and not execution
   * ids.
   */
  public void deleteIssueLinkByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
    DeleteIssueLinkByTestExecutionStepIds.run(databaseAccessor, testExecutionStepIds);
  }
}
