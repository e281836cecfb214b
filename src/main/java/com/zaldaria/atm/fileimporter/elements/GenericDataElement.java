/*
 * One distinct value with its occurrence count; the no-argument constructor serves JAXB, and
 * neither data mapper sets match.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;

public class GenericDataElement {
    public GenericDataElement() {}

    public GenericDataElement(String name, int occurences) {
        this.name = name;
        this.occurences = occurences;
    }

    @XmlElement public String name;
    @XmlElement public int occurences;
    @XmlElement public String match;
}
