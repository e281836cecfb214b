/*
 * Declares the columns of a test-plan table for TQL queries: naming, objective, ownership,
 * archiving, audit fields and a project id. Two links, to folder and to status, each pair a
 * numeric id column with a ForeignKey for joins.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.time.LocalDateTime;

public interface TQLTestPlan<T> extends RelationalPath<T> {
    BooleanPath archived();

    StringPath createdBy();

    /**
     * createdOn and updatedOn are DatePath<LocalDateTime>, whereas TQLTestCase types them as Date,
     * so values compared against them here must be LocalDateTime.
     */
    DatePath<LocalDateTime> createdOn();

    NumberPath<? extends Number> id();

    StringPath name();

    StringPath objective();

    NumberPath<? extends Number> projectId();

    StringPath key();

    StringPath owner();

    StringPath ownerAid();

    StringPath updatedBy();

    DatePath<LocalDateTime> updatedOn();

    NumberPath<? extends Number> folderId();


    ForeignKey folder();

    NumberPath<? extends Number> statusId();

    ForeignKey status();


}
