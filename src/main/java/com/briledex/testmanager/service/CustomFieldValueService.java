/*
 * Creates or updates a single custom field value from a field map and returns a filtered map of
 * the stored result. create and update both call the same save routine, so whether a row is
 * created or changed rests entirely on how DTOMapper handles the given fields.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomFieldValueService {

    private final DTOMapper<CustomFieldValueEntity, Integer> dtoMapper;

    @Autowired
    public CustomFieldValueService(DTOMapper dtoMapper) {
        this.dtoMapper = dtoMapper;
    }

    public Map<String, Object> create(Map<String, Object> fields) {
        return save(fields);
    }

    public Map<String, Object> update(Map<String, Object> fields) {
        return save(fields);
    }

    private Map<String, Object> save(Map<String, Object> fields) {
        CustomFieldValueEntity customFieldValue = dtoMapper.mapFields(CustomFieldValueEntity.class, fields);
        // The returned map is limited to the value's id, its typed value columns and its two link
        // ids, whatever other fields the entity has.
        return getFilteredEntityMapper().mapFields(customFieldValue);
    }

    private EntityMapper getFilteredEntityMapper() {
        return new EntityMapper().filter(new FieldMatcher("id,stringValue,intValue,dateValue,booleanValue," +
                "decimalValue,customFieldId,testResultId"));
    }
}
