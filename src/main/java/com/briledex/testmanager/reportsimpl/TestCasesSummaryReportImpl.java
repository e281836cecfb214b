/*
 * Registers the inherited report class as a Spring component; the container supplies the query
 * runner, the dependency resolver and the database accessor.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestCasesSummaryReport;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestCasesSummaryReportImpl extends TestCasesSummaryReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestCasesSummaryReport.
   */
  @Autowired
  public TestCasesSummaryReportImpl(final TQLQueryRunner tqlQueryRunner,
                                     final JiraDependenciesResolver jiraDependenciesResolver,
                                     final TQLDatabaseAccessor tqlDatabaseAccessor) {
    // All three go to the superclass unchanged, in the order its constructor declares them; this
    // class keeps none of them.
    super(tqlQueryRunner, jiraDependenciesResolver, tqlDatabaseAccessor);
  }
}
