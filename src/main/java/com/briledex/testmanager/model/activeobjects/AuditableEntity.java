/*
 * Shared contract for entities that record who created and last updated them, and when; users are
 * plain strings.
 */
package com.briledex.testmanager.model.activeobjects;

import java.util.Date;

public interface AuditableEntity {
    String getUpdatedBy();

    void setUpdatedBy(String user);

    String getCreatedBy();

    void setCreatedBy(String user);

    Date getUpdatedOn();

    void setUpdatedOn(Date date);

    Date getCreatedOn();

    void setCreatedOn(Date date);
}
