/*
 * Declares the QueryDSL column paths of a label table: a numeric id, a string name and a numeric
 * project id.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLLabel<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    StringPath name();

    NumberPath<? extends Number> projectId();
}
