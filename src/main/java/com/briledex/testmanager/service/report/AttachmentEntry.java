/*
 * Turns a set of attachment entities into a list of small JAXB records that carry only each
 * attachment's id and file name, for use in report output.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.AttachmentEntity;

import java.util.ArrayList;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentEntry
{
    private final int id;
    private final String fileName;

    AttachmentEntry(int id,String fileName)
    {
        this.id = id;
        this.fileName = fileName;
    }

    static ArrayList<AttachmentEntry> createEntries(Set<AttachmentEntity> attachmentEntities)
    {
        ArrayList<AttachmentEntry> attachmentEntries = new ArrayList<>();
        // A null set gives an empty list, not null, so callers can loop over the result without
        // checking it first.
        if (attachmentEntities != null)
        {
            for (AttachmentEntity attachmentEntity : attachmentEntities)
            {
                attachmentEntries.add(new AttachmentEntry(attachmentEntity.getID(), attachmentEntity.getName()));
            }
        }
        return attachmentEntries;
    }
}
