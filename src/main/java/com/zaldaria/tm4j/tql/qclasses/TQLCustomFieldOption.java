/*
 * Declares the QueryDSL columns of a select list option, tied to its custom field by
 * customFieldId; TQLOrderBy joins it on id to sort single choice values by name.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLCustomFieldOption<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath name();
  BooleanPath archived();
  NumberPath<? extends Number> customFieldId();
  ForeignKey customField();
}
