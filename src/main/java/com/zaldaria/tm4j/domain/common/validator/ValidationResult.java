/*
 * Collects ValidationMessage objects and reports the whole collection as valid only while it holds
 * none. Instances come only from the static factories, which fill the list through the private add
 * methods, so nothing outside the class can add messages later. getErrorMessages then pulls out
 * the text of the invalid messages.
 */
package com.zaldaria.tm4j.domain.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A collection of ValidationMessage objects. The utility of this class is to accumulate one or
 * more error messages.
 */
@XmlRootElement
@XmlAccessorType
public class ValidationResult {
    
    private List<ValidationMessage> validationMessages = new ArrayList<>();

    public static ValidationResult empty() {
        return new ValidationResult();
    }

    /**
     * A null text still adds an entry, which makes the result invalid but is filtered out of
     * getErrorMessages, leaving an invalid result with no error texts.
     */
    public static ValidationResult invalidMessage(String invalidMessage) {
        ValidationMessage validationMessage = ValidationMessage.invalid(invalidMessage);
        return new ValidationResult().addValidationMessage(validationMessage);
    }

    /**
     * An empty list gives a valid result, the same as calling empty().
     */
    public static ValidationResult invalidMessages(List<ValidationMessage> validationMessages) {
        return new ValidationResult().addAllValidationMessages(validationMessages);
    }

    /**
     * Checks only whether the list is empty, not the content of the messages, so even a valid
     * message in the list makes the result invalid.
     */
    public boolean isValid() {
        return validationMessages.isEmpty();
    }

    public boolean isInvalid() {
        return !isValid();
    }

    private ValidationResult addAllValidationMessages(List<ValidationMessage> validationMessages) {
        this.validationMessages.addAll(validationMessages);
        return this;
    }

    private ValidationResult addValidationMessage(ValidationMessage validationMessage) {
        validationMessages.add(validationMessage);
        return this;
    }

    /**
     * The stream is parallel, but Collectors.toList keeps encounter order, so the texts come out
     * in the order the messages were added.
     */
    public List<String> getErrorMessages() {
        return validationMessages.parallelStream()
                .filter(ValidationMessage::isInvalid)
                .map(ValidationMessage::getMessage)
                .collect(Collectors.toList());
    }
}
