/*
 * Manages permission records through ActiveObjects. It lists a project's permissions as maps,
 * creates permissions from field maps and returns their IDs, and deletes permissions by ID. Reads
 * go through EntityMapper without a field filter, while writes map incoming fields onto entities
 * through the injected DTOMapper.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class PermissionService {

    private final ActiveObjects activeObjects;
    private final DTOMapper<PermissionEntity, Integer> dtoMapper;

    @Autowired
    public PermissionService(@ComponentImport ActiveObjects activeObjects,
                             DTOMapper<PermissionEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
    }

    /**
     * Returns every permission of the project, each as a map of all its mapped fields.
     */
    public List<Map<String, Object>> getAllPermissions(int projectId) {
        PermissionEntity[] permissionEntities = activeObjects.find(PermissionEntity.class,
                Query.select().where("PROJECT_ID = ?", projectId));
        return new EntityMapper().mapAll(permissionEntities);
    }

    /**
     * Maps each input map to a PermissionEntity and returns a list of {"id": ...} maps in the same
     * order as the input. An empty input gives an empty list.
     */
    public List<Map<String, Object>> create(List<Map<String, Object>> permissions) {
        ArrayList<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> permission : permissions) {
            final PermissionEntity permissionEntity = dtoMapper.mapFields(PermissionEntity.class, permission);
            ids.add(new HashMap<String, Object>() {{
                put("id", permissionEntity.getID());
            }});
        }

        return ids;
    }

    public void delete(List<Integer> permissionIds) {
        // The IN clause is built from the ID list, so an empty list returns early instead of
        // running a query with an empty IN list.
        if (permissionIds.isEmpty()) {
            return;
        }

        // The matching entities are found first and then deleted. IDs that match no row are simply
        // skipped.
        activeObjects.delete(
                activeObjects.find(PermissionEntity.class, Query
                        .select("ID")
                        .where("ID IN (" + QueryUtils.queryPlaceholder(permissionIds) + ")",
                                permissionIds.toArray(new Integer[0])))
        );
    }
}
