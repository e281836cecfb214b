package com.zaldaria.tm4j.domain.common.validator;

/**
 * A message of null means valid. invalid(null) therefore produces a message that reports valid.
 */
public class ValidationMessage {

    /**
     * Package-private; classes in this package can set it directly.
     */
    String message;

    private ValidationMessage(String message) {
        this.message = message;
    }

    public ValidationMessage() { }

    /**
     * Construct a valid ValidationMessage.
     *
     * @return an ValidationMessage with no message, which means that it's valid.
     */
    public static ValidationMessage valid() {
        return new ValidationMessage();
    }

    /**
     * Construct an invalid ValidationMessage to be used by a GenericValidator.
     *
     * @param message describe the error
     * @return the validation result of a single validation
     */
    public static ValidationMessage invalid(String message) {
        return new ValidationMessage(message);
    }

    public boolean isValid() {
        return message == null;
    }

    public boolean isInvalid() {
        return !isValid();
    }

    public String getMessage() {
        return message;
    }
}
