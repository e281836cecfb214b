/*
 * Selects which configured field mappings target given TestCaseFieldParser fields. It matches each
 * mapping's matchedFieldName against the parser's lower camel field name.
 */
package com.zaldaria.atm.fileimporter.databuilder;

import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataBuilderUtils {

    public static ArrayList<FieldMappingElement> filterFieldMappings(final List<FieldMappingElement> fieldMappings, List<TestCaseFieldParser> targetParsers) {
        ArrayList<String> fieldNames = new ArrayList<>();
        for (TestCaseFieldParser targetParser : targetParsers) {
            fieldNames.add(targetParser.getFieldName());
        }
        // Mappings keep their original order, and the filtered view is copied into a new list; a
        // mapping with a null matchedFieldName never matches, since no parser field name is null.
        return new ArrayList<>(Collections2.filter(fieldMappings,
                fieldMapping -> fieldNames.contains(fieldMapping.matchedFieldName)));
    }

    public static FieldMappingElement filterFieldMappings(List<FieldMappingElement> fieldMappings, TestCaseFieldParser targetParser) {
        ArrayList<FieldMappingElement> fieldMappingElements = filterFieldMappings(fieldMappings, Arrays.asList(targetParser));
        // When no mapping targets the parser the result is null rather than an empty list; with
        // several matches the first in list order wins.
        if (fieldMappingElements.isEmpty()) {
            return null;
        }
        return fieldMappingElements.get(0);
    }
}
