/*
 * Finds issues whose linked test runs all have their last-flagged test results in the status names
 * given as arguments. createQuery is called twice. The outer copy keeps runs with a last result in
 * the list. The inner copy, aliased innerTestRun and negated, feeds a NOT EXISTS on the same
 * ISSUE_ID that drops issues having any run with a last result outside the list. Test cases and
 * their archived flag are not used here. The matching rows are streamed, their issue IDs are
 * collected without duplicates and then wrapped as query literals.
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
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class HasAllLinkedTestRunsWithAllLastTestResults extends AbstractJqlFunction {

    private static final int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;
    private final ActiveObjects activeObjects;

    public HasAllLinkedTestRunsWithAllLastTestResults(@ComponentImport ActiveObjects activeObjects) {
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

        SteroidedQuery query = createQuery(args, false, "testRun")
                .whereNotExists("testRun.ISSUE_ID = innerTestRun.ISSUE_ID", createQuery(args, true, "innerTestRun"));

        // A set, because one issue can match through several runs or results but must be returned
        // once; the order of the returned IDs is not defined.
        final HashSet<Long> issues = new HashSet<>();
        activeObjects.stream(TestRunEntity.class, query, new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRun) {
                // The issue ID is read as a string and parsed to a long; the where clause already
                // excludes runs without an issue.
                issues.add(Long.parseLong(testRun.getIssueId()));
            }
        });

        // Lists.transform gives a lazy view, so each QueryLiteral is built from the operand when
        // the list is read.
        return Lists.transform(new ArrayList<Long>(issues), new Function<Long, QueryLiteral>() {
            @Override
            public QueryLiteral apply(@Nullable Long issueId) {
                return new QueryLiteral(operand, issueId);
            }
        });
    }

    /**
     * The parameter array must hold the status names in order followed by the value for
     * LAST_TEST_RESULT = ?, matching the placeholder order. The not flag switches IN to NOT IN.
     */
    private SteroidedQuery createQuery(List<String> args, boolean not, String testRunAlias) {
        return new SteroidedQuery(Query.select("ID,ISSUE_ID")
                .alias(TestRunEntity.class, testRunAlias)
                .alias(TestResultEntity.class, "testResult")
                .alias(OptionValueEntity.class, "optionValue")
                .join(TestResultEntity.class, "testResult.TEST_RUN_ID = " + testRunAlias + ".ID")
                .join(OptionValueEntity.class, "optionValue.ID = testResult.TEST_RESULT_STATUS_ID")
                .where(testRunAlias + ".ISSUE_ID IS NOT NULL AND optionValue.NAME " + (not ? "NOT " : "") + "IN (" + QueryUtils.queryPlaceholder(args) + ") AND testResult.LAST_TEST_RESULT = ?", QueryUtils.toParameterArray(args, true)));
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
