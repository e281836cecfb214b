/*
 * Appends an ORDER BY clause to a TQL string from a request parameter of the form field:direction.
 * Plain fields map to testCase fields through a fixed table. Parameters starting with CF_ name a
 * custom field by numeric id, and its name is read from the custom field table through the
 * accessor.
 */
package com.zaldaria.tm4j.tql.helpers;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.sql.SQLQuery;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * TestCase Order By parser which attaches order by clause on supplied tql
 */
public class TestCaseOrderByQueryString {
    private String queryParam;

    /**
     * Maps the field part of the parameter to the TQL field it sorts by; for example, priority
     * maps to testCase.priorityIndex.
     */
    private Map<String, String> mapping = new HashMap<String, String>() {{
        put("id", "testCase.id");
        put("key", "testCase.key");
        put("name", "testCase.name");
        put("owner", "testCase.ownerKey");
        put("priority", "testCase.priorityIndex");
        put("component", "testCase.componentId");
        put("status", "testCase.statusIndex");
        put("estimatedTime", "testCase.estimatedTime");
        put("lastTestResultStatus", "testCase.lastTestResultStatusIndex");
        put("createdBy", "testCase.createdByKey");
        put("createdOn", "testCase.createdOn");
        put("updatedBy", "testCase.updatedByKey");
        put("updatedOn", "testCase.updatedOn");
        put("version", "testCase.version");
    }};

    public TestCaseOrderByQueryString(String queryParam) {
        this.queryParam = queryParam;
    }

    public static TestCaseOrderByQueryString valueOf(String queryParam) throws java.lang.NumberFormatException {
        return new TestCaseOrderByQueryString(queryParam);
    }

    /**
     * True for a null or empty parameter, so callers can check it before addToTQL, which splits
     * the parameter without checking.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(this.queryParam);
    }

    public String addToTQL(String tql, TQLDatabaseAccessor databaseAccessor) {
        // The parameter must contain a colon. For example, name:asc gives ORDER BY testCase.name
        // ASC, appended after a single space.
        String[] orderBySplit = this.queryParam.split(":");
        String orderByFieldName = orderBySplit[0];
        String orderByDirection = orderBySplit[1];

        String orderByClause = isCustomField(this.queryParam)
                ? formatForCustomField(databaseAccessor, orderByFieldName, orderByDirection)
                : String.format("ORDER BY %s %s", mapping.get(orderByFieldName), orderByDirection.toUpperCase());

        // Only a custom field whose name is not found yields no clause, and the TQL is then
        // returned unchanged.
        if (StringUtils.isEmpty(orderByClause)) {
            return tql;
        }

        return String.format("%s %s", tql, orderByClause);
    }

    private String formatForCustomField(TQLDatabaseAccessor databaseAccessor, String orderByFieldName, String orderByDirection) {
        String customFieldName = findCustomFieldName(orderByFieldName, databaseAccessor);

        return StringUtils.isEmpty(customFieldName)
                ? null
                : String.format("ORDER BY testCase.\"%s\" %s", customFieldName, orderByDirection.toUpperCase());
    }

    private String findCustomFieldName(String orderByFieldName, TQLDatabaseAccessor databaseAccessor) {
        // The id is the text after the first underscore, so CF_12 gives 12, and non-numeric text
        // throws NumberFormatException.
        final Integer customFieldId = new Integer(orderByFieldName.substring(orderByFieldName.indexOf("_") + 1));

        // Returns the name from the first matching custom field row, or null when no row matches.
        return databaseAccessor.run(sqlQueryFactory -> (String) ((SQLQuery) ((SQLQuery) sqlQueryFactory
                .select(TQLTables.CUSTOM_FIELD.name())
                .from(TQLTables.CUSTOM_FIELD))
                .where(TQLTables.CUSTOM_FIELD.id().eq(customFieldId)))
                .fetchFirst()
        );
    }

    private boolean isCustomField(String queryParam) {
        return queryParam.startsWith("CF_");
    }
}
