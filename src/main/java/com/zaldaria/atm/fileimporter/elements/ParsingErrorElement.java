/*
 * One field error with its raw value; the constructor stores the enum's message key as text, and
 * the no-argument constructor serves JAXB.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;

public class ParsingErrorElement {
    @XmlElement public String fieldName;
    @XmlElement public String value;
    @XmlElement public String errorMessageKey;

    public ParsingErrorElement() {}

    public ParsingErrorElement(String fieldName, String value, ErrorMessage errorMessage) {
        this.fieldName = fieldName;
        this.value = value;
        this.errorMessageKey = errorMessage.getMessageKey();
    }
}
