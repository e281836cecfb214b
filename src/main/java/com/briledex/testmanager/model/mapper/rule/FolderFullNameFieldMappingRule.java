/*
 * Builds a folder's path from the root folder down to it, joining the folder names with "/", and
 * exposes it as the "fullName" field when an entity is mapped to a DTO. The mapping back from a
 * DTO always returns null. The constructor flag picks which source field name the rule answers to.
 * An entity that is not a folder falls back to a plain reflective call of its getter.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A 'type conversion' rule for a 'full name' field (ex: My Folder/Subfolder).
 *
 */
public class FolderFullNameFieldMappingRule implements FieldMappingRule {

    private final boolean useFolderPrefix;

    public FolderFullNameFieldMappingRule(boolean useFolderPrefix) {
        this.useFolderPrefix = useFolderPrefix;
    }

    @Override
    public String getFieldName() {
        // With the flag set, the rule matches the "folder.name" field of a related object;
        // otherwise it matches the entity's own "name".
        return useFolderPrefix ? "folder.name" : "name";
    }

    @Override
    public String getMappedFieldName() {
        return "fullName";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (entity == null) {
            return null;
        }
        if (!(entity instanceof FolderEntity)) {
            // For other entity types, the getter's raw value passes through unchanged.
            return fieldGetterMethod.invoke(entity);
        }

        FolderEntity folderEntity = (FolderEntity) entity;
        return getFullFolderName(folderEntity);
    }

    private String getFullFolderName(FolderEntity folderEntity) {
        // The method recurses up through the parents, and every level puts a "/" before its name,
        // so the result always starts with a slash: root "A" with child "B" gives "/A/B".
        String parentFolders = folderEntity.getParent() == null ? "" : getFullFolderName(folderEntity.getParent());
        return parentFolders + "/" + folderEntity.getName();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) {
        // There is no conversion back to the entity, so the DTO value is dropped.
        return null;
    }
    
}
