/*
 * Holds Long values parsed from signed decimal text, or taken from a list.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.List;

public class LongValue extends ValueBase<Long> {
    public LongValue(String value) {
        super(Long.valueOf(value));
    }

    public LongValue(List<Long> values){
        super(values);
    }
}
