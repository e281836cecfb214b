/*
 * Maps each tester report option to the TEST_RESULT string column to group by: user key, user aid
 * or assigned-to.
 */
package com.zaldaria.tm4j.reports.utils;

import com.querydsl.core.types.dsl.StringPath;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public enum TesterReportParam {
    EXECUTED_BY,
    EXECUTED_BY_AID,
    ASSIGNED_TO;

    public StringPath getGroupByColumn() {
        if (EXECUTED_BY.equals(this)) {
            return TEST_RESULT.userKey();
        } else if (EXECUTED_BY_AID.equals(this)) {
            return TEST_RESULT.userAid();
        } else if (ASSIGNED_TO.equals(this)) {
            return TEST_RESULT.assignedTo();
        } else {
            // None of the three constants reaches this line; it fails at once if a constant is
            // added without a column.
            throw new RuntimeException("Invalid TesterReportParam: " + this);
        }
    }
}
