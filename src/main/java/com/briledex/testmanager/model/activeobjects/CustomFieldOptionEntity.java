/*
 * One selectable option of a custom field, with a name, an index and an archived flag. Its setter
 * for the owning field names DeleteCustomFieldOptionListener in @DeleteEntityOnSettingNull.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("CustomFieldOption")
@Preload
public interface CustomFieldOptionEntity extends Entity {
    String getName();
    void setName(String name);

    Integer getIndex();
    void setIndex(Integer index);

    Boolean getArchived();
    void setArchived(Boolean archived);

    CustomFieldEntity getCustomField();

    @DeleteEntityOnSettingNull(listener = DeleteCustomFieldOptionListener.class)
    void setCustomField(CustomFieldEntity customField);
}
