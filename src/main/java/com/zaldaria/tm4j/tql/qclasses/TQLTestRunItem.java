/*
 * Declares the column paths of a test-run item table: numeric id, index and issue count, and a
 * test-run id with its ForeignKey for joins.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLTestRunItem<T> extends RelationalPath<T> {

    NumberPath<? extends Number> id();

    NumberPath<? extends Number> index();

    NumberPath<? extends Number> issueCount();

    NumberPath<? extends Number> testRunId();

    ForeignKey testRun();
}
