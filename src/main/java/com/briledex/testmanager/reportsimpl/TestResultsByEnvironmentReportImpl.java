/*
 * Registers the inherited report class as a Spring component built with the query runner alone.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestResultsByEnvironmentReport;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByEnvironmentReportImpl extends TestResultsByEnvironmentReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestResultsByEnvironmentReport.
   */
  @Autowired
  public TestResultsByEnvironmentReportImpl(final TQLQueryRunner tqlQueryRunner) {
    // The runner goes to the superclass unchanged; this class adds no state.
    super(tqlQueryRunner);
  }
}
