/*
 * One changed field within a history event, with the old and new values stored as unlimited-length
 * strings and the custom field type recorded next to them.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ChangeHistoryItem")
public interface ChangeHistoryItemEntity extends Entity {

    ChangeHistoryEntity getChangeHistory();
    void setChangeHistory(ChangeHistoryEntity parent);

    String getFieldName();
    void setFieldName(String fieldName);

    String getOriginalValue();
    @StringLength(StringLength.UNLIMITED)
    void setOriginalValue(String originalValue);

    String getNewValue();
    @StringLength(StringLength.UNLIMITED)
    void setNewValue(String newValue);

    void setCustomFieldType(CustomFieldEntity.CustomFieldType customFieldType);

    CustomFieldEntity.CustomFieldType getCustomFieldType();
}
