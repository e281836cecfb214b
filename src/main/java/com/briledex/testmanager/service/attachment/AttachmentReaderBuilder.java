/*
 * A chained builder: entity() and configuration() each store a value and return the same builder,
 * and build() then constructs an AttachmentReader from both values.
 */
package com.briledex.testmanager.service.attachment;

import com.google.common.base.Preconditions;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;

public class AttachmentReaderBuilder {

    private AttachmentEntity attachmentEntity;
    private AttachmentConfiguration attachmentConfiguration;

    public AttachmentReaderBuilder entity(AttachmentEntity attachmentEntity) {
        this.attachmentEntity = attachmentEntity;
        return this;
    }

    public AttachmentReaderBuilder configuration(AttachmentConfiguration attachmentConfiguration) {
        this.attachmentConfiguration = attachmentConfiguration;
        return this;
    }

    public AttachmentReader build() {

        // Throws NullPointerException if no entity was set. The configuration is not checked and
        // is passed as is.
        Preconditions.checkNotNull(attachmentEntity);

        return new AttachmentReader(attachmentEntity, attachmentConfiguration);
    }
}
