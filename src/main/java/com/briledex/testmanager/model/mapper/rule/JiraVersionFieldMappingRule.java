/*
 * Replaces a Jira version ID, stored as a string in the field named at construction, with the
 * version's name under "version". The name comes from VersionManager. A missing version or a null
 * ID gives null. The mapping back from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A 'type conversion' rule for a 'Jira version' field.
 * Converts a DTO object's version ID to its name.
 *
 */
public class JiraVersionFieldMappingRule implements FieldMappingRule {

    private final VersionManager versionManager;

    private final String fieldName;

    public JiraVersionFieldMappingRule(VersionManager versionManager, String fieldName) {
        this.versionManager = versionManager;
        this.fieldName = fieldName;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getMappedFieldName() {
        return "version";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The getter must return a String, or the cast throws ClassCastException.
        String versionId = (String) fieldGetterMethod.invoke(entity);
        if (versionId == null) {
            return null;
        }

        // Long.valueOf throws NumberFormatException on non-numeric text. An unknown ID gives a
        // null version, which is returned as null.
        Version version = versionManager.getVersion(Long.valueOf(versionId));
        return version == null ? null : version.getName();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // No reverse conversion: the version name is not written back.
        return null;
    }

}
