/*
 * Fluent builder that collects the inputs for AttachmentWriter. Setters can be called in any
 * order, and each returns the builder for chaining.
 */
package com.briledex.testmanager.service.attachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.io.InputStream;

public class AttachmentWriterBuilder {

    private String name;
    private InputStream inputStream;
    private String userKey;
    private ActiveObjects activeObjects;
    private AttachmentConfiguration attachmentConfiguration;
    private String mimeType;

    public AttachmentWriterBuilder name(String name) {
        this.name = name;
        return this;
    }

    public AttachmentWriterBuilder inputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public AttachmentWriterBuilder userKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public AttachmentWriterBuilder activeObjects(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
        return this;
    }

    public AttachmentWriterBuilder configuration(AttachmentConfiguration attachmentConfiguration) {
        this.attachmentConfiguration = attachmentConfiguration;
        return this;
    }

    /**
     * Guava's checkNotNull throws NullPointerException on the first missing value among name,
     * stream, user key, ActiveObjects and configuration. mimeType is left unchecked and may stay
     * null.
     */
    public AttachmentWriter build() {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(inputStream);
        Preconditions.checkNotNull(userKey);
        Preconditions.checkNotNull(activeObjects);
        Preconditions.checkNotNull(attachmentConfiguration);

        return new AttachmentWriter(name, inputStream, userKey, mimeType, activeObjects, attachmentConfiguration);
    }

    public AttachmentWriterBuilder mimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
