/*
 * Builds and runs QueryDSL SQL queries from a TQL string. A concrete subclass is built once with
 * the table classes, a database accessor and an optional condition transformer, and each select
 * call returns a fresh TQLRunner that collects the FROM table, join builder, where-clause factory,
 * TQL text and paging, grouping and ordering settings fluently. On execute or executeCount the TQL
 * is parsed and its conditions rewritten by the transformer. Then, inside one accessor call, the
 * select is built, passed through constrainQuery, given joins, where clauses and the other
 * settings, and fetched. Runtime failures surface as TQLExecutionException.
 */
package com.zaldaria.tm4j.tql;

import com.zaldaria.tm4j.tql.exceptions.InvalidTqlException;
import com.zaldaria.tm4j.tql.exceptions.TQLExecutionException;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilder;
import com.zaldaria.tm4j.tql.parser.TQLConditionTransformer;
import com.zaldaria.tm4j.tql.parser.TQLParser;
import com.zaldaria.tm4j.tql.parser.TQLParserResult;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;
import com.zaldaria.tm4j.tql.qclasses.TQLClasses;
import com.zaldaria.tm4j.tql.qclasses.TQLClassesFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * TQL Runner service. This is the entry point for creating a TQL query to execute.
 * This class allows for ad hoc TQL to be built if needed but also makes use of
 * {@link TQLWhereClauseFactory} that allows for providing custom
 * where clauses for generic convenience attributes.
 */
public abstract class TQLQueryRunner {

    /**
     * Passed to every TQLRunner, to each TQLParser and to where-clause factories given through
     * with, so all queries run through this one accessor.
     */
    private final TQLDatabaseAccessor databaseAccessor;
    private TQLConditionTransformer tqlConditionTransformer;

