/*
 * Declares the QueryDSL column paths of a saved-report table: numeric id and project id, plus who
 * created and last updated a row and when, with both dates typed as java.util.Date.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLSavedReport<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();
    NumberPath<? extends Number> projectId();
    StringPath createdBy();
    DatePath<Date> createdOn();
    StringPath updatedBy();
    DatePath<Date> updatedOn();
}
