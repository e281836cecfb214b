/*
 * Declares the QueryDSL columns of a custom field definition; TQLOrderBy reads the id and type
 * columns from the rows that loadCustomFields returns.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLCustomField<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath category();
  StringPath name();
  StringPath type();
  BooleanPath archived();
  NumberPath<? extends Number> projectId();
  NumberPath<? extends Number> index();
}
