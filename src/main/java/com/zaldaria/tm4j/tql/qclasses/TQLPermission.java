/*
 * Declares the QueryDSL column paths of a permission table: numeric id and project id columns, and
 * string key, parameter and type columns.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLPermission<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();
    NumberPath<? extends Number> projectId();
    StringPath key();
    StringPath parameter();
    StringPath type();
}
