/*
 * Names each kind of field parsing error; getMessageKey returns the constant's name, which
 * ParsingErrorElement stores as text.
 */
package com.zaldaria.atm.fileimporter.elements;

public enum ErrorMessage {
    INVALID_INTEGER_NUMBER,
    INVALID_DECIMAL_NUMBER,
    INVALID_BOOLEAN,
    INVALID_DATE,
    INVALID_FOLDER,
    INVALID_TIME,
    INVALID_USER,
    INVALID_ISSUE_KEY,
    INVALID_USER_ID,
    INVALID_BDD_TEST_SCRIPT;

    public String getMessageKey() {
        return name();
    }
}
