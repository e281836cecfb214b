package com.zaldaria.tm4j.tql.exceptions;

/**
 * A valid field was specified but is not currently supported.
 *
 */
public class UnsupportedFieldException  extends RuntimeException {
    private final String fieldName;

    /**
     * The field name is also kept separately, so callers need not parse the message.
     */
    public UnsupportedFieldException(String fieldName, String type) {
        super(String.format("Unsupported Field  %s, type %s", fieldName, type));
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
