/*
 * Supplies the QueryDSL predicate that keeps only test case rows whose latestVersion flag is true.
 */
package com.zaldaria.tm4j.domain.testcase.repository.shared;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.dsl.BooleanExpression;

public class GetLatestVersionCondition {

    public static BooleanExpression get() {
        return TQLTables.TEST_CASE.latestVersion().isTrue();

    }

}
