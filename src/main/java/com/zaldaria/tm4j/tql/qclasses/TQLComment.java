/*
 * Declares the QueryDSL id and audit columns of a comment table, with users held as string keys
 * and times as Date paths.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLComment<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath createdBy();
  DatePath<Date> createdOn();
  StringPath updatedBy();
  DatePath<Date> updatedOn();
}
