/*
 * Maps a label as a name scoped to a project id, with both columns preloaded.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("Label")
@Preload({"name", "projectId"})
public interface LabelEntity extends Entity {

    String getName();

    void setName(String name);

    Integer getProjectId();

    void setProjectId(Integer projectId);

}
