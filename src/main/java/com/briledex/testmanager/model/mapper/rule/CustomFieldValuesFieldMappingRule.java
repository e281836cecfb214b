/*
 * Serves custom field values for a batch of entities from one preloaded lookup instead of querying
 * per entity. The constructor collects the entities' ids and runs the supplied find function once
 * over them. It then groups the results with the supplied grouping function into a map from entity
 * id to values. getFieldValueFromEntity looks the entity's id up in that map and maps each value,
 * keeping only the value columns and customFieldId. Entities outside the constructor's batch, or
 * with no values, get an empty list; writing back returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

/**
 * Defines the rule used to map custom field values
 *
 */
public class CustomFieldValuesFieldMappingRule implements FieldMappingRule {

    /**
     * Filled once during construction; later changes to stored values are not seen by this rule.
     */
    private Map<Integer, List<CustomFieldValueEntity>> customFieldValuesByEntity;
    /**
     * Must return the owning entity's id, so that keys line up with Entity.getID in
     * getFieldValueFromEntity.
     */
    private Function<CustomFieldValueEntity, Integer> customFieldValueGroupingFn;
    private final Function<List<Integer>, CustomFieldValueEntity[]> customFieldValueFindFn;

    public CustomFieldValuesFieldMappingRule(Entity[] entities,
                                             Function<CustomFieldValueEntity, Integer> customFieldValueGroupingFn,
                                             Function<List<Integer>, CustomFieldValueEntity[]> customFieldValueFindFn) {
        this.customFieldValueGroupingFn = customFieldValueGroupingFn;
        this.customFieldValueFindFn = customFieldValueFindFn;
        // Loads and groups every value in the constructor, so each later lookup is a map read.
        initializeCustomFieldValues(entities);
    }

    @Override
    public String getFieldName() {

        return "customFieldValues";
    }

    @Override
    public String getMappedFieldName() {

        return "customFieldValues";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> rawEntity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Entity entity = (Entity) rawEntity;

        // Example: a rule built for entities 1 and 2 where only entity 1 has values returns an
        // empty list for entity 2 or entity 3.
        if (!customFieldValuesByEntity.containsKey(entity.getID())) {

            return new ArrayList<>();
        }

        List<CustomFieldValueEntity> customFieldValuesForEntity = customFieldValuesByEntity.get(entity.getID());

        // A new EntityMapper keeps only the listed columns, so ids and other fields of the value
        // entities are not returned.
        return new EntityMapper()
                .filter(new FieldMatcher("stringValue,intValue,dateValue,booleanValue,decimalValue,customFieldId"))
                .mapAll(customFieldValuesForEntity.toArray(new CustomFieldValueEntity[customFieldValuesForEntity.size()]));
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // currently no entity should be updated
        return null;
    }

    /**
     * Queries and sets custom field values to {@link #customFieldValuesByEntity}
     * field by entity id.
     *
     * @param entities
     */
    private void initializeCustomFieldValues(Entity[] entities) {

        CustomFieldValueEntity[] customFieldValues = loadCustomFieldValues(Arrays.asList(entities));
        customFieldValuesByEntity = groupCustomFieldValuesByEntityId(customFieldValues);
    }

    /**
     * Groups all custom field values returned by {@link #customFieldValueFindFn}.
     *
     * @param customFieldValues
     */
    private Map<Integer, List<CustomFieldValueEntity>> groupCustomFieldValuesByEntityId(CustomFieldValueEntity[] customFieldValues) {

        // Collectors.groupingBy throws NullPointerException if the grouping function returns null
        // for any value; each list keeps the order given by the find function.
        return Arrays.stream(customFieldValues).collect(Collectors.groupingBy(customFieldValueGroupingFn));
    }

    /**
     * Queries custom field value attached to a list of entities.
     * Currently only {@link Entity} is supported.
     *
     * @param entities
     * @return array of {@link CustomFieldValueEntity}
     */
    private CustomFieldValueEntity[] loadCustomFieldValues(List<Entity> entities) {

        // With no entities the find function is never called, so it never receives an empty id
        // list.
        if (entities.isEmpty()) return new CustomFieldValueEntity[0];

        List<Integer> entityIds = entities.stream().map(Entity::getID).collect(Collectors.toList());

        return customFieldValueFindFn.apply(entityIds);
    }
}
