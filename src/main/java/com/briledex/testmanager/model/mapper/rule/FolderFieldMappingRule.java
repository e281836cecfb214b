/*
 * Shows a folder field as a slash-separated path from the top folder down. For example, folder Sub
 * under a parentless Root gives /Root/Sub. A missing folder maps to null, and writing back returns
 * null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * Defines a rule used to display string value of folder field
 *
 */
public class FolderFieldMappingRule implements FieldMappingRule {

    @Override
    public String getFieldName() {

        return "folder";
    }

    @Override
    public String getMappedFieldName() {

        return "folder";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The getter must return a FolderEntity or null; any other type throws ClassCastException.
        FolderEntity folderEntity = (FolderEntity) fieldGetterMethod.invoke(entity);

        return folderEntity == null ? null : getFullFolderName(folderEntity);
    }

    private String getFullFolderName(FolderEntity folderEntity) {

        // Recurses through parents until one has no parent; the top folder contributes an empty
        // prefix, so every path begins with a slash.
        String parentFolders = folderEntity.getParent() == null ? "" : getFullFolderName(folderEntity.getParent());

        return parentFolders + "/" + folderEntity.getName();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) {

        // currently no entity should be updated from folder
        return null;
    }
}
