/*
 * Reads a spreadsheet laid out as an ImportConfig describes and counts how often each status,
 * component, label and priority value appears. createDataMapping gets a reader from the factory
 * and keeps it in a field. readFieldValues then walks the rows, filling four raw lists that are
 * reduced to distinct values with counts. getValueFromFieldMapping reads from the reader's current
 * row, so it only gives a value after readRow. Rows whose trimmed name value is null are skipped
 * for every field.
 */
package com.zaldaria.atm.fileimporter.datamapping;

import com.zaldaria.atm.fileimporter.databuilder.DataBuilderUtils;
import com.zaldaria.atm.fileimporter.databuilder.TestCaseFieldParser;
import com.zaldaria.atm.fileimporter.elements.DataMappingElement;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReader;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReaderFactory;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExcelDataMapper implements DataMapper {
    /**
     * Only mappings whose matchedFieldName is one of these keys are read; the switch in
     * readFieldValues uses the same strings, so both must change together.
     */
    private static final List<String> fieldsThatNeedsMapping = Arrays.asList("statusId", "componentId", "labels", "priorityId");
    /**
     * Replaced on each createDataMapping call and used by the helper methods, which expect it to
     * hold the reader for the current call.
     */
    private SpreadsheetFileReader fileReader;
    private final SpreadsheetFileReaderFactory fileReaderFactory;

    public ExcelDataMapper(SpreadsheetFileReaderFactory fileReaderFactory) {
        this.fileReaderFactory = fileReaderFactory;
    }

    @Override
    public DataMappingElement createDataMapping(File file, ImportConfig importConfig) throws IOException, InvalidFormatException {
        // Must run before readFieldValues and getValueFromFieldMapping, which reach the reader
        // only through the field.
        createFileReader(importConfig);
        DataMappingElement dataMappings = new DataMappingElement();
        List<FieldMappingElement> fieldMappings = importConfig.fieldMappings;
        FieldMappingElement nameFieldMapping = DataBuilderUtils.filterFieldMappings(fieldMappings, TestCaseFieldParser.NAME);
        // The name column decides which rows are counted, so without it the method stops before
        // the file is opened.
        if (nameFieldMapping == null) {
            throw new IllegalStateException("Column name need to be mapped to create data mapping.");
        }
        // Keeps only mappings for the four fields; if none are mapped, readFieldValues returns at
        // once and all four result lists stay empty.
        List<FieldMappingElement> fieldsToMap = new ArrayList<>(Collections2.filter(fieldMappings,
                fieldMapping -> fieldsThatNeedsMapping.contains(fieldMapping.matchedFieldName)));
        List<String> labelList = new ArrayList<>(), componentList = new ArrayList<>(), statusList = new ArrayList<>(),
                priorityList = new ArrayList<>();
        readFieldValues(fieldsToMap, labelList, componentList, statusList, priorityList, file, importConfig, nameFieldMapping);
        // The sets hold the distinct values, including null if any value read was null; each is
        // counted against its full list, so statuses [Open, Done, Open] give Open=2 and Done=1.
        Set<String> labelSet = new HashSet<>(labelList),
                componentSet = new HashSet<>(componentList),
                statusSet = new HashSet<>(statusList),
                prioritySet = new HashSet<>(priorityList);
        dataMappings.labels.addAll(DataMappingUtils.getNameAndOccurences(labelSet, labelList));
        dataMappings.components.addAll(DataMappingUtils.getNameAndOccurences(componentSet, componentList));
        dataMappings.statuses.addAll(DataMappingUtils.getNameAndOccurences(statusSet, statusList));
        dataMappings.priorities.addAll(DataMappingUtils.getNameAndOccurences(prioritySet, priorityList));
        return dataMappings;
    }

    private void createFileReader(ImportConfig importConfig) {
        fileReader = fileReaderFactory.create(importConfig);
    }

    private void readFieldValues(List<FieldMappingElement> fieldMappings, List<String> labelList, List<String> componentList,
                                 List<String> statusList, List<String> priorityList, File file, ImportConfig importConfig,
                                 FieldMappingElement nameFieldMapping) throws IOException, InvalidFormatException {
        // With nothing to count, the file is never loaded.
        if (fieldMappings.isEmpty()) {
            return;
        }
        fileReader.loadFile(file);
        // startRow is 1-based, so startRow 3 skips the 2 rows before it, while null or 1 skips
        // none.
        if (importConfig.startRowIsNotTheFirst()) {
            fileReader.skip(importConfig.startRow - 1);
        }
        // The header is read after the skip; when firstRowIsHeader holds, getValueFromFieldMapping
        // then looks columns up by header name.
        if (importConfig.firstRowIsHeader()) {
            fileReader.readHeader();
        }
        while (!fileReader.endOfFile()) {
            fileReader.readRow();
            // The name column acts as a row filter: when it is null the whole row is dropped and
            // none of its other columns are counted.
            String value = getValueFromFieldMapping(importConfig, nameFieldMapping);
            if (value == null) {
                continue;
            }
            for (FieldMappingElement fieldMapping : fieldMappings) {
                String valueFromFieldMapping = getValueFromFieldMapping(importConfig, fieldMapping);
                // Status, component and priority each add one entry per kept row, null included,
                // while labels add one entry per label in the cell.
                switch (fieldMapping.matchedFieldName) {
                    case "statusId":
                        statusList.add(valueFromFieldMapping);
                        break;
                    case "componentId":
                        componentList.add(valueFromFieldMapping);
                        break;
                    case "labels":
                        // A cell such as "a, b c" adds a and b_c; an empty or null cell adds
                        // nothing, unlike the other fields, which add null.
                        labelList.addAll(ExcelLabelHandler.handleLabelsValue(valueFromFieldMapping));
                        break;
                    case "priorityId":
                        priorityList.add(valueFromFieldMapping);
                        break;
                }
            }
        }
    }

    /**
     * With a header the mapping's name is a column title; without one it is a 1-based column
     * number as text, so "3" reads index 2, and non-numeric text throws NumberFormatException.
     */
    private String getValueFromFieldMapping(ImportConfig importConfig, FieldMappingElement nameFieldMapping) {
        String value = importConfig.firstRowIsHeader() ?
                fileReader.getValue(nameFieldMapping.name) :
                fileReader.getValue(Integer.valueOf(nameFieldMapping.name) - 1);
        return TestCaseFieldParser.trimValue(value);
    }
}
