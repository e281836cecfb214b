/*
 * Holds strings exactly as given; DateValue builds on it.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.List;

public class StringValue extends ValueBase<String> {
    public StringValue(String string) {
        super(string);
    }

    public StringValue(List<String> strings){
        super(strings);
    }
}
