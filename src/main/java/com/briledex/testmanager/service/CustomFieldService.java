/*
 * Creates, reads, updates and deletes custom fields and copies custom field values onto test
 * script results, all against Active Objects. The constructor builds its own DTOMapper and
 * CustomFieldDAO from the injected ActiveObjects, so every method shares one storage handle.
 * Results are returned as plain field maps built by EntityMapper. Deletion is handed to
 * CustomFieldDelete. Updates first run CustomValueOptionsUpdate, which clears archived options
 * from existing values, and only then let the mapper write the new field state.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.dao.CustomFieldDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AO transactions are building and rolling back in case of a failure. If entity is created
 * there instantly and connected with CustomField to verify that all custom field validations
 * perform as expected.
 *
 * In case of a failure inside same transaction (method annotated with @Transactional)
 * AO will failover the transaction and associated entities won't be persisted.
 */
@Component
@Transactional
public class CustomFieldService {


    private final ActiveObjects activeObjects;
    /**
     * Converts incoming field maps into CustomFieldEntity rows, writing them through the shared
     * ActiveObjects.
     */
    private final DTOMapper<CustomFieldEntity,Integer> dtoMapper;
    private final CustomFieldDAO customFieldDAO;


    @Autowired
    public CustomFieldService(@ComponentImport ActiveObjects activeObjects,
                              @ComponentImport("salUserManager") UserManager userManager) {
        this.activeObjects = activeObjects;
        this.dtoMapper = new DTOMapper<>(activeObjects, userManager);
        this.customFieldDAO = new CustomFieldDAO(activeObjects);
    }

    /**
     * The category comes from the caller rather than from the map, and it overrides any category
     * the mapper set, because it is assigned after mapping. The row is saved and then reloaded by
     * its ID, so the returned map holds the stored state.
     */
    public Map<String, Object> createCustomField(CustomFieldEntity.CustomFieldCategory customFieldCategory,
                                                 Map<String, Object> fields) {
        CustomFieldEntity customFieldEntity = dtoMapper.mapFields(CustomFieldEntity.class, fields);
        customFieldEntity.setCategory(customFieldCategory);
        customFieldEntity.save();
        return new EntityMapper().mapFields(activeObjects.get(CustomFieldEntity.class, customFieldEntity.getID()));
    }

    public Map<String, Object> getCustomField(int id, String fields) {
        CustomFieldEntity customFieldEntity = activeObjects.get(CustomFieldEntity.class, id);
        // When fields is null, a null matcher is passed and no field filter is built; otherwise
        // the string decides which keys appear in the result.
        FieldMatcher fieldMatcher = fields != null ? new FieldMatcher(fields) : null;
        return new EntityMapper().filter(fieldMatcher).mapFields(customFieldEntity);
    }

    /**
     * Finds every field whose category and project both match. Each field's option array is sorted
     * in place by ascending index before mapping; for example, indexes 2, 0, 1 come out as 0, 1,
     * 2. This sort expects every option to carry an index.
     */
    public List<Map<String, Object>> getCustomFields(
            CustomFieldEntity.CustomFieldCategory customFieldCategory, int projectId) {
        CustomFieldEntity[] customFieldEntities = activeObjects.find(CustomFieldEntity.class, Query
                .select()
                .where("CATEGORY = ? AND PROJECT_ID = ?", customFieldCategory, projectId));
        for (CustomFieldEntity customField : customFieldEntities) {
            Arrays.sort(customField.getOptions(), new Comparator<CustomFieldOptionEntity>() {
                @Override
                public int compare(CustomFieldOptionEntity o1, CustomFieldOptionEntity o2) {
                    return o1.getIndex().compareTo(o2.getIndex());
                }
            });
        }
        return new EntityMapper().mapAll(customFieldEntities);
    }


    public void deleteCustomField(int customFieldId) {
        new CustomFieldDelete(customFieldId, customFieldDAO).delete();
    }

    /**
     * The options update must run before the mapper writes the fields. It finds newly archived
     * options by comparing the requested archived flag with the one still stored, and once the
     * stored flag is true that comparison no longer sees a change. The entity is reloaded by id so
     * the response reflects the stored result.
     */
    public Map<String, Object> updateCustomField(int customFieldId, Map<String, Object> fields) {
        new CustomValueOptionsUpdate(customFieldId, fields, customFieldDAO).update();
        dtoMapper.mapFields(CustomFieldEntity.class, fields);
        return new EntityMapper().mapFields(activeObjects.get(CustomFieldEntity.class, customFieldId));
    }

    /**
     * Each map must carry an Integer "id", which the cast unboxes. A missing id fails here before
     * anything is written for that field. Each field gets the same options-then-mapper order as
     * the single update.
     */
    public void updateCustomFields(List<Map<String, Object>> fields) {
        for (Map<String, Object> field : fields) {
            int customFieldId = (int) field.get("id");
            new CustomValueOptionsUpdate(customFieldId, field, customFieldDAO).update();
            dtoMapper.mapFields(CustomFieldEntity.class, field);
        }
    }

    /**
     * Makes a new value row for each source value. The row points at the same custom field, is
     * attached to the given test script result and holds copies of the source's typed values. The
     * output keeps the input order, and an empty input list creates nothing and returns an empty
     * list.
     */
    public List<CustomFieldValueEntity> createTestScriptResultCustomFieldValues(
            List<CustomFieldValueEntity> customFieldValueEntities, TestScriptResultEntity testScriptResult) {
        return customFieldValueEntities.stream().map(customFieldValueEntity -> {
            CustomFieldValueEntity testScriptResultCustomFieldValue =
                    activeObjects.create(CustomFieldValueEntity.class);
            testScriptResultCustomFieldValue.setCustomField(customFieldValueEntity.getCustomField());
            testScriptResultCustomFieldValue.setTestScriptResult(testScriptResult);
            copyCustomFieldValues(customFieldValueEntity, testScriptResultCustomFieldValue);
            testScriptResultCustomFieldValue.save();
            return testScriptResultCustomFieldValue;
        }).collect(Collectors.toList());
    }

    /**
     * Copies all five typed value columns, nulls included, so the target ends up holding the same
     * value whatever the field's type. The custom field link and the owner link are not touched
     * here.
     */
    public void copyCustomFieldValues(CustomFieldValueEntity sourceCustomFieldValue,
                                      CustomFieldValueEntity targetCustomFieldValue) {
        targetCustomFieldValue.setDecimalValue(sourceCustomFieldValue.getDecimalValue());
        targetCustomFieldValue.setStringValue(sourceCustomFieldValue.getStringValue());
        targetCustomFieldValue.setIntValue(sourceCustomFieldValue.getIntValue());
        targetCustomFieldValue.setDateValue(sourceCustomFieldValue.getDateValue());
        targetCustomFieldValue.setBooleanValue(sourceCustomFieldValue.getBooleanValue());
    }
}
