/*
 * Adds table joins to a QueryDSL SQL query and returns the query.
 */
package com.zaldaria.tm4j.tql.join;

import com.querydsl.sql.SQLQuery;

public interface TQLJoinBuilder {
    SQLQuery build(SQLQuery query);
}
