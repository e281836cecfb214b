/*
 * Registers the inherited test-results-by-test-run report as a Spring bean, passing the injected
 * TQLQueryRunner straight to the parent constructor.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestResultsByTestRunReport;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring's component scan creates one instance of this class and builds it through the autowired
 * constructor.
 */
@Component
public class TestResultsByTestRunReportImpl extends TestResultsByTestRunReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestResultsByTestRunReport.
   */
  @Autowired
  public TestResultsByTestRunReportImpl(final TQLQueryRunner tqlQueryRunner) {
    super(tqlQueryRunner);
  }
}
