/*
 * Helpers that build and extend ActiveObjects Query objects, and that split long parameter lists
 * into chunks so each statement carries at most 1000 bound values, or DEFAULT_PARTITION for the
 * function-based helpers. The where-clause helpers put the new condition in front with AND and
 * order the bind values to match, so placeholders and parameters stay aligned. The partition
 * helpers run one find, delete, stream or caller-supplied function per chunk and join the results
 * in chunk order. The remaining helpers de-duplicate entities by ID and concatenate bind-value
 * arrays.
 */
package com.briledex.testmanager.service.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;

public class QueryUtils {
    /**
     * Chunk size for the function-based helpers. It is public and not final, so changing it
     * affects every later call.
     */
    public static Integer DEFAULT_PARTITION = 1000;

    /**
     * Emits one "?" per element, joined by ", ". Three elements give "?, ?, ?", and an empty list
     * gives an empty string.
     */
    public static String queryPlaceholder(List<?> objectList) {
        return Joiner.on(", ").join(Iterables.transform(objectList, Functions.constant("?")));
    }

    public static <T> String queryPlaceholder(T[] objectArray) {
        return queryPlaceholder(Arrays.asList(objectArray));
    }

    /**
     * An alias already registered for the class is kept, so repeated calls don't overwrite it.
     */
    public static Query addAlias(Query query, Class<? extends RawEntity<?>> clazz, String alias) {
        if (query.getAlias(clazz) != null) {
            return query;
        } else {
            return query.alias(clazz, alias);
        }
    }

    /**
     * Adds the join only once. Joining the query's own table, or a class that is already joined,
     * returns the query unchanged.
     */
    public static Query addJoin(Query query, Class<? extends RawEntity<?>> clazz, String on) {
        if (clazz.equals(query.getTableType())) {
            return query;
        }
        if (query.getJoins().containsKey(clazz)) {
            return query;
        } else {
            return query.join(clazz, on);
        }
    }

    /**
     * The new clause goes in front and its parameters go first, matching placeholder order.
     * Example: an existing "A = ?" with [1], plus "B = ?" with [2], gives "B = ? AND A = ?" with
     * [2, 1].
     */
    public static Query addWhere(Query query, String clause, Object... parameters) {
        String originalClause = query.getWhereClause();
        Object[] originalParams = query.getWhereParams() == null ? new Object[0] : query.getWhereParams();

        String newWhereClause = originalClause == null ? clause : clause + " AND " + originalClause;

        Object[] objectParams = new Object[0];
        objectParams = ArrayUtils.addAll(objectParams, parameters);
        objectParams = ArrayUtils.addAll(objectParams, originalParams);
        return query.where(newWhereClause, objectParams);
    }

    /**
     * Follows the same ordering as addWhere. The two sides are wrapped in parentheses so the OR
     * binds before the AND, and the parameters go left, then right, then original.
     */
    public static Query addWhereOr(Query query, String leftStatement, Object[] leftParameters, String rightStatement, Object[] rightParameters) {
        String originalClause = query.getWhereClause();
        Object[] originalParams = query.getWhereParams() == null ? new Object[0] : query.getWhereParams();

        String orClause = "(" + leftStatement + " OR " + rightStatement + ")";
        String newWhereClause = originalClause == null ? orClause : orClause + " AND " + originalClause;

        Object[] objectParams = new Object[0];
        objectParams = ArrayUtils.addAll(objectParams, leftParameters);
        objectParams = ArrayUtils.addAll(objectParams, rightParameters);
        objectParams = ArrayUtils.addAll(objectParams, originalParams);
        return query.where(newWhereClause, objectParams);
    }

