/*
 * Declares the QueryDSL columns of a change history table for typed SQL queries;
 * TQLChangeHistoryItem rows refer to it through their changeHistoryId column.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLChangeHistory<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath userKey();
  StringPath source();
  NumberPath<? extends Number> sourceId();
  StringPath type();
  DatePath<Date> historyDate();
}
