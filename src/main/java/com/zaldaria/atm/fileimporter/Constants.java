/*
 * Holds the custom field kinds an import can carry, as enum constants.
 */
package com.zaldaria.atm.fileimporter;

public class Constants {
    public enum CustomFields {
        MULTI_LINE_TEXT,
        SINGLE_LINE_TEXT,
        NUMBER,
        DECIMAL,
        SINGLE_CHOICE_SELECT_LIST,
        MULTI_CHOICE_SELECT_LIST,
        CHECKBOX,
        DATE
    }
}
