/*
 * Holds a JAXB record of an id of any type and a name that may be left out. Field access means
 * both are written out even though there are no getters.
 */
package com.briledex.testmanager.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GenericIdEntry
{
    private Object id;
    private String name;

    /**
     * Name stays null.
     */
    public GenericIdEntry(Object id)
    {
        this.id = id;
    }

    public GenericIdEntry(Object id, String name)
    {
        this.id = id;
        this.name = name;
    }
}
