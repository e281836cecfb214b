/*
 * Turns an entity's stored integer project id into the Jira project key and publishes it under a
 * new DTO field name. The mapper uses getFieldName to find the entity getter, then passes that
 * getter to getFieldValueFromEntity. Mapping from a DTO back to the entity returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class ProjectKeyFieldMappingRule implements FieldMappingRule {


    private final ProjectManager projectManager;

    public ProjectKeyFieldMappingRule(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public String getFieldName() {
        return "projectId";
    }

    @Override
    public String getMappedFieldName() {
        return "projectKey";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
        throws
        NoSuchMethodException,
        IllegalAccessException,
        InvocationTargetException {
        // The getter must return an Integer; any other type fails here with a ClassCastException.
        Integer projectId = (Integer) fieldGetterMethod.invoke(entity);
        if (projectId == null) {
            return null;
        }
        // ProjectManager looks projects up by long, so the int id is widened. An id with no
        // matching project yields null instead of an error.
        Project project = projectManager.getProjectObj(projectId.longValue());
        return project == null ? null : project.getKey();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
