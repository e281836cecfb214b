/*
 * Holds Boolean values; any string other than "true", ignoring case, parses to false.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.List;

/**
 * Create a boolean value
 */
public class BoolValue extends ValueBase<Boolean> {
    public BoolValue(String value) {
        super(Boolean.valueOf(value));
    }

    public BoolValue(List<Boolean> bools){
        super(bools);
    }
}
