/*
 * Maps a group-by keyword to the expression that test runs are grouped by and to the order of the
 * groups. Each instance wraps one raw keyword and builds its own mapping. getTestRunGroupingInfo
 * looks the keyword up, and the returned info turns a result tuple into a string group key.
 */
package com.briledex.testmanager.service.utils;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;

import java.util.HashMap;
import java.util.Map;

public class TestRunGroupByQueryParam {
    private String groupBy;
    private Map<String, TestRunGroupingInfo> mapping = new HashMap<String, TestRunGroupingInfo>() {{
        // Versions sort by ID cast to a number, highest first. Missing values go last in every
        // entry.
        put("version", new TestRunGroupingInfo(TQLTables.TEST_RUN.versionId(), TQLTables.TEST_RUN.versionId().castToNum(Long.class).desc().nullsLast()));
        put("iteration", new TestRunGroupingInfo(TQLTables.ITERATION.id(), TQLTables.ITERATION.index().asc().nullsLast()));
        put("status", new TestRunGroupingInfo(TQLTables.TEST_RUN_STATUS.id(), TQLTables.TEST_RUN_STATUS.index().asc().nullsLast()));
        // Runs whose test plan is archived get no group key.
        put("testplan", new TestRunGroupingInfo(TQLTables.TRACE_LINK.testPlanId(), TQLTables.TEST_PLAN.archived(), TQLTables.TRACE_LINK.testPlanId().desc().nullsLast()));
        put("month", new TestRunGroupingInfo(TQLTables.TEST_RUN.plannedStartDate().yearMonth(), TQLTables.TEST_RUN.plannedStartDate().yearMonth().desc().nullsLast()));
    }};

    public TestRunGroupByQueryParam(String groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Only wraps the string without checking it. An unknown or differently cased keyword shows up
     * later as null from getTestRunGroupingInfo.
     */
    public static TestRunGroupByQueryParam valueOf(String groupBy) throws NumberFormatException {
        return new TestRunGroupByQueryParam(groupBy);
    }

    public TestRunGroupByQueryParam.TestRunGroupingInfo getTestRunGroupingInfo() {
        return mapping.get(groupBy);
    }

    /**
     * This is an inner class, so each info needs an enclosing TestRunGroupByQueryParam instance.
     */
    public class TestRunGroupingInfo {
        public Expression groupBy;
        public OrderSpecifier orderBy;
        public Expression<Boolean> ignoreGroupingIf;

        public TestRunGroupingInfo(Expression groupBy, OrderSpecifier orderBy) {
            this.groupBy = groupBy;
            this.orderBy = orderBy;
        }

        public TestRunGroupingInfo(Expression groupBy, Expression<Boolean> ignoreGroupingIf, OrderSpecifier orderBy) {
            this.groupBy = groupBy;
            this.ignoreGroupingIf = ignoreGroupingIf;
            this.orderBy = orderBy;
        }

        /**
         * Returns null when the run stays ungrouped, either because the ignore condition is true
         * or because the grouping value is null. Expects the tuple to hold the expressions it
         * reads.
         */
        public String getGroupKey(Tuple tuple) {
            if (ignoreGroupingIf != null) {
                Boolean value = tuple.get(ignoreGroupingIf);
                if (value != null && value) {
                    return null;
                }
            }

            Object groupKey = tuple.get(groupBy);
            return groupKey == null ? null : groupKey.toString();
        }
    }
}
