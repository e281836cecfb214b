package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Only the name is bound to XML, through the annotated getter and its CDATA adapter.
 */
public class AttachmentElement {

    /**
     * Attachment name( CDATA ).
     */
    private String name;

    /**
     * Get the attachment file name
     *
     * @return filename( CDATA )
     */
    @XmlElement
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getName() {
        return name;
    }

    /**
     * Set the attachment file name
     */
    public void setName(String value) {
        this.name = value;
    }
}
