/*
 * Holds an ActiveObjects handle for attachment operations, while cloneAttachmentEntity returns
 * null for every argument without using it.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;

public class AttachmentRules {

    private ActiveObjects activeObjects;

    public AttachmentRules(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public AttachmentEntity cloneAttachmentEntity(AttachmentEntity attachmentEntity) {
        return null;
    }
}