    /**
     *
     * @param tqlClasses Class holder for tql tables to use for query constraints
     * @param databaseAccessor runs the actual database query
     * @param tqlConditionTransformer transforms certain field names and values to others
     */
    public TQLQueryRunner(TQLClasses tqlClasses, TQLDatabaseAccessor databaseAccessor, TQLConditionTransformer tqlConditionTransformer) {
        // Stores the table classes in a static holder, so constructing another runner replaces
        // them for every runner in the process.
        TQLClassesFactory.setTqlClasses(tqlClasses);
        this.tqlConditionTransformer = tqlConditionTransformer;
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Starts a runner that maps rows into the given bean projection; paths stays null, so the
     * select uses the projection.
     */
    public TQLRunner select(QBean projection) {
        return new TQLRunner(databaseAccessor, projection);
    }

    /**
     * Starts a runner selecting the given expressions; projection stays null, so these paths are
     * selected instead.
     */
    public TQLRunner select(Expression ...expression) {
        return new TQLRunner(databaseAccessor, expression);
    }

    /**
     * Per-query builder. As an inner class it reads the outer transformer and calls the outer
     * constrainQuery. Its setters only store values, and nothing is built until execute or
     * executeCount.
     */
    public class TQLRunner {

        private Expression[] paths;
        private RelationalPath qType;
        private QBean projection;
        private String tql;
        /**
         * Predicates from addCondition, added as where clauses after the parsed TQL conditions.
         */
        private final List<Predicate> additionalConditions;
        private Expression[] groupBy;
        private OrderSpecifier[] orderBy;
        /**
         * Applied only when neither orderBy nor the TQL supplied any ordering.
         */
        private OrderSpecifier[] defaultOrderBy;
        private TQLJoinBuilder tqlJoinBuilder;
        private final TQLDatabaseAccessor databaseAccessor;
        private Integer offset;
        private Integer limit;
        /**
         * Starts false, and distinct() can only switch it on.
         */
        private Boolean distinct = false;
        private TQLWhereClauseFactory whereClauseFactory;

        TQLRunner(TQLDatabaseAccessor databaseAccessor, QBean projection) {
            additionalConditions = new ArrayList<>();
            this.databaseAccessor = databaseAccessor;
            this.projection = projection;
        }

        TQLRunner(TQLDatabaseAccessor databaseAccessor, Expression[] expression) {
            additionalConditions = new ArrayList<>();
            this.databaseAccessor = databaseAccessor;
            this.paths = expression;
        }

        public TQLRunner from(RelationalPath qType) {
            this.qType = qType;
            return this;
        }

        public TQLRunner join(TQLJoinBuilder tqlJoinBuilder) {
            this.tqlJoinBuilder = tqlJoinBuilder;
            return this;
        }

        public TQLRunner with(TQLWhereClauseFactory whereClauseFactory) {
            this.whereClauseFactory = whereClauseFactory;
            // The factory is given this runner's accessor, so a null factory throws
            // NullPointerException here.
            this.whereClauseFactory.setDatabaseAccessor(this.databaseAccessor);
            return this;
        }

        public TQLRunner where(String tql) {
            this.tql = tql;
            return this;
        }

        public TQLRunner groupBy(Expression ... groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public TQLRunner offset(Integer offset) {
            this.offset = offset;
            return this;
        }

        public TQLRunner limit(Integer limitTo) {
            this.limit = limitTo;
            return this;
        }

        public TQLRunner orderBy(OrderSpecifier ... orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public TQLRunner distinct() {
            this.distinct = true;
            return this;
        }

        /**
         * Returns the parsed conditions unchanged when there is no transformer. Otherwise it
         * stamps every condition with project ids resolved from jiraProjectIds or projectKeys,
         * lets the transformer rewrite the list, and passes the first resolved id to the parsed
         * ORDER BY.
         */
        private List<TQLCondition> getTqlConditions(TQLParserResult tqlParserResult) {
            List<TQLCondition> conditions = tqlParserResult.getConditions();
            //  transform project keys and jira project ids to project ids.
            List<String> projectKeys = tqlParserResult.getProjectKeys();
            List<Long> jiraProjectIds = tqlParserResult.getJiraProjectIds();
            if (tqlConditionTransformer != null) {
                List<Long> projectIds;
                // prefer transforming jira project ids
                if (!jiraProjectIds.isEmpty()) {
                    projectIds = tqlConditionTransformer.transformJiraProjectIdsInIds(jiraProjectIds);
                    // peek sets the same resolved list on each condition while the stream collects
                    // them into a new list.
                    conditions = conditions
                            .stream()
                            .peek(co -> co.setProjectIds(projectIds))
                            .collect(
                                    Collectors.toList()
                            );
                } else if (!projectKeys.isEmpty()) {
                    projectIds = tqlConditionTransformer.transformProjectKeysInIds(projectKeys);
                    conditions = conditions
                                    .stream()
                                    .peek(co -> co.setProjectIds(projectIds))
                                    .collect(
                                            Collectors.toList()
                                    );
                } else {
                    // With neither list filled, conditions keep the project ids they already had
                    // and the ORDER BY gets none.
                    projectIds = Collections.emptyList();
                }

                tqlConditionTransformer.transform(conditions);
                // Only the first id is used: if the transformer returns [7, 9], the ORDER BY is
                // told project 7.
                if (!projectIds.isEmpty() && tqlParserResult.getOrderBy() != null) {
                    tqlParserResult.getOrderBy().setProjectId(projectIds.get(0));
                }
            }

            return conditions;
        }

        /**
         * Parses the TQL before the database call, then builds the whole query and fetches rows
         * inside one accessor run. with and join must have been called first, because
         * addWhereClauses and addJoins use their values without checks.
         */
        public <T> List<T> execute() {
            try {
                final TQLParser tqlParser = new TQLParser(databaseAccessor, tqlConditionTransformer);
                final TQLParserResult tqlParserResult = tqlParser.parse(tql);
                final List<TQLCondition> conditions = getTqlConditions(tqlParserResult);


                return databaseAccessor.run(sqlQueryFactory -> {
                    SQLQuery query = createSelectStatement(sqlQueryFactory);

                    query = addJoins(query);
                    query = addWhereClauses(query, conditions);

                    // Offset and limit are applied only when set; null leaves the result
                    // unbounded.
                    if (offset != null) {
                        query = addOffset(query);
                    }

                    if (limit != null) {
                        query = addLimit(query);
                    }

                    if (groupBy != null) {
                        query = addGroupBy(query);
                    }

                    // Ordering from orderBy is added first, so it comes before the TQL ORDER BY
                    // appended below.
                    if (orderBy != null) {
                        query = addOrderBy(query);
                    }

                    if (distinct) {
                        // distinct() flags the query itself, so its return value need not be kept.
                        query.distinct();
                    }

                    query = addOrderByClauses(query, tqlParserResult);
                    // The default ordering is a fallback checked on the built query's metadata;
                    // with orderBy set or an ORDER BY in the TQL it is skipped.
                    if (noOrderBySpecified(query) && defaultOrderBy != null) {
                        query = (SQLQuery) query.orderBy(defaultOrderBy);
                    }

                    return query.fetch();
                });

            } catch (RuntimeException e) {
                // Any runtime failure, including parse errors and InvalidTqlException for
                // unmatched conditions, is wrapped with the TQL text in the message.
                throw new TQLExecutionException("Error executing TQL: " + this.tql, e);
            }
        }

        /**
         * Counts the rows the same query would match. It is built like execute but without offset,
         * limit or ordering, so the count covers every page.
         */
        public Long executeCount() {
            try {
                final TQLParser tqlParser = new TQLParser(databaseAccessor, TQLQueryRunner.this.tqlConditionTransformer);
                final TQLParserResult tqlParserResult = tqlParser.parse(tql);
                final List<TQLCondition> conditions = getTqlConditions(tqlParserResult);

                return databaseAccessor.run(sqlQueryFactory -> {
                    // Selects the projection when one was given, otherwise the paths.
                    SQLQuery query = projection != null
                            ? (SQLQuery) sqlQueryFactory.select(projection).from(qType)
                            : (SQLQuery) sqlQueryFactory.select(paths).from(qType);
                    query = TQLQueryRunner.this.constrainQuery(query, qType);

                    query = addJoins(query);
                    query = addWhereClauses(query, conditions);

                    if (groupBy != null) {
                        query = addGroupBy(query);
                    }

                    if (distinct) {
                        query.distinct();
                    }

                    // fetchCount runs a count over the built select, with grouping and distinct
                    // included.
                    return query.fetchCount();
                });

            } catch (RuntimeException e) {
                throw new TQLExecutionException("Error executing TQL: " + this.tql, e);
            }
        }

        /**
         * True when the query metadata holds no ORDER BY entries yet.
         */
        private boolean noOrderBySpecified(SQLQuery query) {
            return query.getMetadata().getOrderBy().isEmpty();
        }

        private SQLQuery addOffset(SQLQuery query) {
            query = (SQLQuery) query.offset(offset);
            return query;
        }

        private SQLQuery addGroupBy(SQLQuery query) {
            query = (SQLQuery) query.groupBy(groupBy);
            return query;
        }

        private SQLQuery addOrderBy(SQLQuery query) {
            query = (SQLQuery) query.orderBy(orderBy);
            return query;
        }

        private SQLQuery addLimit(SQLQuery query) {
            query = (SQLQuery) query.limit(limit);
            return query;
        }

        /**
         * All joins come from the builder given through join, which returns the query to continue
         * with.
         */
        private SQLQuery addJoins(SQLQuery query) {
            query = tqlJoinBuilder.build(query);
            return query;
        }

        /**
         * The factory picks a where clause for each parsed condition to turn it into SQL, and a
         * condition with no matching clause aborts the query with InvalidTqlException. The
         * predicates from addCondition follow, each added through a further where call.
         */
        private SQLQuery addWhereClauses(SQLQuery query, List<TQLCondition> conditions) {
            for (TQLCondition tqlCondition : conditions) {
                TQLWhereClause whereClause = whereClauseFactory.factory(tqlCondition);
                if (whereClause != null) {
                    query = (SQLQuery) whereClause.append(tqlCondition, query);
                } else {
                    throw new InvalidTqlException(String.format("tqlCondition not found '%s'", tqlCondition.toString()));
                }
            }

            for (Predicate predicate : additionalConditions) {
                query = (SQLQuery) query.where(predicate);
            }

            return query;
        }

        private SQLQuery addOrderByClauses(SQLQuery query, TQLParserResult tqlParserResult) {
            TQLOrderBy orderBy = tqlParserResult.getOrderBy();
            if (orderBy != null) {
                query = orderBy.addOrderByClause(query);
            }
            return query;
        }

        /**
         * Used by execute, so every fetched select passes through constrainQuery before joins or
         * conditions are added.
         */
        private SQLQuery createSelectStatement(SQLQueryFactory sqlQueryFactory) {
            SQLQuery query = projection != null
                    ? (SQLQuery) sqlQueryFactory.select(projection).from(qType)
                    : (SQLQuery) sqlQueryFactory.select(paths).from(qType);
            return TQLQueryRunner.this.constrainQuery(query, qType);
        }

        /**
         * Predicates accumulate, so each call adds one more condition and keeps the earlier ones.
         */
        public TQLRunner addCondition(Predicate condition) {
            this.additionalConditions.add(condition);
            return this;
        }

        public TQLRunner defaultOrderBy(OrderSpecifier... defaultOrderBy) {
            this.defaultOrderBy = defaultOrderBy;
            return this;
        }
    }

    /**
     * Apply further constraints to the query when it is built. This can be used to implement certain security measures.
     * For example if you want to constrain the results to only the non-archived entities
     * return query.where(qType.archived.eq(0));
     */
    protected SQLQuery constrainQuery(SQLQuery query, RelationalPath qType) {
        // The default adds no constraint. Subclasses override it to add predicates to every query,
        // counts included.
        return query;
    }
}
