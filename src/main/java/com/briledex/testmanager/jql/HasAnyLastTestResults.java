/*
 * Resolves a JQL function that takes one to ten test result status names and returns the IDs of
 * issues linked to non-archived test cases with a matching result. The result must be the one that
 * a grouped subquery selects for its test case. getValues first builds a subquery grouped by test
 * case. It then builds the main query over links, cases, results and status options, and joins the
 * two through SteroidedQuery. JqlUtils.findIssueIds turns the streamed ISSUE_ID values into
 * distinct QueryLiterals. Both validate overloads only check the argument count.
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

public class HasAnyLastTestResults extends AbstractJqlFunction {

    /**
     * Upper bound handed to NumberOfArgumentsValidator; with the minimum of 1 from
     * getMinimumNumberOfExpectedArguments, a call with 0 or with 11 or more status names fails
     * validation.
     */
    private static final int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public HasAnyLastTestResults(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Both validate overloads ignore the user and the clause and route to the private
     * argument-count check, so validation never reads the database.
     */
    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    @Nonnull
    public MessageSet validate(User user, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    private MessageSet validate(@Nonnull FunctionOperand functionOperand) {
        // Bounds are 1 to 10 inclusive; getI18n supplies the text for any error message the
        // validator adds.
        NumberOfArgumentsValidator validator = new NumberOfArgumentsValidator(getMinimumNumberOfExpectedArguments(),
                MAX_JQL_FUNCTION_ARGUMENT_NUMBER, getI18n());

        return validator.validate(functionOperand);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        /* Get the status names used to build the IN clause */
        List<String> argumentsList = functionOperand.getArgs();

        // get last executed test results
        Query testResultGroupedByDateTime = Query
                .select("TEST_CASE_ID")
                .from(TestResultEntity.class);
        // The subquery joins each result to its test case so archived cases are dropped here as
        // well as in the main query; a NULL ARCHIVED counts as not archived, and false fills the
        // single placeholder.
        testResultGroupedByDateTime = QueryUtils.addAlias(testResultGroupedByDateTime, TestResultEntity.class,
                "testResult");
        testResultGroupedByDateTime = QueryUtils.addAlias(testResultGroupedByDateTime, TestCaseEntity.class,
                "testCase");
        testResultGroupedByDateTime = QueryUtils.addJoin(testResultGroupedByDateTime, TestCaseEntity.class,
                "testResult.TEST_CASE_ID = testCase.ID");
        testResultGroupedByDateTime = QueryUtils.addWhere(testResultGroupedByDateTime,
                "(testCase.ARCHIVED IS NULL OR testCase.ARCHIVED = ?)",
                new Object[]{false});

        // Grouping by TEST_CASE_ID yields one row per test case; this is the relation later joined
        // under the alias groupedtt.
        SteroidedQuery testResultGroupedByDateTimeQuery = new SteroidedQuery(
                testResultGroupedByDateTime.group("TEST_CASE_ID")
        );

        // find issue ids
        Object[] statusesObjects = argumentsList.toArray();
        // Bound values are false for ARCHIVED followed by the status names in argument order, e.g.
        // arguments Passed and Failed give {false, "Passed", "Failed"}, matching the placeholder
        // order in the where text; reordering the where clauses means reordering this array.
        Query query = Query
                .select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .alias(OptionValueEntity.class, "optionValue")
                .join(TestCaseEntity.class,
                        "issueLink.TEST_CASE_ID = testCase.ID")
                .join(TestResultEntity.class,
                        "issueLink.TEST_CASE_ID = testResult.TEST_CASE_ID")
                .join(OptionValueEntity.class,
                        "testResult.TEST_RESULT_STATUS_ID = optionValue.ID")
                .where("(testCase.ARCHIVED IS NULL OR "
                        + "testCase.ARCHIVED = ?) AND "
                        + "issueLink.ISSUE_ID IS NOT NULL AND "
                        + "issueLink.TEST_CASE_ID IS NOT NULL AND "
                        + "optionValue.NAME IN (" + QueryUtils.queryPlaceholder(argumentsList) + ")",
                        ArrayUtils.addAll(new Object[]{false}, statusesObjects));
        SteroidedQuery issueQuery = new SteroidedQuery(query);
        // The join in the next step compares testResult.ID with a groupedtt column named
        // MaxDateTime, so this name and that condition must stay in step.
        issueQuery.setMaxField("testResult.ID", "MaxDateTime");
        // A result row survives only when its test case matches a groupedtt row and its ID equals
        // that row's MaxDateTime, so a test case whose selected result has another status
        // contributes no issue even if other results of it match.
        issueQuery.setJoin(testResultGroupedByDateTimeQuery, "groupedtt",
                "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID", "testResult.ID = groupedtt.MaxDateTime");

        // findIssueIds streams the rows as IssueLinkEntity and reads ISSUE_ID from each,
        // collapsing repeats into one literal per issue.
        return JqlUtils.findIssueIds(activeObjects, issueQuery, functionOperand);
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // One status name is the fewest a caller may pass; the validator uses this value as its
        // lower bound.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
