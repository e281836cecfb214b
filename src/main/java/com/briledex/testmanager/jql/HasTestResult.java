/*
 * Implements a no-argument JQL function returning the IDs of issues linked to a non-archived test
 * case that has at least one test result, whatever its status and whether or not it is the last
 * one. The query joins links to cases and to results by TEST_CASE_ID. JqlUtils.findIssueIds turns
 * the streamed rows into distinct issue literals.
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
import com.briledex.testmanager.model.activeobjects.TestResultEntity;

import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class HasTestResult extends AbstractJqlFunction {

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public HasTestResult(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    private MessageSet validate(@Nonnull FunctionOperand functionOperand) {
        // Passing 0 to validateNumberOfArgs rejects any call with arguments; both public overloads
        // come through here.
        return validateNumberOfArgs(functionOperand, 0);
    }

    @Nonnull
    public MessageSet validate(User user, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        // The inner join on TestResultEntity drops links whose case has no results. A case with
        // many results yields one row per result, and findIssueIds collapses those repeats.
        // Results are matched on the link's TEST_CASE_ID, which the first join makes equal to
        // testCase.ID. The single bound false fills the ARCHIVED placeholder, and NULL counts as
        // not archived.
        Query query = Query
                .select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestCaseEntity.class,
                        "issueLink.TEST_CASE_ID = testCase.ID")
                .join(TestResultEntity.class,
                        "issueLink.TEST_CASE_ID = testResult.TEST_CASE_ID")
                .where("(testCase.ARCHIVED IS NULL OR "
                        + "testCase.ARCHIVED = ?) AND "
                        + "issueLink.ISSUE_ID IS NOT NULL AND "
                        + "issueLink.TEST_CASE_ID IS NOT NULL",
                        new Object[]{false});

        // Rows are streamed as IssueLinkEntity, so each issue appears once however many results
        // matched.
        return JqlUtils.findIssueIds(activeObjects, query, functionOperand);
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // No arguments are expected, matching validate.
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
