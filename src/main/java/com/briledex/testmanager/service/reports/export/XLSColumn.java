/*
 * A spreadsheet column: its group alias, header name and the formatter that renders its cells.
 * TestResultsXLSColumnsBuilder creates one for each exported field.
 */
package com.briledex.testmanager.service.reports.export;

import com.briledex.testmanager.service.reports.export.fieldFormatters.FieldFormatter;

public class XLSColumn {

    /**
     * Group label, such as the entity a column belongs to.
     */
    private String alias;
    private final String name;
    private final FieldFormatter fieldFormatter;

    public XLSColumn(String alias, String name, FieldFormatter fieldFormatter) {
        this.alias = alias;
        this.name = name;
        this.fieldFormatter = fieldFormatter;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public FieldFormatter getFieldFormatter() {
        return fieldFormatter;
    }

}
