/*
 * Holds values of any element type T, with no parsing or conversion.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.List;

public class IntervalValue<T> extends ValueBase<T> {
    public IntervalValue(T interval) {
        super(interval);
    }

    public IntervalValue(List<T> intervals){
        super(intervals);
    }
}
