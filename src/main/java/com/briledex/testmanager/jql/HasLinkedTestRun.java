/*
 * Implements a no-argument JQL function that returns the IDs of all issues having a trace link row
 * with both ISSUE_ID and TEST_RUN_ID set. It streams TraceLinkEntity rows directly from
 * ActiveObjects, collects distinct issue IDs and maps them to QueryLiterals, with no joins and no
 * archived filter.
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
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class HasLinkedTestRun extends AbstractJqlFunction {

    private final ActiveObjects activeObjects;

    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public HasLinkedTestRun(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    @Nonnull
    public MessageSet validate(User user, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        return validate(functionOperand);
    }

    private MessageSet validate(@Nonnull FunctionOperand functionOperand) {
        // validateNumberOfArgs with 0 rejects any call that passes arguments.
        return validateNumberOfArgs(functionOperand, 0);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull final FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        final Set<Long> issueIds = new HashSet<>();
        // Only ID and ISSUE_ID are selected, which is enough for the callback to read getIssueId;
        // the null checks keep parseLong from ever receiving null.
        Query query = Query
                .select("ID,ISSUE_ID")
                .where("ISSUE_ID IS NOT NULL AND " +
                        "TEST_RUN_ID IS NOT NULL");
        // ISSUE_ID is stored as text and parsed here; several runs linked to one issue collapse
        // into one set entry.
        activeObjects.stream(TraceLinkEntity.class, query, traceLink -> issueIds.add(Long.parseLong(traceLink.getIssueId())));

        List<Long> issueIdsList = new ArrayList<>(issueIds);
        // The result is a lazy transform view over issueIdsList, and its order follows the
        // HashSet, so it is unspecified.
        return Lists.transform(issueIdsList, issueId -> new QueryLiteral(functionOperand, issueId));
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Zero arguments, matching the exact count enforced in validate.
        return 0;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
