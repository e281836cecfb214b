/*
 * Binds the subquery planned-date filter to the test run's planned end date column; the EXISTS and
 * whole-day logic live in the base class.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.dsl.DatePath;

import java.util.Date;

public class WhereTestRunPlannedEndDateInSubQuery extends WhereTestRunPlannedDateInSubQuery {

    @Override
    protected DatePath<Date> getPlannedDateField() {
        return TQLTables.TEST_RUN.plannedEndDate();
    }

}
