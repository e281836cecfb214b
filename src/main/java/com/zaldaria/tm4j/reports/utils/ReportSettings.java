/*
 * Holds enums for report periods and trace link types.
 */
package com.zaldaria.tm4j.reports.utils;

public class ReportSettings {
    public enum Period {DAY, WEEK, MONTH};

    public enum TraceLinkType {
        COVERAGE, RELATED, BLOCKS
    }
}
