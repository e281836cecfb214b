/*
 * Maps TQL sort keys of the form alias.property to the QueryDSL expressions they order by, for the
 * testCase, testRun and testPlan aliases; OrderByField in TQLOrderBy reads it with get, and a
 * missing key gives a null expression.
 */
package com.zaldaria.tm4j.tql.parser.orderBy;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.Expression;

import java.util.HashMap;
import java.util.Map;

public class TQLOrderByMapping {

  /**
   * Filled by an instance initializer of an anonymous HashMap subclass, so every new
   * TQLOrderByMapping rebuilds all entries. The map is public and mutable, but changes made
   * through one instance affect only that instance.
   */
  public Map<String, Expression> mapping = new HashMap<String, Expression>() {{

    put("testCase.id", TQLTables.TEST_CASE.id());
    put("testCase.key", TQLTables.TEST_CASE.key());
    put("testCase.name", TQLTables.TEST_CASE.name());
    put("testCase.ownerKey", TQLTables.TEST_CASE.owner());
    // The priority, status and last result keys point at columns of other tables, so ordering by
    // them works only when the query already includes those tables.
    put("testCase.priorityIndex", TQLTables.TEST_CASE_PRIORITY.index());
    put("testCase.componentId", TQLTables.TEST_CASE.componentId());
    put("testCase.statusIndex", TQLTables.TEST_CASE_STATUS.index());
    put("testCase.estimatedTime", TQLTables.TEST_CASE.estimated());
    put("testCase.lastTestResultStatusIndex", TQLTables.LAST_TEST_RESULT_STATUS.index());
    // Test case user keys end in Key, while the test run and test plan entries below use createdBy
    // and updatedBy, so callers must send the exact key for each alias.
    put("testCase.createdByKey", TQLTables.TEST_CASE.createdBy());
    put("testCase.createdOn", TQLTables.TEST_CASE.createdOn());
    put("testCase.updatedByKey", TQLTables.TEST_CASE.updatedBy());
    put("testCase.updatedOn", TQLTables.TEST_CASE.updatedOn());
    // The version key sorts by the major version column alone.
    put("testCase.version", TQLTables.TEST_CASE.majorVersion());

    put("testRun.id", TQLTables.TEST_RUN.id());
    put("testRun.key", TQLTables.TEST_RUN.key());
    put("testRun.name", TQLTables.TEST_RUN.name());
    put("testRun.statusIndex", TQLTables.TEST_RUN_STATUS.index());
    // Sorts by the iteration's name, a column outside the test run table.
    put("testRun.iterationName", TQLTables.ITERATION.name());
    put("testRun.ownerKey", TQLTables.TEST_RUN.owner());
    put("testRun.versionId", TQLTables.TEST_RUN.versionId());
    put("testRun.plannedStartDate", TQLTables.TEST_RUN.plannedStartDate());
    put("testRun.plannedEndDate", TQLTables.TEST_RUN.plannedEndDate());
    put("testRun.createdOn", TQLTables.TEST_RUN.createdOn());
    put("testRun.createdBy", TQLTables.TEST_RUN.createdBy());
    put("testRun.updatedOn", TQLTables.TEST_RUN.updatedOn());
    put("testRun.updatedBy", TQLTables.TEST_RUN.updatedBy());

    put("testPlan.id", TQLTables.TEST_PLAN.id());
    put("testPlan.key", TQLTables.TEST_PLAN.key());
    put("testPlan.name", TQLTables.TEST_PLAN.name());
    put("testPlan.statusIndex", TQLTables.TEST_PLAN_STATUS.index());
    put("testPlan.ownerKey", TQLTables.TEST_PLAN.owner());
    put("testPlan.createdOn", TQLTables.TEST_PLAN.createdOn());
    put("testPlan.createdBy", TQLTables.TEST_PLAN.createdBy());
    put("testPlan.updatedOn", TQLTables.TEST_PLAN.updatedOn());
    put("testPlan.updatedBy", TQLTables.TEST_PLAN.updatedBy());
  }};
}
