/*
 * Registers the inherited test results report as a Spring bean. All three injected collaborators,
 * the TQLQueryRunner, ReportIssueDAO and JiraDependenciesResolver, go unchanged to the parent
 * constructor.
 */
package com.briledex.testmanager.reportsimpl;

import com.zaldaria.tm4j.reports.TestResultsReport;
import com.zaldaria.tm4j.reports.dao.ReportIssueDAO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsReportImpl extends TestResultsReport {

  /**
   * Spring bean with no logic of its own: all report behaviour is inherited from
   * TestResultsReport.
   */
  @Autowired
  public TestResultsReportImpl(final TQLQueryRunner tqlQueryRunner,
                                final ReportIssueDAO reportIssueDAO,
                                final JiraDependenciesResolver jiraDependenciesResolver) {
    // The arguments keep the parent's order: query runner, issue DAO, then resolver.
    super(tqlQueryRunner, reportIssueDAO, jiraDependenciesResolver);
  }
}
