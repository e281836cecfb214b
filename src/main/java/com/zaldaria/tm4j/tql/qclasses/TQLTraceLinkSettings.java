/*
 * Declares the column paths of a per-project trace-link settings table: a numeric id and project
 * id, then flags for which items are added on each kind of link.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLTraceLinkSettings<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    NumberPath<? extends Number> projectId();

    BooleanPath issueTestRunAddTestCases();

    BooleanPath issueTestRunAddTestPlans();

    BooleanPath issueTestPlanAddTestRuns();

    BooleanPath resultAddIssueLink();

    /**
     * resultAddIssueLinkTypeId is the only string column here; every other setting column is a
     * BooleanPath.
     */
    StringPath resultAddIssueLinkTypeId();

    BooleanPath resultAddTestCaseToIssue();

    BooleanPath resultAddTestRunToIssue();

    BooleanPath resultAddTestPlanToIssue();
}
