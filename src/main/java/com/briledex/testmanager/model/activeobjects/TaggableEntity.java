package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;

/**
 * The shared shape of an entity that has a project id and labels; TestCaseEntity extends it.
 */
public interface TaggableEntity extends Entity {

    Integer getProjectId();

    LabelEntity[] getLabels();
}
