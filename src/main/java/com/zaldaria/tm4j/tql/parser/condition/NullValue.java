/*
 * Holds a single null, so size is 1 but getList is empty.
 */
package com.zaldaria.tm4j.tql.parser.condition;

public class NullValue extends ValueBase<Object> {
    public NullValue() {
        add(null);
    }
}
