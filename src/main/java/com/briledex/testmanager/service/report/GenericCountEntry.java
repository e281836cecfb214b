/*
 * Holds one counted row for reports: an id, a count and a percentage that is already formatted as
 * text, plus a name, i18n text and color that can be set after construction. With field access,
 * JAXB writes all six fields, including color, which has no getter.
 */
package com.briledex.testmanager.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GenericCountEntry
{

    private Object id;

    /**
     * Stored boxed, so it stays null only if a constructor is given a null count. setCount always
     * stores a value.
     */
    private Integer count;

    private String percentage;

    private String name;

    private String i18n;

    private String color;

    public GenericCountEntry(Object id, Integer count, String percentage)
    {
        this.id = id;
        this.count = count;
        this.percentage = percentage;
    }

    /**
     * The id is left null for rows that have no id.
     */
    public GenericCountEntry(int count, String percentage)
    {
        this.count = count;
        this.percentage = percentage;
    }

    public Object getId()
    {
        return id;
    }

    public Integer getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getPercentage()
    {
        return percentage;
    }

    public void setPercentage(String percentage)
    {
        this.percentage = percentage;
    }

    public void setI18n(String i18n)
    {
        this.i18n = i18n;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public String getI18n()
    {
        return i18n;
    }
}
