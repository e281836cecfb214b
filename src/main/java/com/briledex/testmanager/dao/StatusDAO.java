/*
 * Looks up option value rows in Active Objects for one project and group, either by name or by the
 * DEFAULT flag, and throws when none match. Both methods return the first row of an unordered
 * find, so which row comes back when several match is left to the database.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class StatusDAO {

    private final ActiveObjects activeObjects;

    @Autowired
    public StatusDAO(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Group, project id and exact name must all match, so the same name in another group or
     * project is not found.
     */
    public OptionValueEntity getStatusByName(String name, OptionValueEntity.Group group, int projectId) {
        OptionValueEntity[] optionValueEntities = activeObjects.find(
                OptionValueEntity.class,
                Query.select()
                        .where("GROUP = ? AND PROJECT_ID = ? AND NAME = ?", group, projectId, name));

        // No match raises an unchecked RuntimeException instead of returning null, so callers must
        // expect an exception for a missing status.
        if (optionValueEntities.length == 0) {
            throw new RuntimeException("The status with name " + name + " and group " + group + " was not found.");
        }

        return optionValueEntities[0];
    }

    /**
     * Selects rows flagged DEFAULT = true. If several are flagged, one is returned without any
     * ordering.
     */
    public OptionValueEntity getDefaultStatusByGroup(OptionValueEntity.Group group, int projectId) {
        OptionValueEntity[] optionValueEntities = activeObjects.find(
                OptionValueEntity.class,
                Query.select()
                        .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?", group, projectId, true));

        if (optionValueEntities.length == 0) {
            throw new RuntimeException("The default status with group " + group + " was not found.");
        }

        return optionValueEntities[0];
    }
}
