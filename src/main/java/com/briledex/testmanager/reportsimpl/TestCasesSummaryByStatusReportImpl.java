/*
 * Registers the inherited report class as a Spring component built with the query runner alone.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestCasesSummaryByStatusReport;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestCasesSummaryByStatusReportImpl extends TestCasesSummaryByStatusReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestCasesSummaryByStatusReport.
   */
  @Autowired
  public TestCasesSummaryByStatusReportImpl(final TQLQueryRunner tqlQueryRunner) {
    // The runner goes to the superclass unchanged; this class adds no state.
    super(tqlQueryRunner);
  }
}
