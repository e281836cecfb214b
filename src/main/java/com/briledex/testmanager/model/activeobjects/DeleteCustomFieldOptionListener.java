package com.briledex.testmanager.model.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.mapper.DeleteRelationshipListener;

import net.java.ao.Query;

/**
 * Listener for DELETE operations of {@link CustomFieldOptionEntity}
 *
 */
public class DeleteCustomFieldOptionListener extends DeleteRelationshipListener {

    /**
     * Runs with the id of the option being deleted; that option row must still be found, since the
     * first match is read without a length check.
     */
    @Override
    public void onDelete(Object entityId, ActiveObjects activeObjects) {
        CustomFieldOptionEntity customFieldOption =
                activeObjects.find(CustomFieldOptionEntity.class, Query.select().where("ID = ?", entityId))[0];

        if (customFieldOption.getCustomField().getType().equals(CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST)) {
            // multi choice values are stored as dash separated option ids, e.g. "-1-2-"
            String valueId = "-" + entityId + "-";

            CustomFieldValueEntity[] values = activeObjects.find(CustomFieldValueEntity.class,
                    Query.select().where("CUSTOM_FIELD_ID = ? AND STRING_VALUE like ?",
                            customFieldOption.getCustomField().getID(), "%" + valueId + "%"));

            if (values.length > 0) {
                for (CustomFieldValueEntity value : values) {
                    // Replacing "-id-" with a single "-" keeps the neighbours' separators, e.g.
                    // "-1-2-3-" without 2 becomes "-1-3-".
                    value.setStringValue(value.getStringValue().replace(valueId, "-"));
                    // A lone "-" means no options are left, so the value row is deleted instead of
                    // saved.
                    if (value.getStringValue().equals("-")) {
                        activeObjects.delete(value);
                    } else {
                        value.save();
                    }
                }
            }
        } else {
            // Other field types hold a single option id in INT_VALUE, so only this field's values
            // are matched; the cast requires entityId to be an Integer, else ClassCastException.
            activeObjects.deleteWithSQL(CustomFieldValueEntity.class, "CUSTOM_FIELD_ID = ? AND INT_VALUE = ?",
                    customFieldOption.getCustomField().getID(), (Integer) entityId);
        }
    }
}
