/*
 * Replaces a user value in change history items, covering both the newValue and originalValue
 * columns. An item qualifies when its custom field type is USER_LIST or its field name starts with
 * FIELD_NAME_PREFIX, and the column in question equals the source. All four updates are queued as
 * a batch on one update clause and executed together inside a single database run. A
 * RuntimeException is logged and reported through the returned ErrorCollection rather than thrown.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeHistoryItemHandler {

    private static final Logger log = LoggerFactory.getLogger(ChangeHistoryItemHandler.class);

    /**
     * Matched with startsWith, so any field name that begins with this text qualifies, whatever
     * follows it.
     */
    private static final String FIELD_NAME_PREFIX = "TC_ITEM_ASSIGNED_TO";

    /**
     * Updates data in ChangeHistoryItem table
     * <p>
     * Solution: Replace occurrences
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // The batch holds four statements, in this order: newValue for USER_LIST rows,
            // originalValue for USER_LIST rows, then the same two columns for rows whose fieldName
            // has the prefix. Each column is matched on its own, so an item whose newValue and
            // originalValue both equal the source is rewritten in both. A row that meets both the
            // type and the prefix condition is caught by two statements; the later one no longer
            // matches because the value has already changed.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.CHANGE_HISTORY_ITEM)
                    .set(TQLTables.CHANGE_HISTORY_ITEM.newValue(), propertyChangeParameter.getTarget())
                    .where(TQLTables.CHANGE_HISTORY_ITEM.customFieldType().eq(CustomFieldEntity.CustomFieldType.USER_LIST.toString()).and(TQLTables.CHANGE_HISTORY_ITEM.newValue().eq(propertyChangeParameter.getSource())))
                    .addBatch()
                    .set(TQLTables.CHANGE_HISTORY_ITEM.originalValue(), propertyChangeParameter.getTarget())
                    .where(TQLTables.CHANGE_HISTORY_ITEM.customFieldType().eq(CustomFieldEntity.CustomFieldType.USER_LIST.toString()).and(TQLTables.CHANGE_HISTORY_ITEM.originalValue().eq(propertyChangeParameter.getSource())))
                    .addBatch()
                    .set(TQLTables.CHANGE_HISTORY_ITEM.newValue(), propertyChangeParameter.getTarget())
                    .where(TQLTables.CHANGE_HISTORY_ITEM.fieldName().startsWith(FIELD_NAME_PREFIX).and(TQLTables.CHANGE_HISTORY_ITEM.newValue().eq(propertyChangeParameter.getSource())))
                    .addBatch()
                    .set(TQLTables.CHANGE_HISTORY_ITEM.originalValue(), propertyChangeParameter.getTarget())
                    .where(TQLTables.CHANGE_HISTORY_ITEM.fieldName().startsWith(FIELD_NAME_PREFIX).and(TQLTables.CHANGE_HISTORY_ITEM.originalValue().eq(propertyChangeParameter.getSource())))
                    .addBatch()
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on ChangeHistoryItemEntity");
            errorCollection.addErrorMessage("Failed to update Change History Items");
        }

        return errorCollection;
    }
}
