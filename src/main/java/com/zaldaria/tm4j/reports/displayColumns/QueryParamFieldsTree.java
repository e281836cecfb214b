/*
 * Holds the top-level requested fields of a tree, which callers fill by mutating the returned
 * list.
 */
package com.zaldaria.tm4j.reports.displayColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the requested-fields tree: the top-level fields, each with its nested fields.
 */
public class QueryParamFieldsTree {

    /**
     * Starts empty and is never replaced, so every caller shares this one list instance.
     */
    private final List<QueryParamField> fields = new ArrayList<>();

    /**
     * Returns the live list. The tree builder adds the top-level fields through it.
     */
    public List<QueryParamField> getFields() {
        return fields;
    }
}
