/*
 * Resolves field names from parsed KQL queries to column names qualified with the testCase prefix,
 * through two hooks of the KQLTranslator base class. Regular fields are looked up in a fixed
 * table. A custom field is first checked against the custom-field table through the injected
 * TQLDatabaseAccessor, and it is accepted only when a field of the test-case category with that
 * name exists. Both hooks return null for names they cannot resolve.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.querydsl.core.Tuple;

import java.util.HashMap;
import java.util.Map;

public class TestCaseKQLTranslator extends KQLTranslator {

    /**
     * Keys are the field names accepted from KQL. Several values differ from their key: owner maps
     * to testCase.ownerKey, folder to testCase.folderName and labels to testCase.labelName.
     */
    private final Map<String, String> fieldNameMapping = new HashMap<String, String>() {{
        put("projectKey", "testCase.projectKey");
        put("key", "testCase.key");
        put("name", "testCase.name");
        put("keyName", "testCase.keyName");
        put("owner", "testCase.ownerKey");
        put("estimatedTime", "testCase.estimatedTime");
        put("folder", "testCase.folderName");
        put("folderId", "testCase.folderTreeId");
        put("status", "testCase.statusName");
        put("priority", "testCase.priorityName");
        put("component", "testCase.componentName");
        put("createdOn", "testCase.createdOn");
        put("labels", "testCase.labelName");
        put("issueKeys", "testCase.issueKey");
    }};

    private TQLDatabaseAccessor databaseAccessor;

    public TestCaseKQLTranslator(TQLDatabaseAccessor databaseAccessor, KQLParser kqlParser) {
        super(kqlParser);
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    protected String fieldNameForCustomField(KQLField kqlField) {
        Tuple customField = loadCustomField(kqlField);
        // A lookup miss means no test-case custom field has that name, so the field is treated as
        // unknown.
        if(customField == null)
            return null;

        // The lookup used getCustomFieldName, but the returned column is built from getName.
        return "testCase."+kqlField.getName();
    }

    @Override
    protected String fieldNameForRegularField(KQLField kqlField) {
        // Any name absent from the table yields null.
        return fieldNameMapping.get(kqlField.getName());
    }

    private Tuple loadCustomField(KQLField kqlField) {
        // The caller only needs to know whether a row exists; fetchFirst returns the first
        // matching row or null, so duplicate names in the category cause no error.
        return databaseAccessor.run(connection ->
                connection.select(
                        TQLTables.CUSTOM_FIELD.id(),
                        TQLTables.CUSTOM_FIELD.type(),
                        TQLTables.CUSTOM_FIELD.category())
                    .from(TQLTables.CUSTOM_FIELD)
                    .where(TQLTables.CUSTOM_FIELD.category().eq(CustomFieldEntity.CustomFieldCategory.TEST_CASE.toString()))
                    .where(TQLTables.CUSTOM_FIELD.name().eq(kqlField.getCustomFieldName()))
                    .fetchFirst());
    }

}
