/*
 * Runs TQL text searches over test runs and test plans through TQLQueryRunner and returns matching
 * ids or grouped rows, together with a total count. Each search issues the same filter twice: once
 * as a count with no paging, then once with offset and limit to fetch one page. The count
 * therefore covers all matches while the list holds only that page. A join builder and a
 * where-clause factory for each entity translate the TQL; test plan searches also drop archived
 * plans. The grouped test-run search selects the group column as well and buckets the page rows by
 * group key.
 */
package com.briledex.testmanager.service.publicservice;

import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilder;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestRun;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestPlan;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestRun;
import com.atlassian.extras.common.log.Logger;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.utils.TestRunGroupByQueryParam;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.LogUtils;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TQLSearchService {

    private static final Logger.Log log = LogUtils.getLog(TQLSearchService.class);
    /**
     * The bucket key for rows whose group key is null. It is public so callers can recognise that
     * bucket.
     */
    public static final String NO_GROUP = "NO_GROUP";

    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TQLSearchService(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * A null startAt becomes offset 0. maxResults is passed to limit exactly as received.
     */
    public ServiceResult<List<Integer>> searchForTestRuns(String tql, Integer startAt, Integer maxResults) {
        log.debug("Search for test runs:\n" +
                "TQL [" + tql + "]");
        // The same factory instance serves the count and the page query, so both translate the TQL
        // the same way.
        TQLWhereClauseFactory tqlWhereClauseFactoryForTestRun = new TQLWhereClauseFactoryForTestRun();
        Long count = tqlQueryRunner
                .select(TQLTables.TEST_RUN.id().count())
                .from(TQLTables.TEST_RUN)
                .join(new TQLJoinBuilderForTestRun())
                .with(tqlWhereClauseFactoryForTestRun)
                .where(tql)
                .executeCount();

        // Ordering by ascending id by default gives successive pages of the same query a
        // consistent order.
        List<Tuple> ids = tqlQueryRunner
                .select(TQLTables.TEST_RUN.id())
                .from(TQLTables.TEST_RUN)
                .join(new TQLJoinBuilderForTestRun())
                .with(tqlWhereClauseFactoryForTestRun)
                .where(tql)
                .offset((startAt == null) ? 0 : startAt)
                .limit(maxResults)
                .defaultOrderBy(TQLTables.TEST_RUN.id().asc())
                .execute();

        log.debug("Found total of " + count + " test runs");
        // Each id goes through toString, so it converts to Integer whatever numeric type the row
        // returns.
        List<Integer> testRunIds = ids.stream()
                .map(i -> Integer.valueOf(i.get(TQLTables.TEST_RUN.id()).toString()))
                .collect(Collectors.toList());
        // count is the total number of matches, not the page size. For example, 350 matches with
        // startAt 200 and maxResults 100 give 100 ids and a count of 350.
        return new ServiceResult<>(new ValidationResult(), testRunIds, count);
    }

    public ServiceResult<Map<String, List<Tuple>>> searchForGroupedTestRuns(String tql, Integer startAt, Integer maxResults, TestRunGroupByQueryParam.TestRunGroupingInfo testRunGroupingInfo) {
        TQLWhereClauseFactory tqlWhereClauseFactoryForTestRun = new TQLWhereClauseFactoryForTestRun();
        // A single builder instance feeds both the count and the page query, so they share the
        // same joins. It adds the trace-link and test-plan joins only when grouping by the trace
        // link's test plan id.
        TQLJoinBuilder joinBuilder = query -> {
            TQLJoinBuilderForTestRun tqlJoinBuilderForTestRun = new TQLJoinBuilderForTestRun();
            SQLQuery queryWithJoin = tqlJoinBuilderForTestRun.build(query);
            if (testRunGroupingInfo.groupBy.equals(TQLTables.TRACE_LINK.testPlanId())) {
                // The left joins keep runs that have no linked plan; their plan columns come back
                // null, so those rows land in NO_GROUP. Only trace links that carry a plan id take
                // part in the join, and a run linked to two plans yields one row per plan.
                return (SQLQuery) queryWithJoin.leftJoin(TQLTables.TRACE_LINK)
                        .on(
                            TQLTables.TRACE_LINK.testPlanId().isNotNull()
                                .and(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                        )
                        .leftJoin(TQLTables.TEST_PLAN)
                        .on(TQLTables.TRACE_LINK.testPlanId().eq(TQLTables.TEST_PLAN.id()));
            }
            return queryWithJoin;
        };

        Long count = tqlQueryRunner
                .select(TQLTables.TEST_RUN.id().count())
                .from(TQLTables.TEST_RUN)
                .join(joinBuilder)
                .with(tqlWhereClauseFactoryForTestRun)
                .where(tql)
                .executeCount();

        // The page is taken after ordering by the grouping's own orderBy rather than by id. Page
        // boundaries therefore follow that order.
        List<Tuple> testRuns = getSelectBasedOnGrouping(testRunGroupingInfo)
            .from(TQLTables.TEST_RUN)
            .join(joinBuilder)
            .with(tqlWhereClauseFactoryForTestRun)
            .where(tql)
            .orderBy(testRunGroupingInfo.orderBy)
            .offset((startAt == null) ? 0 : startAt)
            .limit(maxResults)
            .execute();

        return new ServiceResult<>(
            new ValidationResult(),
            groupTestRuns(testRunGroupingInfo, testRuns),
            count
        );
    }

    /**
     * Works in two passes over the page. The first creates an empty list for each distinct key, in
     * the order the keys are first seen, which the LinkedHashMap keeps. The second appends each
     * row to its key's list. For example, rows keyed A, null, A, B give {A:[r1,r3], NO_GROUP:[r2],
     * B:[r4]}.
     */
    private Map<String, List<Tuple>> groupTestRuns(TestRunGroupByQueryParam.TestRunGroupingInfo testRunGroupingInfo, List<Tuple> testRuns) {
        // Both passes use this one function, so every lookup in the second pass finds a list made
        // in the first.
        Function<Tuple, String> groupKeyFn = tuple -> {
            String groupBy = testRunGroupingInfo.getGroupKey(tuple);
            return groupBy == null ? NO_GROUP : groupBy;
        };

        Map<String, List<Tuple>> groupedTestRuns = new LinkedHashMap<String, List<Tuple>>() {{
            testRuns.forEach(tuple -> {
                String groupKey = groupKeyFn.apply(tuple);
                if (!containsKey(groupKey)) {
                    put(groupKey, new ArrayList<>());
                }
            });
        }};

        testRuns.forEach(tuple -> {
            List<Tuple> tuples = groupedTestRuns
                    .get(groupKeyFn.apply(tuple));
            tuples.add(tuple);
        });

        return groupedTestRuns;
    }

    public ServiceResult<List<Integer>> searchForTestPlans(String tql, Integer startAt, Integer maxResults) {
        log.debug("Search for test plans:\n" +
                "TQL [" + tql + "]");
        TQLWhereClauseFactory tqlWhereClauseFactoryForTestPlan = new TQLWhereClauseFactoryForTestPlan();
        Long count = tqlQueryRunner
            .select(TQLTables.TEST_PLAN.id())
            .from(TQLTables.TEST_PLAN)
            .join(query ->
                (SQLQuery) query.innerJoin(TQLTables.TEST_PLAN.status(), TQLTables.TEST_PLAN_STATUS))
            .with(tqlWhereClauseFactoryForTestPlan)
            .addCondition(
                TQLTables.TEST_PLAN.archived().isFalse()
                    .or(TQLTables.TEST_PLAN.archived().isNull())
            )
            .where(tql)
            .executeCount();

        List<Tuple> ids = tqlQueryRunner
            .select(TQLTables.TEST_PLAN.id())
            .from(TQLTables.TEST_PLAN)
            .join(query ->
                (SQLQuery) query.innerJoin(TQLTables.TEST_PLAN.status(), TQLTables.TEST_PLAN_STATUS))
            .with(tqlWhereClauseFactoryForTestPlan)
            .addCondition(
                TQLTables.TEST_PLAN.archived().isFalse()
                    .or(TQLTables.TEST_PLAN.archived().isNull())
            )
            .where(tql)
            .offset((startAt == null) ? 0 : startAt)
            .limit(maxResults)
            .defaultOrderBy(TQLTables.TEST_PLAN.id().asc())
            .execute();

        log.debug("Found total of " + count + " test plans");
        List<Integer> testPlanIds = ids.stream()
            .map(i -> Integer.valueOf(i.get(TQLTables.TEST_PLAN.id()).toString()))
            .collect(Collectors.toList());
        return new ServiceResult<>(new ValidationResult(), testPlanIds, count);
    }

    /**
     * Selects the run id and the group column. When ignoreGroupingIf is set, that expression is
     * added as a third column of each row.
     */
    private TQLQueryRunner.TQLRunner getSelectBasedOnGrouping(TestRunGroupByQueryParam.TestRunGroupingInfo testRunGroupingInfo) {
        if (testRunGroupingInfo.ignoreGroupingIf != null)
            return tqlQueryRunner.select(TQLTables.TEST_RUN.id(), testRunGroupingInfo.groupBy, testRunGroupingInfo.ignoreGroupingIf);
        return tqlQueryRunner.select(TQLTables.TEST_RUN.id(), testRunGroupingInfo.groupBy);
    }
}
