/*
 * Holds a JAXB record of a key with an optional label, both written out through field access.
 */
package com.briledex.testmanager.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GenericKeyEntry{

    private String key;

    private String label;

    public GenericKeyEntry(String key)
    {
        this.key = key;
    }

    /**
     * The userKey argument is stored as key. With the one-argument constructor, label stays null.
     */
    public GenericKeyEntry(String userKey, String label)
    {
        this.key = userKey;
        this.label = label;
    }

}
