/*
 * Holds a JAXB record of an issue's display fields, all public and written out through field
 * access. The constructors fill more or fewer fields, so any field a constructor doesn't take
 * stays null.
 */
package com.briledex.testmanager.service.report;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GenericIssueEntry
{

    /**
     * Boxed, so it stays null when the two-argument constructor is used, while the other
     * constructors always set it.
     */
    public Boolean closed;

    public String id;

    public String key;

    public String type;

    public String status;

    public Date createdOn;

    public String priority;

    public String summary;

    public String reporter;

    public String assignee;

    public String typeIconUrl;

    public String priorityIconUrl;

    /**
     * Only id and key are set, which fits a short reference to an issue.
     */
    public GenericIssueEntry(String id, String key)
    {
        this.id = id;
        this.key = key;
    }

    /**
     * Leaves reporter, assignee and priorityIconUrl null.
     */
    public GenericIssueEntry(String id, String key, String type, String status, Date createdOn, String priority, String summary, String typeIconUrl, boolean closed)
    {
        this.id = id;
        this.key = key;
        this.type = type;
        this.status = status;
        this.createdOn = createdOn;
        this.priority = priority;
        this.summary = summary;
        this.typeIconUrl = typeIconUrl;
        this.closed = closed;
    }

    /**
     * Copies each field by reference, so createdOn is the same Date object as in the source.
     * Changing that Date in one entry changes it in the copy too.
     */
    public GenericIssueEntry(GenericIssueEntry genericIssueEntry)
    {
        this.id = genericIssueEntry.id;
        this.key = genericIssueEntry.key;
        this.type = genericIssueEntry.type;
        this.status = genericIssueEntry.status;
        this.createdOn = genericIssueEntry.createdOn;
        this.priority = genericIssueEntry.priority;
        this.summary = genericIssueEntry.summary;
        this.reporter = genericIssueEntry.reporter;
        this.assignee = genericIssueEntry.assignee;
        this.typeIconUrl = genericIssueEntry.typeIconUrl;
        this.priorityIconUrl = genericIssueEntry.priorityIconUrl;
        this.closed = genericIssueEntry.closed;
    }

    /**
     * Sets every field, and the boolean closed is boxed into the Boolean field.
     */
    public GenericIssueEntry(String id, String key, String type, String status, Date createdOn, String priority, String summary, String reporter, String assignee, String typeIconUrl, String priorityIconUrl, boolean closed)
    {
        this.id = id;
        this.key = key;
        this.type = type;
        this.status = status;
        this.createdOn = createdOn;
        this.priority = priority;
        this.summary = summary;
        this.reporter = reporter;
        this.assignee = assignee;
        this.typeIconUrl = typeIconUrl;
        this.priorityIconUrl = priorityIconUrl;
        this.closed = closed;
    }

    public String getId()
    {
        return id;
    }
}
