/*
 * Shared helper for the JQL functions in this package. It runs a query as an ActiveObjects stream
 * of IssueLinkEntity rows and returns the distinct ISSUE_ID values as QueryLiterals tied to the
 * calling function's operand.
 */
package com.briledex.testmanager.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

class JqlUtils {

    /**
     * The query must select ISSUE_ID from the issue-link table, because each streamed entity reads
     * only that value through getIssueId; the callers shown select ID,ISSUE_ID and exclude null
     * ISSUE_IDs.
     */
    static List<QueryLiteral> findIssueIds(ActiveObjects activeObjects, Query query, final FunctionOperand functionOperand) {
        final Set<Long> issueIds = new HashSet<>();
        activeObjects.stream(IssueLinkEntity.class, query, new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLink) {
                // parseLong converts the stored text; the set keeps one entry per issue however
                // many rows match, e.g. three rows for issue 10 give one entry.
                issueIds.add(Long.parseLong(issueLink.getIssueId()));
            }
        });

        List<Long> issueIdsList = new ArrayList<>(issueIds);
        // Lists.transform gives a lazy view, so literals are built on access; order comes from the
        // HashSet and is unspecified, and no rows give an empty list.
        return Lists.transform(issueIdsList, new Function<Long, QueryLiteral>() {
            @Override
            public QueryLiteral apply(@Nullable Long input) {
                return new QueryLiteral(functionOperand, input);
            }
        });
    }
}
