/*
 * Holds Integer values; text outside the int range, such as "3000000000", throws
 * NumberFormatException.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.List;

@Deprecated
public class IntegerValue extends ValueBase<Integer> {

    public IntegerValue(String value) {
        super(Integer.valueOf(value));
    }

    public IntegerValue(List<Integer> values){
        super(values);
    }
}
