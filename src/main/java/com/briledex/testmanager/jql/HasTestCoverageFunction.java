/*
 * Implements a no-argument JQL function that returns the IDs of issues linked to at least one test
 * case that is not archived. getValues builds a single join of issue links to test cases. It
 * leaves streaming, deduplication and conversion to QueryLiterals to JqlUtils.findIssueIds.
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
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class HasTestCoverageFunction extends AbstractJqlFunction {

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public HasTestCoverageFunction(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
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
        // No result table is joined, so a linked test case counts even if it was never executed.
        // ARCHIVED IS NULL is accepted alongside false, so cases without the flag count as active,
        // and the single bound false fills the only placeholder.
        Query query = Query
                .select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class,
                        "issueLink.TEST_CASE_ID = testCase.ID")
                .where("(testCase.ARCHIVED IS NULL OR "
                        + "testCase.ARCHIVED = ?) AND "
                        + "issueLink.ISSUE_ID IS NOT NULL AND "
                        + "issueLink.TEST_CASE_ID IS NOT NULL",
                new Object[]{false});

        // findIssueIds streams rows as IssueLinkEntity, matching the issueLink alias the columns
        // come from; an issue linked to several cases is returned once.
        return JqlUtils.findIssueIds(activeObjects, query, functionOperand);
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // No arguments are expected, in line with the check in validate.
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
