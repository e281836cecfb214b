/*
 * Unchecked exception that carries only the offending field name, read through getFieldName, and
 * sets no message.
 */
package com.zaldaria.tm4j.tql.exceptions;

public class UnrecognizedFieldException extends RuntimeException {
    private final String fieldName;

    public UnrecognizedFieldException(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
