/*
 * Reuses the whole test case mapping and changes only the four link fields, so that those fields
 * filter the joined rows.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseEpicKeys;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseWebLink;

/**
 * For test cases joined to their trace links (TQLJoinBuilderForTestCaseWithCoverage), so the test
 * case's links filter the joined TRACE_LINK rows instead of a sub-query.
 */
public class TQLWhereClauseFactoryForTestCaseWithJoinToCoverage extends TQLWhereClauseFactoryForTestCase {

    public TQLWhereClauseFactoryForTestCaseWithJoinToCoverage() {
        super();
        // Runs after super() has built the parent's map, so each put replaces whatever the parent
        // stored under that key. Every other key keeps the parent's clause.
        getWhereClauseFieldMapping().put("testCase.issueKey", new WhereTestCaseIssueKeys());
        getWhereClauseFieldMapping().put("testCase.epicKey", new WhereTestCaseEpicKeys());
        getWhereClauseFieldMapping().put("testCase.webLinkURL", new WhereTestCaseWebLink());
        getWhereClauseFieldMapping().put("testCase.confluencePageTitle", new WhereTestCaseConfluencePage());
    }
}
