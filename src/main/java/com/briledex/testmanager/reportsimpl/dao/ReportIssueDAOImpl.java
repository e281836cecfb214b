/*
 * Registers the inherited report issue data access as a Spring component, passing the injected TQL
 * database accessor up through the superclass constructor.
 */
package com.briledex.testmanager.reportsimpl.dao;

import com.zaldaria.tm4j.reports.dao.ReportIssueDAO;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportIssueDAOImpl extends ReportIssueDAO {

  @Autowired
  public ReportIssueDAOImpl(final TQLDatabaseAccessor tqlDatabaseAccessor) {
    super(tqlDatabaseAccessor);
  }
}
