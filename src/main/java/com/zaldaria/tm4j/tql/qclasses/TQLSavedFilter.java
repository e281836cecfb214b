/*
 * Declares the QueryDSL column paths of a saved-filter table, limited to a numeric id, a numeric
 * project id and a string owner.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPath;

public interface TQLSavedFilter<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();
    NumberPath<? extends Number> projectId();
    StringPath owner();

}
