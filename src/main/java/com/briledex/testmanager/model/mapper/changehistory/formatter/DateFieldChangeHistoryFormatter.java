/*
 * Gives the text form of one value by its runtime type; a new SimpleDateFormat is built on each
 * call, so no formatter instance is shared between callers.
 */
package com.briledex.testmanager.model.mapper.changehistory.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts a date to the text the API uses for dates.
 *
 */
public class DateFieldChangeHistoryFormatter implements ChangeHistoryFormatter {

    @Override
    public String format(Object input) {

        if (input == null) {

            // A null value stays null rather than becoming text.
            return null;

        } else if (!(input instanceof Date)) {

            // Any other value is shown as its toString().
            return input.toString();
        }

        // Same pattern as the one date setters parse in PrimitiveFieldMapper.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format((Date) input);
    }
}
