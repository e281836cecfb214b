/*
 * Implements a JQL function that takes one to ten status names. It returns the IDs of issues
 * attached to test runs that have a result flagged as a last result with a matching status name.
 * It reads ISSUE_ID from TestRunEntity rows joined to results and status options. It streams the
 * rows and converts them to literals itself, rather than through JqlUtils. Validation only checks
 * the argument count.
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
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class HasAnyLinkedTestRunWithAnyLastTestResult extends AbstractJqlFunction {

    /**
     * With the minimum of 1, a call with no status names or with more than 10 fails validation.
     */
    private final static int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public HasAnyLinkedTestRunWithAnyLastTestResult(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Both overloads ignore the user and clause and delegate to the same count check.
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
        NumberOfArgumentsValidator validator = new NumberOfArgumentsValidator(
                getMinimumNumberOfExpectedArguments(), MAX_JQL_FUNCTION_ARGUMENT_NUMBER, getI18n()
        );

        return validator.validate(functionOperand);
    }

    /**
     * The where text expects its parameters in this order: one per status name, then one for
     * LAST_TEST_RESULT. The array that QueryUtils.toParameterArray builds from the arguments and
     * true must follow that order. Unlike the link-based functions, no ARCHIVED filter is applied
     * here.
     */
    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        /* Get the status names used to build the IN clause */
        List<String> argumentsList = functionOperand.getArgs();

        // get last executed test results
        Query query = Query
                .select("ID,ISSUE_ID")
                .alias(TestRunEntity.class, "testRun")
                .alias(TestResultEntity.class, "testResult")
                .alias(OptionValueEntity.class, "optionValue")
                .join(TestResultEntity.class,
                        "testResult.TEST_RUN_ID = testRun.ID")
                .join(OptionValueEntity.class,
                        "optionValue.ID = testResult.TEST_RESULT_STATUS_ID")
                .where("ISSUE_ID IS NOT NULL AND "
                                + "optionValue.NAME IN (" + QueryUtils.queryPlaceholder(argumentsList) + ") AND "
                                + "testResult.LAST_TEST_RESULT = ?",
                    QueryUtils.toParameterArray(argumentsList, true));

        // A HashSet drops duplicates, since one issue's run can match through several results; its
        // iteration order, and so the order of the returned literals, is unspecified.
        final Set<Long> issueIds = new HashSet<>();
        activeObjects.stream(TestRunEntity.class, query, new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                // The query excludes a null ISSUE_ID, but the stored value is text, so a
                // non-numeric one would throw NumberFormatException out of getValues.
                issueIds.add(Long.parseLong(testRunEntity.getIssueId()));
            }
        });

        // Lists.transform returns a lazy view over this copy, so a new QueryLiteral is built on
        // each element access; an empty set yields an empty list.
        List<Long> issueIdsList = new ArrayList<>(issueIds);
        return Lists.transform(issueIdsList, new Function<Long, QueryLiteral>() {
            @Override
            public QueryLiteral apply(@Nullable Long input) {
                return new QueryLiteral(functionOperand, input);
            }
        });
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Minimum of one status name, read by the validator as its lower bound.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
