/*
 * Turns stored attachment entities into AttachmentDTO objects for the public REST API. The
 * single-entity create copies ID, name and size and builds an absolute download URL from the
 * application's base URL; the array overload maps each entity through it.
 */
package com.briledex.testmanager.service.rest.publicapi.dto.factory;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.service.rest.publicapi.dto.AttachmentDTO;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentFactory {

    private ApplicationProperties applicationProperties;

    @Autowired
    public AttachmentFactory(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Keeps the array order; an empty array yields an empty list.
     */
    public List<AttachmentDTO> create(AttachmentEntity[] attachments) {
        return Arrays.stream(attachments)
                .map(this::create)
                .collect(Collectors.toList());
    }

    public AttachmentDTO create(AttachmentEntity attachment) {
        AttachmentDTO dto = new AttachmentDTO();
        dto.id = attachment.getID();
        dto.filename = attachment.getName();
        dto.filesize = attachment.getFileSize();
        // Absolute base URL, then the fixed path, a slash and the entity ID: base B with ID 42
        // gives B/rest/tests/1.0/attachment/42.
        dto.url = new StringBuilder()
                .append(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))
                .append(AttachmentDTO.ATTACHMENT_PATH)
                .append("/")
                .append(attachment.getID())
                .toString();

        return dto;

    }


}
