/*
 * Replaces a Jira component ID, stored as a string in "componentId", with the component's name
 * under "component". The name comes from ProjectComponentManager. An ID with no component is
 * reported as null through EntityNotFoundException, not passed on as an error. The mapping back
 * from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A 'type conversion' rule for a 'Jira component' field.
 * Converts a DTO object's component ID to its name.
 *
 */
public class JiraComponentFieldMappingRule implements FieldMappingRule {

    private final ProjectComponentManager projectComponentManager;

    public JiraComponentFieldMappingRule(ProjectComponentManager projectComponentManager) {
        this.projectComponentManager = projectComponentManager;
    }

    @Override
    public String getFieldName() {
        return "componentId";
    }

    @Override
    public String getMappedFieldName() {
        return "component";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The getter must return a String, or the cast throws ClassCastException.
        String componentId = (String) fieldGetterMethod.invoke(entity);
        if (componentId == null) {
            return null;
        }

        try {
            // Long.valueOf throws NumberFormatException on non-numeric text, and this catch does
            // not handle it. Only an unknown ID, signalled by EntityNotFoundException, is turned
            // into null.
            ProjectComponent projectComponent = projectComponentManager.find(Long.valueOf(componentId));
            return projectComponent.getName();
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // No reverse conversion: the component name is not written back.
        return null;
    }

}
