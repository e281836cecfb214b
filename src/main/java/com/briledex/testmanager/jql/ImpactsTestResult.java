/*
 * Implements a no-argument JQL function returning the IDs of issues whose link row points at a
 * test result or a test script result. It runs one filter-only query with no joins and no archived
 * check. JqlUtils.findIssueIds streams that query's rows as IssueLinkEntity.
 */
package com.briledex.testmanager.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class ImpactsTestResult extends AbstractJqlFunction {

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public ImpactsTestResult(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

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
        // Passing 0 to validateNumberOfArgs rejects any call with arguments.
        return validateNumberOfArgs(functionOperand, 0);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        // The parentheses matter. Without them AND would bind tighter than OR, and a row with a
        // null ISSUE_ID but a TEST_SCRIPT_RESULT_ID would pass and reach parseLong. The columns
        // are unqualified because only the issue-link table is read.
        Query query = Query
                .select("ID,ISSUE_ID")
                .where("ISSUE_ID IS NOT NULL AND ("
                              + "TEST_RESULT_ID IS NOT NULL OR "
                              + "TEST_SCRIPT_RESULT_ID IS NOT NULL" + ")");
        // Links pointing at several results for one issue yield a single literal.
        return JqlUtils.findIssueIds(activeObjects, query, functionOperand);
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
