/*
 * Inherits every test result, test run and test plan entry unchanged. Only the four test case link
 * keys differ from the parent.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseEpicKeys;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseWebLink;

/**
 * For test results joined to the trace links of their test case
 * (TQLJoinBuilderForTestResultsWithJoinToCoverage), so the test case's links filter the joined
 * TRACE_LINK rows instead of a sub-query.
 */
public class TQLWhereClauseFactoryForTestResultWithJoinToCoverage extends TQLWhereClauseFactoryForTestResult {

    public TQLWhereClauseFactoryForTestResultWithJoinToCoverage() {
        super();
        // super() has already filled the map, including sub-query clauses for these same four
        // keys, so each put overwrites one of them. A key spelled differently would add a second
        // entry and leave the sub-query clause in use.
        getWhereClauseFieldMapping().put("testCase.issueKey", new WhereTestCaseIssueKeys());
        getWhereClauseFieldMapping().put("testCase.epicKey", new WhereTestCaseEpicKeys());
        getWhereClauseFieldMapping().put("testCase.webLinkURL", new WhereTestCaseWebLink());
        getWhereClauseFieldMapping().put("testCase.confluencePageTitle", new WhereTestCaseConfluencePage());
    }
}
