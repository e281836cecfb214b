/*
 * When the condition asks for it, keeps only the row with the highest test result id per test case
 * key by joining the query to a grouped copy of itself.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

/**
 * Test case last test result field
 */
public class WhereTestCaseLastTestResult implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue<Boolean> value = condition.getValue();

        // Applies for IS true or IS NOT false; the other two combinations leave the query
        // unchanged.
        if ((operator.isIs() && value.getOne()) || (operator.isIsNot() && !value.getOne())) {
            // Join a copy of the query, grouped by test case, so that only the latest result of each test case is kept
            SQLQuery subQueryInJoin = (SQLQuery) new CloneableSQLQuery((SQLQuery) query).clone();

            // select and groupBy modify the query they run on, which is why a copy is taken. The
            // copy carries the filters added so far, so conditions appended after this one don't
            // reach it.
            subQueryInJoin.select( //
                    TQLTables.TEST_CASE.key(), //
                    TQLTables.TEST_RESULT.id().max().as(TQLTables.TEST_RESULT.id())) //
                    .groupBy(TQLTables.TEST_CASE.key());

            ((SQLQuery) query).innerJoin(subQueryInJoin, TQLTables.TEST_RESULT_SUB_QUERY) //
                    .on(TQLTables.TEST_RESULT_SUB_QUERY.id().eq(TQLTables.TEST_RESULT.id()));

        }

        // The join was applied in place, so the returned query carries it. For key K with result
        // ids 5 and 9, the copy yields (K, 9) and only the row with result 9 survives.
        return query;

    }

    class CloneableSQLQuery {

        private SQLQuery query;

        public CloneableSQLQuery(SQLQuery query) {
            this.query = query;
        }

        @Override
        protected Object clone() {
            return query.clone();
        }

    }
}
