/*
 * Parses a field list such as "id,project(key,owner(name))" into a tree of QueryParamField nodes,
 * resolving nested groups innermost first by swapping each for a random placeholder before
 * splitting the top level on commas.
 */
package com.zaldaria.tm4j.reports.displayColumns;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParamFieldsTreeBuilder {

    /**
     * The bracketed part is a character class with no parentheses in it, so every match is an
     * innermost group.
     */
    public static final String NESTED_FIELD_REGEX = "[\\w\\-]+\\([[\\w\\-]+,?]+\\)";

    private String fields;

    public QueryParamFieldsTreeBuilder(String fields) {
        this.fields = new String(fields);
    }

    public QueryParamFieldsTree buildTree() {
        QueryParamFieldsTree fieldsTree = new QueryParamFieldsTree();

        // Must run before the split, since it removes the commas inside groups; the rewrite stays
        // in fields, so a second buildTree call sees only placeholders and returns them as plain
        // leaves.
        Map<String, QueryParamField> nestedFields = parseNestedFieldsTree();

        Arrays.asList(fields.split(","))
                .forEach(fieldName -> {
                    if (nestedFields.containsKey(fieldName)) {
                        fieldsTree.getFields().add(nestedFields.get(fieldName));
                    } else {
                        fieldsTree.getFields().add(new QueryParamField(fieldName));
                    }
                });

        return fieldsTree;
    }

    private Map<String, QueryParamField> parseNestedFieldsTree() {
        Map<String, QueryParamField> nestedFieldsTree = new HashMap<>();

        Pattern pattern = Pattern.compile(NESTED_FIELD_REGEX);
        Matcher nestedFieldMatcher = pattern.matcher(fields);

        // Tracing the example: "owner(name)" matches first and becomes placeholder u1, leaving
        // "id,project(key,u1)"; then "project(key,u1)" matches, its child u1 is found in the map
        // as the owner node, and the text becomes "id,u2". The matcher is rebuilt after each
        // rewrite because the string changed.
        while (nestedFieldMatcher.find()) {
            String matchedNestedField = nestedFieldMatcher.group();
            QueryParamField nestedField = createNestedField(matchedNestedField);

            List<String> nestedFieldProperties = parseNestedFieldsProperties(matchedNestedField);

            nestedFieldProperties.forEach(fieldName -> {
                if (nestedFieldsTree.containsKey(fieldName)) {
                    nestedField.getFields().add(nestedFieldsTree.get(fieldName));
                } else {
                    nestedField.getFields().add(new QueryParamField(fieldName));
                }
            });

            String nestedFieldPlaceholder = UUID.randomUUID().toString();
            nestedFieldsTree.put(nestedFieldPlaceholder, nestedField);
            fields = fields.replace(matchedNestedField, nestedFieldPlaceholder);

            nestedFieldMatcher = pattern.matcher(fields);
        }

        return nestedFieldsTree;
    }

    private List<String> parseNestedFieldsProperties(String nestedFieldText) {
        return Arrays.asList(nestedFieldText.replace(")", "")
                .split("\\(")[1]
                .split(","));
    }

    private QueryParamField createNestedField(String nestedField) {
        String[] split = nestedField.replace(")", "").split("\\(");
        return new QueryParamField(split[0]);
    }

}
