/*
 * Stores a named query string saved by an owner within a project, plus a public flag. @Preload
 * with no arguments loads every column together with the row.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SavedFilter")
@Preload
public interface SavedFilterEntity extends Entity {

    Integer getProjectId();

    void setProjectId(Integer projectId);

    String getOwner();

    void setOwner(String owner);

    boolean getPublic();

    void setPublic(boolean isPublic);

    String getQuery();

    @StringLength(value = StringLength.UNLIMITED)
    void setQuery(String query);

    String getName();

    void setName(String name);
}
