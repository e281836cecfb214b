/*
 * Declares the columns of a test-run table for TQL queries: naming, ownership, planning dates,
 * time estimates, counters and project, plus three links, to folder, status and iteration, each
 * pairing a numeric id column with a ForeignKey for joins.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public interface TQLTestRun<T> extends RelationalPath<T> {

    /** Every column of the table, as QueryDSL\'s RelationalPathBase gives them. */
    Path<?>[] all();

    StringPath createdBy();

    /**
     * Date types differ by column: createdOn is LocalDateTime, updatedOn is LocalDate and both
     * planned dates are Date, so a value compared against one of them must match that column's own
     * type.
     */
    DatePath<LocalDateTime> createdOn();

    StringPath description();

    DatePath<Date> plannedEndDate();

    /**
     * environmentIds, testResultStatusIds and userKeys are StringPath columns with no key, so
     * filters on them are string operations, not numeric ones or joins.
     */
    StringPath environmentIds();

    NumberPath<? extends Number> estimatedTime();

    NumberPath<? extends Number> executionTime();

    NumberPath<? extends Number> id();

    NumberPath<? extends Number> issueCount();

    StringPath issueId();

    StringPath name();

    NumberPath<? extends Number> projectId();

    StringPath versionId();

    DatePath<Date> plannedStartDate();

    StringPath testResultStatusIds();

    NumberPath<? extends Number> testCaseCount();

    StringPath updatedBy();

    DatePath<LocalDate> updatedOn();

    StringPath userKeys();

    StringPath key();

    StringPath owner();

    StringPath ownerAid();

    NumberPath<? extends Number> folderId();

    ForeignKey folder();

    NumberPath<? extends Number> statusId();

    ForeignKey status();

    NumberPath<? extends Number> iterationId();

    ForeignKey iteration();
}
