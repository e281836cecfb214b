/*
 * Builds the public API "parameters" value of a test case from its test data sets. The value is a
 * map with two lists. "variables" holds one description per distinct entry name, type and data
 * set. "entries" holds one name-to-value map per data set row. The reverse direction, from value
 * back to entity, yields null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.RawEntity;

public class TestDataFieldMappingRuleForPublicApi implements FieldMappingRule {
    
    @Override
    public String getFieldName() {
        return "parameters";
    }
    
    @Override
    public String getMappedFieldName() {
        return "parameters";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The cast assumes this rule is only registered for test case entities; any other entity
        // type throws ClassCastException here.
        TestCaseEntity testCase = (TestCaseEntity) entity;
        Map<Object, Object> parameters = new HashMap<>();
        parameters.put("variables", extractVariables(testCase.getTestData()));
        parameters.put("entries", extractEntries(testCase.getTestData()));
        return parameters;
    }

    /**
     * Gives one map per test data set, in array order. Each map goes from entry name to entry
     * value. If two entries in one set share a name, the later one overwrites the earlier.
     */
    private List extractEntries(TestDataEntity[] parameters) {
        return Arrays.stream(parameters)
                .map(testCaseParameterSet -> new HashMap() {{
                    Arrays.stream(testCaseParameterSet.getEntries())
                            .forEach(entry -> put(entry.getName(), getValueForEntry(entry)));
                }})
                .collect(Collectors.toList());
    }
    
    private String getValueForEntry(TestDataEntryEntity entry) {
        // A data set item wins over free text. An entry linked to an item named "Chrome" yields
        // "Chrome", whatever its own value field holds.
        return entry.getDataSetItem() == null ? entry.getValue() : entry.getDataSetItem().getName(); 
    }

    /**
     * Flattens the entries of all sets and sorts them by index, entries without one last.
     * distinct() compares the maps by content, so a name that repeats with the same type and data
     * set in every row becomes one variable. The kept copy is the first in index order.
     */
    private List extractVariables(TestDataEntity[] parameters) {
        return Arrays.stream(parameters)
                .map(testCaseParameterSet -> testCaseParameterSet.getEntries())
                .flatMap(entries -> Arrays.stream(entries))
                .sorted(Comparator.comparing(entry -> entry.getIndex(), Comparator.nullsLast(Comparator.<Integer>naturalOrder())))
                .map(entry -> new HashMap() {{
                    // Example: "browser" backed by a data set named "Browsers" becomes {name, type
                    // DATA_SET, dataSet "Browsers"}. A free-text "browser" becomes {name, type
                    // FREE_TEXT} with no dataSet key. If both occur, the two maps differ, so both
                    // survive distinct().
                    put("name", entry.getName());
                    if (entry.getDataSetItem() != null) {
                        put("type", TestDataEntryEntity.Type.DATA_SET);
                        put("dataSet", entry.getDataSetItem().getDataSet().getName());
                    } else {
                        put("type", TestDataEntryEntity.Type.FREE_TEXT);
                    }
                }})
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
    
}
