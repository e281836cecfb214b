/*
 * Registers the inherited report class as a Spring component, so the container builds it with the
 * query runner and the dependency resolver.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.IssuesReportedByStatusReport;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssuesReportedByStatusReportImpl extends IssuesReportedByStatusReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * IssuesReportedByStatusReport.
   */
  @Autowired
  public IssuesReportedByStatusReportImpl(final TQLQueryRunner tqlQueryRunner,
                                           final JiraDependenciesResolver jiraDependenciesResolver) {
    // Both services go to the superclass unchanged, in the order its constructor declares them.
    super(tqlQueryRunner, jiraDependenciesResolver);
  }
}
