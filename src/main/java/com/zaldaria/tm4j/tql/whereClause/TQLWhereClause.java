/*
 * Contract for appending one condition's filter to a query and returning the resulting query.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.querydsl.core.support.QueryBase;

public interface TQLWhereClause {
    QueryBase<?> append(TQLCondition condition, QueryBase<?> queryBase);
}
