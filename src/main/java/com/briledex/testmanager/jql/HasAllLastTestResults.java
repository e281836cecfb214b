/*
 * Finds issues whose linked, non-archived test cases all have a latest test result whose status
 * name is among the arguments. getValues calls getQuery twice. The outer query keeps links whose
 * latest result status is in the list. The inner query, aliased innerIssueLink with the status
 * test negated, feeds a NOT EXISTS that drops any issue with a link whose latest result has
 * another status. Test cases with no results drop out through the inner joins, so they neither
 * match nor exclude an issue. Validation only checks that 1 to 10 status names are given.
 */
package com.briledex.testmanager.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;

public class HasAllLastTestResults extends AbstractJqlFunction {

    private static final int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;
    private final ActiveObjects activeObjects;

    public HasAllLastTestResults(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        return validate(operand);
    }

    @Override
    @Nonnull
    public MessageSet validate(User user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        return validate(operand);
    }

    private MessageSet validate(@Nonnull FunctionOperand operand) {
        final NumberOfArgumentsValidator validator = new NumberOfArgumentsValidator(getMinimumNumberOfExpectedArguments(), MAX_JQL_FUNCTION_ARGUMENT_NUMBER, getI18n());
        return validator.validate(operand);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext creationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        List<String> args = operand.getArgs();

        // An issue is returned when it has at least one link whose latest result matches and no
        // link, correlated on ISSUE_ID, whose latest result does not.
        SteroidedQuery query = getQuery(args, false, "issueLink")
                .whereNotExists("issueLink.ISSUE_ID = innerIssueLink.ISSUE_ID", getQuery(args, true, "innerIssueLink"));

        return JqlUtils.findIssueIds(activeObjects, query, operand);
    }

    /**
     * The not flag switches the status test between IN and NOT IN. issueLinkAlias keeps the outer
     * and inner copies apart, so the NOT EXISTS condition can tell them apart.
     */
    private SteroidedQuery getQuery(List<String> statuses, boolean not, String issueLinkAlias) {
        // Subquery to get only last test results
        Query subQuery = Query.select("TEST_CASE_ID")
                .from(TestResultEntity.class);
        // The subquery groups the results of non-archived test cases by TEST_CASE_ID; it is joined
        // back below to keep one result per test case.
        subQuery = QueryUtils.addAlias(subQuery, TestResultEntity.class, "testResult");
        subQuery = QueryUtils.addAlias(subQuery, TestCaseEntity.class, "testCase");
        subQuery = QueryUtils.addJoin(subQuery, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
        subQuery = QueryUtils.addWhere(subQuery, "(testCase.ARCHIVED IS NULL OR testCase.ARCHIVED = ?)", false);

        // The bound values are false for the ARCHIVED placeholder followed by the status names,
        // the same order as the placeholders in the where text.
        Query queryInit = Query.select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, issueLinkAlias)
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .alias(OptionValueEntity.class, "optionValue")
                .join(TestCaseEntity.class, issueLinkAlias + ".TEST_CASE_ID = testCase.ID")
                .join(TestResultEntity.class, issueLinkAlias + ".TEST_CASE_ID = testResult.TEST_CASE_ID")
                .join(OptionValueEntity.class, "testResult.TEST_RESULT_STATUS_ID = optionValue.ID")
                .where("(testCase.ARCHIVED IS NULL OR testCase.ARCHIVED = ?) AND " + issueLinkAlias + ".ISSUE_ID IS NOT NULL AND " + issueLinkAlias + ".TEST_CASE_ID IS NOT NULL AND optionValue.NAME " + (not ? "NOT " : "") + "IN (" + QueryUtils.queryPlaceholder(statuses) + ")",
                        ArrayUtils.addAll(new Object[]{false}, statuses.toArray()));
        SteroidedQuery query = new SteroidedQuery(queryInit);
        // The join conditions compare testResult.ID with the grouped MaxDateTime value, so only
        // the result whose ID matches that value is kept for each test case.
        query.setMaxField("testResult.ID", "MaxDateTime");
        SteroidedQuery joinQuery = new SteroidedQuery(subQuery.group("TEST_CASE_ID"));
        query.setJoin(joinQuery, "groupedtt", "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID", "testResult.ID = groupedtt.MaxDateTime");
        return query;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    @Nonnull
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
