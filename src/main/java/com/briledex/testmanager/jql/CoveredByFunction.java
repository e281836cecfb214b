/*
 * Finds the issues linked to test cases whose keys are given as the function arguments. Only links
 * with both an issue and a test case are considered, and links to archived test cases are skipped.
 * Validation only checks the argument count, from 1 to 10. getValues builds one ActiveObjects
 * query that joins issue links to test cases and filters them by key. It passes that query and the
 * operand to JqlUtils.findIssueIds, which produces the returned literals.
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
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class CoveredByFunction extends AbstractJqlFunction {

    /**
     * Upper bound handed to NumberOfArgumentsValidator; with the minimum of 1, calls with 1 to 10
     * keys pass and 11 or more are rejected.
     */
    private static final int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;

    private final ActiveObjects activeObjects;

    public CoveredByFunction(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Both validate overloads ignore the user and the clause and run the same argument-count
     * check, so the result is the same for every caller.
     */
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

        // A NULL ARCHIVED column counts as not archived; the single ? is bound to false.
        Query query = Query.select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "issueLink.TEST_CASE_ID = testCase.ID")
                .where("(testCase.ARCHIVED IS NULL OR testCase.ARCHIVED = ?) AND issueLink.ISSUE_ID IS NOT NULL AND issueLink.TEST_CASE_ID IS NOT NULL", false);

        // Each argument is treated as a test case key; the keys go in as bound parameters, so the
        // placeholder list must have exactly keys.size() entries, e.g. two keys give two
        // placeholders.
        List<String> keys = operand.getArgs();
        QueryUtils.addWhere(query,
                "testCase.KEY IN (" + QueryUtils.queryPlaceholder(keys) + ")",
                keys.toArray());

        return JqlUtils.findIssueIds(activeObjects, query, operand);

    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // An empty call such as coveredBy() fails validation instead of matching nothing.
        return 1;
    }

    @Override
    @Nonnull
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
