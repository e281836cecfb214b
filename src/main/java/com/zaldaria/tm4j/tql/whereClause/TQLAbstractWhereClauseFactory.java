/*
 * Turns one parsed TQL condition into the where-clause object that adds its filter to a query. A
 * standard field is looked up by its full name in a map that a subclass supplies. A custom field
 * is looked up in the custom-field table and then handed to a builder chosen by its category,
 * along with the matching field ids. The category comes from the field's alias, and the lookup
 * uses the condition's project ids and skips archived fields. The database accessor must be set
 * before any custom field is resolved, and the mapping before any standard field, or the call
 * fails on null.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldCategory;
import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLField;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class TQLAbstractWhereClauseFactory implements TQLWhereClauseFactory {

    protected TQLDatabaseAccessor databaseAccessor;
    /**
     * Keyed by TQLField.getFullName; a name with no entry makes factory return null rather than
     * throw.
     */
    private Map<String, TQLWhereClause> whereClauseFieldMapping;

    @Override
    public void setDatabaseAccessor(TQLDatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public TQLWhereClause factory(TQLCondition condition) {
        TQLField field = condition.getField();
        TQLWhereClause tqlWhereClause;
        if (field.isCustom()) {
            tqlWhereClause = getCustomFieldWhereClause(condition);
        } else {
            // Returns null when the full name has no entry in the map, so callers must handle a
            // null clause.
            tqlWhereClause = whereClauseFieldMapping.get(field.getFullName());
        }
        return tqlWhereClause;
    }

    /**
     * Returns null in three cases: no category matches the alias, no row is found, or the first
     * row's category matches none of the four checked below.
     */
    private TQLWhereClause getCustomFieldWhereClause(TQLCondition condition) {
        List<Tuple> customFields = findCustomFields(condition);
        if (customFields != null && !customFields.isEmpty()) {
            // The first row fixes the type used for the whole result. Rows of any other type are
            // dropped, so rows typed X, Y, X keep only the first and third ids.
            Tuple customField = customFields.get(0);
            List<Long> customFieldIds = customFields.stream()
                .filter(t -> t.get(TQLTables.CUSTOM_FIELD.type()).equals(customField.get(TQLTables.CUSTOM_FIELD.type())))
                .map(t -> t.get(TQLTables.CUSTOM_FIELD.id()).toString())
                .map(Long::valueOf)
                .collect(Collectors.toList());
            // Enum valueOf throws IllegalArgumentException if the stored type string is not an
            // exact constant name.
            CustomFieldType customFieldType = CustomFieldType.valueOf(customField.get(TQLTables.CUSTOM_FIELD.type()));
            // Every row was filtered on the queried category, so the branch taken follows the
            // field's alias; a test result alias arrives here as TEST_EXECUTION.
            if (customField.get(TQLTables.CUSTOM_FIELD.category()).equals(CustomFieldCategory.TEST_PLAN.toString())) {
                return whereClauseForTestPlanCustomField(customFieldType, customFieldIds);
            }
            if (customField.get(TQLTables.CUSTOM_FIELD.category()).equals(CustomFieldCategory.TEST_CASE.toString())) {
                return whereClauseForTestCaseCustomField(customFieldType, customFieldIds);
            }
            if (customField.get(TQLTables.CUSTOM_FIELD.category()).equals(TQLConstants.CustomFieldCategory.TEST_RUN.toString())) {
                return whereClauseForTestRunCustomField(customFieldType, customFieldIds);
            }
            if (customField.get(TQLTables.CUSTOM_FIELD.category()).equals(CustomFieldCategory.TEST_EXECUTION.toString())) {
                return whereClauseForTestResultCustomField(customFieldType, customFieldIds);
            }
        }
        return null;
    }

    private List<Tuple> findCustomFields(TQLCondition condition) {
        TQLField field = condition.getField();
        String fieldNameWithoutAlias = field.getNameWithoutAlias();
        String category = getCustomFieldCategory(field);
        // No recognised alias means no category to filter on, so the query is skipped and the
        // caller returns null.
        if (category == null) {
            return null;
        }

        // The name must match exactly. A field with the same name in several of the condition's
        // projects yields one row per project, and each row's id ends up in the id list.
        return databaseAccessor.run(sqlQueryFactory ->
            sqlQueryFactory
                .select(
                    TQLTables.CUSTOM_FIELD.id(),
                    TQLTables.CUSTOM_FIELD.type(),
                    TQLTables.CUSTOM_FIELD.category()
                )
                .from(TQLTables.CUSTOM_FIELD)
                .where(TQLTables.CUSTOM_FIELD.category().eq(category))
                .where(TQLTables.CUSTOM_FIELD.name().eq(fieldNameWithoutAlias))
                .where(TQLTables.CUSTOM_FIELD.projectId().in(condition.getProjectIds()))
                .where(TQLTables.CUSTOM_FIELD.archived().isFalse())
                .fetch()
        );
    }

    /**
     * Aliases are checked in a fixed order (case, run, plan, result), and the first match wins.
     */
    private String getCustomFieldCategory(TQLField field) {
        if (field.isAliasForTestCase()) {
            return CustomFieldCategory.TEST_CASE.toString();
        }
        if (field.isAliasForTestRun()) {
            return CustomFieldCategory.TEST_RUN.toString();
        }
        if (field.isAliasForTestPlan()) {
            return CustomFieldCategory.TEST_PLAN.toString();
        }
        if (field.isAliasForTestResult()) {
            return CustomFieldCategory.TEST_EXECUTION.toString();
        }
        return null;
    }

    /**
     * The factory reads this map on every standard-field call, so a subclass must set it before
     * its first use.
     */
    protected void setWhereClauseFieldMapping(Map<String, TQLWhereClause> whereClauseFieldMapping) {
        this.whereClauseFieldMapping = whereClauseFieldMapping;
    }

    protected Map<String, TQLWhereClause> getWhereClauseFieldMapping() {
        return whereClauseFieldMapping;
    }

    /**
     * Overridable default shared by all subclasses; the accessor is passed along so the built
     * clause can run its own queries.
     */
    protected TQLWhereClause whereClauseForTestCaseCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestCaseCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    protected TQLWhereClause whereClauseForTestResultCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestResultCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    /**
     * Package-private hooks: each subclass decides how test run and test plan custom fields are
     * filtered.
     */
    abstract TQLWhereClause whereClauseForTestRunCustomField(CustomFieldType customFieldType , List<Long> customFieldIds);
    abstract TQLWhereClause whereClauseForTestPlanCustomField(CustomFieldType customFieldType , List<Long> customFieldIds);
}
