/*
 * Resolves KQL field names to columns qualified with the testPlan prefix, through the
 * KQLTranslator base-class hooks. Fixed names come from a lookup table. Custom names are accepted
 * only after the database, queried through TQLDatabaseAccessor, confirms that a test-plan custom
 * field with that name exists. Both hooks return null for names they cannot resolve.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.querydsl.core.Tuple;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class TestPlanKQLTranslator extends KQLTranslator {

    /**
     * The table is a raw-typed Commons Collections map, so it has no generic parameters. It has no
     * entry for keyName, estimatedTime, folderId, priority, component or createdOn, so those names
     * resolve to null here.
     */
    private final Map<String, String> fieldNameMapping = new HashedMap() {{
        put("projectKey", "testPlan.projectKey");
        put("key", "testPlan.key");
        put("name", "testPlan.name");
        put("owner", "testPlan.ownerKey");
        put("folder", "testPlan.folderName");
        put("status", "testPlan.statusName");
        put("labels", "testPlan.labelName");
        put("issueKeys", "testPlan.issueKey");
    }};

    private TQLDatabaseAccessor databaseAccessor;

    public TestPlanKQLTranslator(TQLDatabaseAccessor databaseAccessor, KQLParser kqlParser) {
        super(kqlParser);
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    protected String fieldNameForCustomField(KQLField kqlField) {
        Tuple customField = loadCustomField(kqlField);
        if(customField == null)
            return null;

        // The returned column uses the KQL name, while the existence check matched on the custom
        // field name.
        return "testPlan."+kqlField.getName();
    }

    @Override
    protected String fieldNameForRegularField(KQLField kqlField) {
        return fieldNameMapping.get(kqlField.getName());
    }

    private Tuple loadCustomField(KQLField kqlField) {
        // Filtering by the TEST_PLAN category stops a test-case custom field with the same name
        // from matching; the result is null when no row matches.
        return databaseAccessor.run(connection ->
                connection.select(
                        TQLTables.CUSTOM_FIELD.id(),
                        TQLTables.CUSTOM_FIELD.type(),
                        TQLTables.CUSTOM_FIELD.category())
                    .from(TQLTables.CUSTOM_FIELD)
                    .where(TQLTables.CUSTOM_FIELD.category().eq(CustomFieldEntity.CustomFieldCategory.TEST_PLAN.toString()))
                    .where(TQLTables.CUSTOM_FIELD.name().eq(kqlField.getCustomFieldName()))
                    .fetchFirst());
    }

}
