package com.zaldaria.tm4j.tql;

import com.querydsl.sql.SQLQueryFactory;

import java.util.function.Function;

/**
 * Operation(s) on a database
 */
@FunctionalInterface
public interface TQLDatabaseAccessor {
    /**
     * Execute query on a database
     * @param sqlQueryFunction a query from the {@link SQLQueryFactory}
     * @param <T> expected result type of the operation
     * @return expected result type
     */
    <T> T run(Function<SQLQueryFactory, T> sqlQueryFunction);
}
