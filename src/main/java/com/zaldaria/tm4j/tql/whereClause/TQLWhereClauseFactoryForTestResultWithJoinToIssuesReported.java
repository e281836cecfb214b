/*
 * Reuses the test result mapping and changes only the two keys about the issues a result reported.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultHasIssues;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultIssueKeys;

/**
 * For test results joined to the trace links of the issues they reported
 * (TQLJoinBuilderForTestResultWithJoinToIssuesReported), so the result's issues filter the joined
 * TRACE_LINK rows instead of a sub-query.
 */
public class TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported extends TQLWhereClauseFactoryForTestResult {

    public TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported() {
        super();
        // The parent stored sub-query clauses under both keys, and these puts overwrite them.
        // Every other key, including testCase.issueKey, keeps the parent's clause.
        getWhereClauseFieldMapping().put("testResult.hasIssues", new WhereTestResultHasIssues());
        getWhereClauseFieldMapping().put("testResult.issueKey", new WhereTestResultIssueKeys());
    }
}
