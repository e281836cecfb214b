/*
 * Reads the joins already registered in a query's metadata to tell whether TEST_PLAN or TEST_RUN
 * has been joined. The query must be an SQLQuery, since any other QueryBase fails the cast with a
 * ClassCastException.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.core.JoinExpression;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.Optional;

public class TQLJoinUtils {

    /**
     * Matches by equality with the TEST_PLAN path, so the same table joined under another alias is
     * not found. QueryDSL also stores the FROM source among these joins, so a query selecting from
     * TEST_PLAN counts as well.
     */
    public static boolean testPlanIsPresentOnJoinStatement(QueryBase query) {
        Optional<JoinExpression> testPlanJoinStatement = ((SQLQuery) query)
            .getMetadata()
            .getJoins()
            .stream()
            .filter(join -> join.getTarget().equals(TEST_PLAN))
            .findFirst();

        return testPlanJoinStatement.isPresent();
    }

    /**
     * Makes the same check for TEST_RUN. findFirst stops at the first match, so a table joined
     * twice still gives true.
     */
    public static boolean isTestRunPresentOnJoinStatement(QueryBase query) {
        Optional<JoinExpression> testRunJoinStatement = ((SQLQuery) query)
            .getMetadata()
            .getJoins()
            .stream()
            .filter(join -> join.getTarget().equals(TEST_RUN))
            .findFirst();

        return testRunJoinStatement.isPresent();
    }
}
