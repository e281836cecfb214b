/*
 * Sets each given project's project id to that entity's own ID and saves each one right away; an
 * empty array changes nothing.
 */
package com.briledex.testmanager.model.activeobjects.upgrades.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;

public class FixProjectIdUtil {
    public static void fixProjectId(ActiveObjects activeObjects, ProjectEntity[] projectEntities) {
        for (ProjectEntity projectEntity : projectEntities) {
            projectEntity.setProjectId(projectEntity.getID());
            projectEntity.save();
        }
    }
}
