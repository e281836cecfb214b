package com.briledex.testmanager.model.mapper.changehistory.formatter;

/**
 * Formats estimated time values by delegating to the file importer utility.
 *
 */
public class EstimatedTimeHistoryFormatter implements ChangeHistoryFormatter {

    @Override
    public String format(Object input) {

        // All formatting is done by the file importer utility, which has the same simple name, so
        // the call must be fully qualified.
        return com.zaldaria.atm.fileimporter.utils.EstimatedTimeHistoryFormatter.format(input);
    }
}
