/*
 * Registers the inherited test-results-by-tester report as a Spring bean. Both the injected
 * TQLQueryRunner and the JiraDependenciesResolver go unchanged to the parent constructor.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestResultsByTesterReport;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByTesterReportImpl extends TestResultsByTesterReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestResultsByTesterReport.
   */
  @Autowired
  public TestResultsByTesterReportImpl(final TQLQueryRunner tqlQueryRunner,
                                        final JiraDependenciesResolver jiraDependenciesResolver) {
    // The arguments keep the parent's order: query runner first, then resolver.
    super(tqlQueryRunner, jiraDependenciesResolver);
  }
}
