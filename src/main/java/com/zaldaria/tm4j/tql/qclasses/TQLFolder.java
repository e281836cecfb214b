/*
 * Declares the QueryDSL columns of a folder table for typed SQL queries, including an index column
 * and a parent reached through parentId and the parent foreign key.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLFolder<T> extends RelationalPath<T> {

    /** Every column of the table, as QueryDSL\'s RelationalPathBase gives them. */
    Path<?>[] all();
  NumberPath<? extends Number> id();
  NumberPath<? extends Number> projectId();
  StringPath name();
  NumberPath<? extends Number> index();
  StringPath type();
  StringPath createdBy();
  DatePath<Date> createdOn();
  StringPath updatedBy();
  DatePath<Date> updatedOn();
  NumberPath<? extends Number> parentId();
  ForeignKey parent();
}
