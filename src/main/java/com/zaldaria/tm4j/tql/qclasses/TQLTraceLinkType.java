/*
 * Declares the column paths of a trace-link type table: a numeric id and string name and systemKey
 * columns.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLTraceLinkType <T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    StringPath name();

    StringPath systemKey();
}
