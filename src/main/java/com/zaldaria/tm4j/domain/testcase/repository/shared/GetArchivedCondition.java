/*
 * Builds the QueryDSL filter on the test case archived flag: true matches only archived rows, and
 * false also treats a null flag as not archived.
 */
package com.zaldaria.tm4j.domain.testcase.repository.shared;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.dsl.BooleanExpression;

public class GetArchivedCondition {

    public static BooleanExpression get(Boolean archived) {
        if (archived) {return TQLTables.TEST_CASE.archived().isTrue();}
        return TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull());
    }

}
