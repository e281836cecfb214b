/*
 * Stores and reads saved filters with Active Objects. Reads return field maps, optionally limited
 * by a comma-separated field list. Writes go through a DTOMapper built from the injected
 * ActiveObjects and UserManager. Listing a project's filters depends on the current remote user's
 * key, while looking up and deleting a filter by id throws NotFoundException when it does not
 * exist.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.model.activeobjects.SavedFilterEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class FilterService {

    private final ActiveObjects activeObjects;
    private final UserManager userManager;
    private final DTOMapper<SavedFilterEntity, Integer> dtoMapper;

    @Autowired
    public FilterService(@ComponentImport ActiveObjects activeObjects,
                         @ComponentImport("salUserManager") UserManager userManager) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.dtoMapper = new DTOMapper<>(activeObjects, userManager);
    }

    public List<Map<String, Object>> getFiltersForCurrentUser(int projectId, String fields) {
        // Needs a logged-in remote user, because the key is read straight from the user manager's
        // result.
        String currentUserKey = userManager.getRemoteUserKey().getStringValue();
        // A filter is returned when it belongs to the project and is either owned by the current
        // user or public. So in project 5, another user's private filter is left out, and another
        // user's public filter is included.
        SavedFilterEntity[] savedFilters = activeObjects.find(SavedFilterEntity.class,
                Query.select().where("PROJECT_ID = ? AND (OWNER = ? OR PUBLIC = ?)",
                        projectId, currentUserKey, true));
        return new EntityMapper()
                .filter(fields == null ? null : new FieldMatcher(fields))
                .mapAll(savedFilters);
    }

    /**
     * A null fields string turns off filtering, so every mapped field is returned.
     */
    public Map<String, Object> getFilter(int id, String fields) {
        SavedFilterEntity savedFilterEntity = activeObjects.get(SavedFilterEntity.class, id);
        if (savedFilterEntity == null) {
            throw new NotFoundException("Filter not found with id: " + id);
        }
        return new EntityMapper()
                .filter(fields == null ? null : new FieldMatcher(fields))
                .mapFields(savedFilterEntity);
    }

    public Map<String, Object> createFilter(Map<String, Object> filterFields) {
        // The id is removed so the mapper treats the map as a new filter rather than as changes to
        // an existing one. The caller's map is changed by this.
        filterFields.remove("id");
        SavedFilterEntity savedFilterEntity = dtoMapper.mapFields(SavedFilterEntity.class, filterFields);
        // The response holds only the new filter's generated id.
        return new HashMap<String, Object>() {{
            put("id", savedFilterEntity.getID());
        }};
    }

    public void updateFilter(int id, Map<String, Object> filterFields) {
        // The map itself must carry an "id" key; without one the update is refused before any
        // mapping takes place.
        if (!filterFields.containsKey("id")) {
            throw new IllegalStateException("It is not possible to update a filter with null id.");
        }
        dtoMapper.mapFields(SavedFilterEntity.class, filterFields);
    }

    /**
     * The missing case is checked first, so an unknown id throws NotFoundException and no delete
     * call is made.
     */
    public void deleteFilter(int id) {
        SavedFilterEntity savedFilterEntity = activeObjects.get(SavedFilterEntity.class, id);
        if (savedFilterEntity == null) {
            throw new NotFoundException("Filter not found with id: " + id);
        }
        activeObjects.delete(savedFilterEntity);
    }
}
