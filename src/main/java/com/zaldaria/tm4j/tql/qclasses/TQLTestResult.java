/*
 * Declares the columns of a test-result table for TQL queries: who ran or was assigned a result,
 * when, how long it took or was estimated to take, and which test case, test run, run item,
 * environment and iteration it belongs to. Each of those five links, plus status, pairs a numeric
 * id column with a ForeignKey for joins; jiraVersionId has no key.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.time.LocalDateTime;
import java.util.Date;

public interface TQLTestResult<T> extends RelationalPath<T> {

    /** Every column of the table, as QueryDSL\'s RelationalPathBase gives them. */
    Path<?>[] all();
    NumberPath<? extends Number> id();

    StringPath key();

    BooleanPath lastTestResult();

    BooleanPath automated();

    StringPath userKey();

    StringPath userAid();

    /**
     * Execution, planned and actual dates are DatePath<Date>, while createdOn and updatedOn are
     * LocalDateTime, so each comparison must use the type its own column declares.
     */
    DatePath<Date> executionDate();

    NumberPath<? extends Number> executionTime();

    NumberPath<? extends Number> estimatedTime();

    NumberPath<? extends Number> statusId();

    StringPath createdBy();

    DatePath<LocalDateTime> createdOn();

    StringPath updatedBy();

    DatePath<LocalDateTime> updatedOn();

    NumberPath<? extends Number> testRunItemId();

    /**
     * testRunItem() is the key declared beside testRunItemId; status() below stands apart from
     * statusId but is its counterpart by name.
     */
    ForeignKey testRunItem();

    ForeignKey status();

    NumberPath<? extends Number> testCaseId();

    ForeignKey testCase();

    NumberPath<? extends Number> testRunId();

    ForeignKey testRun();

    NumberPath<? extends Number> environmentId();

    ForeignKey environment();

    StringPath assignedTo();

    StringPath assignedToAid();

    NumberPath<? extends Number> jiraVersionId();

    NumberPath<? extends Number> iterationId();

    ForeignKey iteration();

    DatePath<Date> plannedStartDate();

    DatePath<Date> plannedEndDate();

    DatePath<Date> actualStartDate();

}
