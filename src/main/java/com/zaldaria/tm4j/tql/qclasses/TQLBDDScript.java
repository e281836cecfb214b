/*
 * Declares the QueryDSL id and text columns of a BDD script table for typed SQL queries.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLBDDScript<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath text();
}
