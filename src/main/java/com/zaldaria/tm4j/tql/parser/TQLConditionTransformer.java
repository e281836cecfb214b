/*
 * Resolves the values in parsed TQL conditions through lookups that a subclass supplies, each
 * returned as a Future. transform starts one lookup per condition that needs it, then waits on
 * them in list order and writes each result back at its index. The project helpers start and wait
 * on a single lookup. All waiting goes through waitFor, which turns interruption and lookup
 * failure into TQLExecutionException.
 */
package com.zaldaria.tm4j.tql.parser;

import com.zaldaria.tm4j.tql.exceptions.TQLExecutionException;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Turns the names, keys and titles a TQL text holds into the ids the where clauses compare. The
 * host side supplies the lookups; this class picks the lookup for each field and waits for it.
 */
public abstract class TQLConditionTransformer {

    /**
     * Replaces each condition whose field needs a lookup with the transformed one, in the given
     * list, and returns that list. Custom fields and fields that hold ids already are left as
     * they are. All lookups are started before the first one is waited for.
     */
    public List<TQLCondition> transform(List<TQLCondition> conditions) {
        // Holds one entry per condition, index for index, with null where no lookup applies; that
        // alignment lets the second loop use i for both lists.
        List<Future<TQLCondition>> futures = new ArrayList<>();
        for (TQLCondition condition : conditions) {
            futures.add(transformCondition(condition));
        }
        // Example: conditions for projectKey, folderName and issueKey give futures null, f1 and
        // f2; positions 1 and 2 are replaced and position 0 is kept. If f2 fails, position 1 has
        // already been replaced when the exception leaves.
        for (int i = 0; i < conditions.size(); i++) {
            if (futures.get(i) != null) {
                // List.set needs a mutable list, so an unmodifiable one throws
                // UnsupportedOperationException here.
                conditions.set(i, waitFor(futures.get(i)));
            }
        }
        return conditions;
    }

    public List<Long> transformProjectKeysInIds(List<String> keys) {
        return waitFor(transformProjectKeysIntoIds(keys));
    }

    public List<Long> transformJiraProjectIdsInIds(List<Long> jiraProjectIds) {
        return waitFor(transformJiraProjectIdsIntoIds(jiraProjectIds));
    }

    /**
     * The field name without its alias picks the lookup, so testCase.folderName and
     * testRun.folderName both resolve folder paths. Null means no lookup.
     */
    private Future<TQLCondition> transformCondition(TQLCondition condition) {
        // Checked before the name, so a custom field named like a built-in one is never sent to a
        // lookup.
        if (condition.getField().isCustom()) {
            return null;
        }
        switch (condition.getField().getNameWithoutAlias()) {
            case "confluencePageTitle":
                return transformConfluencePageTitlesIntoIds(condition);
            case "folderName":
                return transformFolderNamesIntoIds(condition);
            case "folderTreeId":
                return transformFolderTreeIdIntoFolderIds(condition);
            case "versionName":
                return transformVersionNamesIntoIds(condition);
            case "issueKey":
                return transformIssueKeysInIds(condition);
            case "epicKey":
                return transformEpicKeysInIds(condition);
            case "componentName":
                return transformComponentNamesIntoIds(condition);
            default:
                // Any other field, projectKey among them, keeps its condition as parsed.
                return null;
        }
    }

    private <T> T waitFor(Future<T> future) {
        try {
            // Waits with no timeout, so a lookup that never completes blocks the caller.
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new TQLExecutionException("Interrupted while transforming TQL conditions", e);
        } catch (ExecutionException e) {
            // Unwraps the cause, so the thrown exception carries the lookup's own failure rather
            // than the wrapper.
            throw new TQLExecutionException("Error transforming TQL conditions", e.getCause());
        }
    }

    /**
     * Each call gives a new order-by that can load the custom fields it sorts on.
     */
    public abstract TQLOrderBy createTQLOrderBy();

    protected abstract Future<List<Long>> transformProjectKeysIntoIds(List<String> keys);

    protected abstract Future<List<Long>> transformJiraProjectIdsIntoIds(List<Long> jiraProjectIds);

    /**
     * A condition lookup may return null instead of a future; transform then keeps the original
     * condition.
     */
    protected abstract Future<TQLCondition> transformConfluencePageTitlesIntoIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformFolderNamesIntoIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformFolderTreeIdIntoFolderIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformVersionNamesIntoIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformIssueKeysInIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformEpicKeysInIds(TQLCondition condition);

    protected abstract Future<TQLCondition> transformComponentNamesIntoIds(TQLCondition condition);
}
