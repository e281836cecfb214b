/*
 * Declares every column a test-case table exposes to TQL queries, from identity and ownership
 * through versioning, archiving and script fields. Numeric columns are NumberPath<? extends
 * Number>, so an implementation may back them with any Number subtype. Four id columns are paired
 * with a ForeignKey (status, lastTestResultStatus, priority, folder) that query code can join
 * through, and testScript() is a fifth key declared last.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLTestCase<T> extends RelationalPath<T> {

    /** Every column of the table, as QueryDSL\'s RelationalPathBase gives them. */
    Path<?>[] all();

    NumberPath<? extends Number> id();

    NumberPath<? extends Number> projectId();

    StringPath key();

    StringPath name();

    StringPath owner();

    StringPath ownerAid();

    StringPath componentId();

    NumberPath<? extends Number> estimated();

    NumberPath<? extends Number> average();

    StringPath createdBy();

    StringPath createdByAid();

    DatePath<Date> createdOn();

    StringPath updatedBy();

    DatePath<Date> updatedOn();

    BooleanPath latestVersion();

    BooleanPath archived();

    NumberPath<? extends Number> majorVersion();

    StringPath objective();

    StringPath precondition();

    StringPath paramType();

    NumberPath<? extends Number> testScriptId();

    StringPath testScriptType();

    NumberPath<? extends Number> statusId();

    /**
     * status() is the key declared beside statusId; QueryDSL SQL queries accept a ForeignKey in
     * joins such as innerJoin(key, target), linking rows through it instead of writing the
     * condition by hand.
     */
    ForeignKey status();

    NumberPath<? extends Number> lastTestResultStatusId();

    ForeignKey lastTestResultStatus();

    NumberPath<? extends Number> priorityId();

    ForeignKey priority();

    NumberPath<? extends Number> folderId();

    ForeignKey folder();

    ForeignKey testScript();
}
