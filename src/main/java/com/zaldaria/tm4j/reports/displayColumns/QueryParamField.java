/*
 * One node of a requested-fields tree: a name plus a mutable list of child nodes that the tree
 * builder fills in place through getFields; a leaf keeps an empty list.
 */
package com.zaldaria.tm4j.reports.displayColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class QueryParamField {

    private final String name;

    private final List<QueryParamField> fields = new ArrayList<>();

    public QueryParamField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<QueryParamField> getFields() {
        return fields;
    }

    /**
     * Get a list of names in {@link QueryParamField#getFields()} list
     * @return a list of names
     */
    public List<String> getFieldNames() {
        // Only the direct children's names, not deeper levels.
        return getFields().stream()
                .map(QueryParamField::getName)
                .collect(Collectors.toList());
    }
}
