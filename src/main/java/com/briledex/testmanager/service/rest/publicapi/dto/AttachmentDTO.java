/*
 * Holds an attachment's ID, URL, name and size for JAXB output, where the default accessor type
 * binds its public fields.
 */
package com.briledex.testmanager.service.rest.publicapi.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class AttachmentDTO {

    public static final String ATTACHMENT_PATH = "/rest/tests/1.0/attachment";

    public Integer id;

    public String url;

    public String filename;

    public Long filesize;

}
