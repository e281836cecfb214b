/*
 * Registers the inherited report class as a Spring component, so the container builds it with the
 * query runner and the dependency resolver.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.IssuesReportedDuringTestingReport;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssuesReportedDuringTestingReportImpl extends IssuesReportedDuringTestingReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * IssuesReportedDuringTestingReport.
   */
  @Autowired
  public IssuesReportedDuringTestingReportImpl(final TQLQueryRunner tqlQueryRunner,
                                                final JiraDependenciesResolver jiraDependenciesResolver) {
    // Both services pass straight to the superclass constructor; this class keeps no state of its
    // own.
    super(tqlQueryRunner, jiraDependenciesResolver);
  }
}
