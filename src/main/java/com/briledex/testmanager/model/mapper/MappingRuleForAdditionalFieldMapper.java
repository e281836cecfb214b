/*
 * Runs one given FieldMappingRule for a field and discards the value it returns. Any effect comes
 * from what the rule does to the entity itself, and no change history is written.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;

import java.util.Map;

import net.java.ao.RawEntity;

public class MappingRuleForAdditionalFieldMapper<T extends RawEntity<?>> implements FieldMapper {
    private DTOMapper dtoMapper;
    private FieldMappingRule fieldMappingRule;
    private RawEntity entity;
    private Map.Entry<String, Object> fieldEntry;

    public MappingRuleForAdditionalFieldMapper(DTOMapper dtoMapper, FieldMappingRule fieldMappingRule, RawEntity entity, Map.Entry<String, Object> fieldEntry) {
        this.dtoMapper = dtoMapper;
        this.fieldMappingRule = fieldMappingRule;
        this.entity = entity;
        this.fieldEntry = fieldEntry;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // invokes the given mapping rule
    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            // No setter is called with the result; a failure in the rule is wrapped with the value
            // and field key.
            fieldMappingRule.getEntityFromFieldValue(dtoMapper, entity, fieldEntry.getValue());
        } catch (Exception e) {
            throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
        }
    }
}
