/*
 * Declares the QueryDSL columns of one change history item. It is tied to its TQLChangeHistory row
 * through changeHistoryId and the changeHistory foreign key, and it holds a field's original and
 * new values as strings.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLChangeHistoryItem<T> extends RelationalPath<T> {

  NumberPath<? extends Number> id();
  NumberPath<? extends Number> changeHistoryId();
  ForeignKey changeHistory();
  StringPath customFieldType();
  StringPath fieldName();
  StringPath newValue();
  StringPath originalValue();
}
