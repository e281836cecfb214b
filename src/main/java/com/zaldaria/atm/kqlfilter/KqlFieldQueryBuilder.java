/*
 * Pairs a name with a function that adds one statement's condition to a query object of type T.
 * KqlQuery registers these under their names.
 */
package com.zaldaria.atm.kqlfilter;

import java.util.function.BiFunction;

/**
 * Adds the condition of one (transformed) statement to a query. The name is matched like a
 * transformer's: the statement's field in upper underscore form ("statusId" is STATUS_ID), or
 * CUSTOM_FIELD.
 */
public class KqlFieldQueryBuilder<T> {

    private final String name;
    private final BiFunction<T, KqlStatement, T> builder;

    public KqlFieldQueryBuilder(String name, BiFunction<T, KqlStatement, T> builder) {
        this.name = name;
        this.builder = builder;
    }

    public String getName() {
        return name;
    }

    /**
     * The result is the query handed to the builder of the next statement, so it must not be null.
     */
    public T build(T query, KqlStatement statement) {
        return builder.apply(query, statement);
    }
}
