/*
 * Sets a field through the FieldMappingRule whose mapped name equals the field key, and that rule
 * turns the raw value into what the entity stores. Change history is recorded only when the
 * handler accepts items and the method carries a Mapper annotation. In that case a
 * ChangeHistoryMapper, built from the handler and the annotation's field name, gets the getter's
 * value before the change and the mapped value after it.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;

import java.lang.reflect.Method;
import java.util.Map;

import net.java.ao.RawEntity;

public class MappingRuleFieldMapper<T extends RawEntity<?>> implements FieldMapper {
    private DTOMapper dtoMapper;
    private final FieldMappingRule[] fieldMappingRules;
    private final T entity;
    private final Map.Entry<String, Object> fieldEntry;
    private final Method method;

    public MappingRuleFieldMapper(DTOMapper dtoMapper, FieldMappingRule[] fieldMappingRules, T entity, Map.Entry<String, Object> fieldEntry, Method method) {
        this.dtoMapper = dtoMapper;
        this.fieldMappingRules = fieldMappingRules;
        this.entity = entity;
        this.fieldEntry = fieldEntry;
        this.method = method;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // finds a mapping rule and invoke it
    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            // Relies on isSuitable having found a rule for this key; without one the rule is null
            // and the call below fails and is wrapped.
            FieldMappingRule fieldMappingRule = getFieldMappingRule(fieldMappingRules, fieldEntry.getKey());

            ChangeHistoryMapper mapper = null;
            // check for annotation @Mapper
            if (historyHandler != null && historyHandler.acceptHistoryItems() && method.isAnnotationPresent(Mapper.class)) {
                Class<? extends ChangeHistoryMapper> mapperClass = method.getAnnotation(Mapper.class).value();
                String fieldName = method.getAnnotation(Mapper.class).fieldname();
                // The mapper class needs a constructor taking exactly the handler's runtime class
                // and a String.
                mapper = mapperClass.getDeclaredConstructor(historyHandler.getClass(), String.class).newInstance(historyHandler, fieldName);

                Method getterMethod = EntityReflectionHelper.inferGetterFromSetter(method);
                // The original value is read before the setter runs, so the history holds both old
                // and new values.
                mapper.setOriginalValue(getterMethod.invoke(entity));
            }

            Object mappedValue = fieldMappingRule.getEntityFromFieldValue(dtoMapper, entity, fieldEntry.getValue());

            // For a method that is not a setter, the rule's result is still computed and recorded,
            // but nothing is set on the entity.
            if (EntityReflectionHelper.isSetter(method)) {
                method.invoke(entity, mappedValue);
            }

            if (mapper != null) {
                mapper.addNewHistoryItem(mappedValue);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
        }
    }

    public static boolean isSuitable(FieldMappingRule[] fieldMappingRules, Map.Entry<String, Object> fieldEntry) {
        return getFieldMappingRule(fieldMappingRules, fieldEntry.getKey()) != null;
    }

    public static FieldMappingRule getFieldMappingRule(FieldMappingRule[] fieldMappingRules, String fieldName) {
        // Linear scan: with duplicate mapped names the first rule in array order wins, and a null
        // field name never matches.
        for (FieldMappingRule fieldMappingRule : fieldMappingRules) {
            if (fieldMappingRule.getMappedFieldName().equals(fieldName)) {
                return fieldMappingRule;
            }
        }
        return null;
    }
}
