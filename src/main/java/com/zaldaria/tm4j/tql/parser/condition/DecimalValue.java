/*
 * Holds BigDecimal values; the string constructor keeps the written scale, so "1.50" stays 1.50.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.math.BigDecimal;
import java.util.List;

public class DecimalValue extends ValueBase<BigDecimal> {
    public DecimalValue(String decimal) {
        super(new BigDecimal(decimal));
    }

    public DecimalValue(List<BigDecimal> values){
        super(values);
    }
}
