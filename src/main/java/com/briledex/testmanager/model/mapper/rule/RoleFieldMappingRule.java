/*
 * Resolves an entity's stored project role id to the role's name, renaming the field from roleId
 * to role in the DTO. The getter is invoked reflectively on the entity. Mapping back from a DTO
 * returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class RoleFieldMappingRule implements FieldMappingRule {

    private final ProjectRoleManager projectRoleManager;

    public RoleFieldMappingRule(ProjectRoleManager projectRoleManager) {
        this.projectRoleManager = projectRoleManager;
    }

    @Override
    public String getFieldName() {
        return "roleId";
    }

    @Override
    public String getMappedFieldName() {
        return "role";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Unlike the project rule, this getter must return a Long. A null id returns before any
        // lookup.
        Long roleId = (Long) fieldGetterMethod.invoke(entity);
        if (roleId == null) {
            return null;
        }
        ProjectRole role = projectRoleManager.getProjectRole(roleId);
        // A role id that no longer resolves, such as a deleted role, gives null rather than an
        // exception.
        return role == null ? null : role.getName();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
