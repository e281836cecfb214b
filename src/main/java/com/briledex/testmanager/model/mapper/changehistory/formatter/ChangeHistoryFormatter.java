package com.briledex.testmanager.model.mapper.changehistory.formatter;

/**
 * Defines a formatter to format the value of the field to be updated.
 *
 */
public interface ChangeHistoryFormatter {

    /**
     * Returns the display text for a changed field value; implementations in this package may
     * return null.
     */
    String format(Object input);
}