    public static Query addInClause(Query query, String fieldNameWithAlias, List<?> parameters) {
        // Number of 1000-value groups, computed as integer division plus one. For example, 2500
        // values give 3 groups of 1000, 1000 and 500, while exactly 1000 values give 2 groups, the
        // second empty and skipped below.
        int multipleOfThousand = (parameters.size() / 1000) + 1;
        String whereClause = "(";
        for (int i = 0; i < multipleOfThousand; i++) {
            List<?> subList = parameters.subList(i * 1000, Math.min(parameters.size(), (i + 1) * 1000));

            if (!subList.isEmpty()) {
                if (i > 0) {
                    whereClause = whereClause.concat(" OR ");
                }

                // Each group becomes its own IN list and the groups are ORed together, so 2500
                // values give "(f IN (...) OR f IN (...) OR f IN (...))". The whole list is then
                // bound in the same order.
                whereClause = whereClause.concat(fieldNameWithAlias).concat(" IN (").concat(queryPlaceholder(subList)).concat(")");
            }
        }
        whereClause = whereClause.concat(")");

        return addWhere(query, whereClause, parameters.toArray());
    }

    public static <T extends RawEntity<K>, K> void deleteUsingPartition(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters) {
        // Only the ID column is loaded, since the entities are needed just for deletion.
        deleteUsingPartition(ao, entityClass, fieldNameWithAlias, parameters, Query.select("ID"));
    }

    public static <T extends RawEntity<K>, K> void deleteUsingPartition(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters, Query query) {
        T[] entities = findUsingPartition(ao, entityClass, fieldNameWithAlias, parameters, query);
        deleteUsingPartition(ao, entityClass, entities);
    }

    public static <T extends RawEntity<K>, K> void deleteUsingPartition(ActiveObjects ao, Class<T> entityClass, T[] entities) {
        // Deletes in chunks of 1000. The typed empty array from Array.newInstance gives toArray
        // the entity's runtime array type.
        for (List<T> subset : Lists.partition(Arrays.asList(entities), 1000)) {
            ao.delete(subset.toArray((T[]) Array.newInstance(entityClass, 0)));
        }
    }

    public static <T extends RawEntity<K>, K> T[] findUsingPartition(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters) {
        return findUsingPartition(ao, entityClass, fieldNameWithAlias, parameters, Query.select());
    }

    public static <T extends RawEntity<K>, K> T[] findUsingPartition(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters, Query query) {
        return findUsingPartition(ao, entityClass, fieldNameWithAlias, parameters, query, 1000);
    }

    public static <T extends RawEntity<K>, K> T[] findUsingPartition(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters, Query query, Integer limit) {
        return findUsingPartitionWithWhereClause(ao, entityClass, fieldNameWithAlias, parameters, query, null, new Object[0], limit);
    }

    public static <T extends RawEntity<K>, K> T[] findUsingPartitionWithWhereClause(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters, Query query, String additionalWhereClause, Object... additionalWhereParams) {
        return findUsingPartitionWithWhereClause(ao, entityClass, fieldNameWithAlias, parameters, query, additionalWhereClause, additionalWhereParams, 1000);
    }

    public static <T extends RawEntity<K>, K> T[] findUsingPartitionWithWhereClause(ActiveObjects ao, Class<T> entityClass, String fieldNameWithAlias, List<?> parameters, Query query, String additionalWhereClause, Object[] additionalWhereParams, Integer limit) {
        // The leading AND places the extra condition after the IN list, and its parameters are
        // appended after the chunk values in the same order.
        String additionalWhereClauseWithAnd = additionalWhereClause != null ? " AND " + additionalWhereClause : "";

        T[] result = (T[]) Array.newInstance(entityClass, 0);
        // Guava's partition requires a positive limit. An empty parameter list gives no chunks,
        // runs no query and returns an empty array.
        for (List<?> params : Lists.partition(parameters, limit)) {
            Object[] whereParams = new Object[0];
            whereParams = ArrayUtils.addAll(whereParams, params.toArray());
            whereParams = ArrayUtils.addAll(whereParams, additionalWhereParams);
            String whereClause = fieldNameWithAlias + " IN (" + queryPlaceholder(params) + ")" + additionalWhereClauseWithAnd;

            // Overwrites any where clause already on the passed query and mutates that query, so
            // after return it still holds the last chunk's clause.
            query.setWhereClause(whereClause);
            query.setWhereParams(whereParams);

            T[] partitionResult = ao.find(entityClass, query);
            if (result == null) {
                result = partitionResult;
            } else {
                // Each chunk's results are appended in chunk order.
                result = ArrayUtils.addAll(result, partitionResult);
            }
        }

        return result;
    }

