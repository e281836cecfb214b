/*
 * Registers the inherited report class as a Spring component, so the container builds it with the
 * query runner and the dependency resolver.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestResultsByProjectReport;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByProjectReportImpl extends TestResultsByProjectReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestResultsByProjectReport.
   */
  @Autowired
  public TestResultsByProjectReportImpl(final TQLQueryRunner tqlQueryRunner,
                                         final JiraDependenciesResolver jiraDependenciesResolver) {
    // Both services go to the superclass unchanged, in the order its constructor declares them.
    super(tqlQueryRunner, jiraDependenciesResolver);
  }
}
