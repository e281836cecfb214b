/*
 * Binds one folder as two attributes, its full path and its index, with a no-argument constructor
 * for the XML binding.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlAttribute;

public class TestCaseFolderElement {

    @XmlAttribute
    public String fullPath;

    /**
     * Sequence of this element.
     */
    @XmlAttribute
    public Integer index;

    public TestCaseFolderElement () {}

    public TestCaseFolderElement(String fullPath, Integer index) {
        this.fullPath = fullPath;
        this.index = index;
    }
}
