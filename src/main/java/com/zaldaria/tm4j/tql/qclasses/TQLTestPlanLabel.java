/*
 * Declares the column paths of a link table between test plans and labels: each side has a numeric
 * id column paired with a ForeignKey for joins.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLTestPlanLabel<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    NumberPath<? extends Number> testPlanId();

    ForeignKey testPlan();

    NumberPath<? extends Number> labelId();

    ForeignKey label();
}