    public static <T extends RawEntity<K>, K> void streamUsingPartition(ActiveObjects ao, Class<T> entityClass, String selectFields, String fieldNameWithAlias, List<?> parameters, EntityStreamCallback<T, K> entityStreamCallback) {
        for (List<?> params : Lists.partition(parameters, 1000)) {
            // Each chunk gets a fresh query that selects only selectFields, and the same callback
            // receives the rows of every chunk in turn.
            ao.stream(entityClass, QueryUtils.addInClause(Query.select(selectFields), fieldNameWithAlias, params), entityStreamCallback);
        }
    }

    /**
     * The function receives each chunk of up to DEFAULT_PARTITION values and returns a count, and
     * the counts are summed.
     */
    public static <P> Long updateUsingPartitionFunction(Function<? super List<P>, Long> function, List<P> parameters) {
        return deleteOrUpdateUsingPartitionFunction(function, parameters);
    }

    public static <P> Long deleteUsingPartitionFunction(Function<? super List<P>, Long> function, List<P> parameters) {
        return deleteOrUpdateUsingPartitionFunction(function, parameters);
    }

    /** Raw, so that callers may both assign and cast the result to their typed list. */
    @SuppressWarnings("rawtypes")
    public static <P> List findUsingPartitionFunction(Function<? super List<P>, ? extends List<?>> function, List<P> parameters) {
        return runUsingPartitionFunction(function, parameters, DEFAULT_PARTITION);
    }

    private static <P> Long deleteOrUpdateUsingPartitionFunction(Function<? super List<P>, Long> function, List<P> parameters) {
        // Wraps each count in a one-element list so the shared runner can flatten the chunks. The
        // count must be non-null, because the sum unboxes it.
        Function<List<P>, List<?>> deleteOrUpdateWrapper = t -> Collections.singletonList(function.apply(t));

        List<?> totalDeletedOrUpdatedItemsPerPartition = runUsingPartitionFunction(deleteOrUpdateWrapper, parameters, DEFAULT_PARTITION);
        return totalDeletedOrUpdatedItemsPerPartition.stream().mapToLong(Long.class::cast).sum();
    }

    private static <P> List<?> runUsingPartitionFunction(Function<? super List<P>, ? extends List<?>> function, List<P> parameters, Integer limit) {
        // Chunks are consecutive views of parameters, so the list must not change structurally
        // while this runs. The per-chunk result lists are flattened in order.
        return Lists.partition(parameters, limit).stream()
                .map(function)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the first entity seen for each ID, in input order. The ID check scans a list, so the
     * cost grows with the square of the input size.
     */
    public static <T extends Entity> ArrayList<T> getDistinctById(T[] entities) {
        ArrayList<T> distinctEntities = new ArrayList<>();
        ArrayList<Integer> entityIds = new ArrayList<>();
        for (T entity : entities) {
            if (!entityIds.contains(entity.getID())) {
                entityIds.add(entity.getID());
                distinctEntities.add(entity);
            }
        }
        return distinctEntities;
    }

    /**
     * List values come first, then the varargs, which matches an IN list placed before further
     * placeholders.
     */
    public static Object[] toParameterArray(List<?> listParameters, Object... parameters) {
        Object[] parameterArray = new Object[0];
        parameterArray = ArrayUtils.addAll(parameterArray, listParameters.toArray());
        parameterArray = ArrayUtils.addAll(parameterArray, parameters);

        return parameterArray;
    }

    public static Object[] toParameterArray(Object[] arrayParameters, Object... parameters) {
        Object[] parameterArray = new Object[0];
        parameterArray = ArrayUtils.addAll(parameterArray, arrayParameters);
        parameterArray = ArrayUtils.addAll(parameterArray, parameters);

        return parameterArray;
    }
}
