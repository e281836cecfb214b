/*
 * Binds the planned-date filter to the test run's planned end date column, with all comparison
 * logic coming from the base class.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.dsl.DatePath;

import java.util.Date;

public class WhereTestRunPlannedEndDate extends WhereTestRunPlannedDate{

    @Override
    protected DatePath<Date> getPlannedDateField() {
        return TQLTables.TEST_RUN.plannedEndDate();
    }
}
