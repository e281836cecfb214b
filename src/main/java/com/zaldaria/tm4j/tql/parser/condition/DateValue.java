/*
 * Keeps the raw text as a string value and also parses it once into a Date with the yyyy-MM-dd
 * pattern.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Create a date value
 */
public class DateValue extends StringValue {
    private final Date date;

    public DateValue(String dateStr) {
        super(dateStr);
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            date = df.parse(dateStr);
        }
        catch (ParseException e) {
            // Text that cannot be parsed as a date makes construction fail with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date getDate() {
        return date;
    }
}
