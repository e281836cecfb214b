/*
 * Replaces a user key stored as a custom field value, but only for values that belong to USER_LIST
 * custom fields. Matching rows are first selected by joining each value to its custom field, and
 * then a batch update keyed by row id writes the target value. Both steps run inside one database
 * run. A RuntimeException is logged and reported through the returned ErrorCollection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.querydsl.core.Tuple;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldValueHandler {

    private static final Logger log = LoggerFactory.getLogger(CustomFieldValueHandler.class);

    /**
     * Fetches user list values equal to originalValue in CustomFieldValue table
     */
    private static List<Tuple> fetchCustomFieldValues(DatabaseConnection dbConnection, String originalValue) {
        // The inner join brings in the custom field, so the field's USER_LIST type decides
        // eligibility rather than anything on the value row. The two where calls are combined with
        // AND, so a row must satisfy both.
        return dbConnection.select(TQLTables.CUSTOM_FIELD_VALUE.id(), TQLTables.CUSTOM_FIELD_VALUE.stringValue(), TQLTables.CUSTOM_FIELD_VALUE.customFieldId()).from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD.type().eq(CustomFieldEntity.CustomFieldType.USER_LIST.toString()))
                .where(TQLTables.CUSTOM_FIELD_VALUE.stringValue()
                        .isNotNull()
                        .and(TQLTables.CUSTOM_FIELD_VALUE.stringValue().eq(originalValue)))
                .innerJoin(TQLTables.CUSTOM_FIELD_VALUE.customField(), TQLTables.CUSTOM_FIELD)
                .fetch();
    }

    /**
     * Updates userKey in CustomFieldValue table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            databaseAccessor.run(databaseConnection -> {
                // Selection comes first because the type filter lives on the joined custom field
                // table, while the update below works only on CUSTOM_FIELD_VALUE rows, targeting
                // each by id.
                List<Tuple> customFieldValues = fetchCustomFieldValues(databaseConnection, propertyChangeParameter.getSource());
                SQLUpdateClause update = databaseConnection.update(TQLTables.CUSTOM_FIELD_VALUE);
                // When no value matches, the lambda returns null and no UPDATE is issued. The
                // caller then receives an empty ErrorCollection.
                if (customFieldValues.isEmpty()) {
                    return null;
                }
                // Each fetched tuple adds one batched statement keyed on its id. For example,
                // three matching rows with ids 4, 9 and 12 produce three statements that are
                // executed together.
                customFieldValues
                        .stream()
                        .forEach(tuple -> update.set(TQLTables.CUSTOM_FIELD_VALUE.stringValue(), propertyChangeParameter.getTarget())
                                .where(TQLTables.CUSTOM_FIELD_VALUE.id().eq(tuple.get(TQLTables.CUSTOM_FIELD_VALUE.id())))
                                .addBatch());
                // The affected-row count returned here goes back through the database run, and
                // execute does not use it.
                return update.execute();
            });
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on CustomFieldValueEntity");
            errorCollection.addErrorMessage("Failed to update Custom Field Values");
        }

        return errorCollection;

    }
}
