/*
 * Declares the column paths of a test-data table: a numeric id, and a test-case id with its
 * ForeignKey for joins.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLTestData<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    NumberPath<? extends Number> testCaseId();

    ForeignKey testCase();
}
