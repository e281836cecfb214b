/*
 * Builds a ProjectRoot from a spreadsheet, turning each data row into either a new test case or an
 * extra step of the previous one. createProjectRoot stores the config and a reader from the
 * factory in fields that every helper reads. It then loads the file, skips leading rows and the
 * header, and walks the rows in order. A row with an empty name cell continues the last test case
 * with step fields only; any other row starts a test case from all mappings. Step indexes are
 * renumbered after every row, and TestCaseFieldParser uses them to tell when a new step begins.
 */
package com.zaldaria.atm.fileimporter.databuilder;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReader;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReaderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExcelDataBuilder implements DataBuilder {

    private final SpreadsheetFileReaderFactory fileReaderFactory;

    private ImportConfig importConfig;

    private SpreadsheetFileReader fileReader;

    public ExcelDataBuilder(SpreadsheetFileReaderFactory fileReaderFactory) {
        this.fileReaderFactory = fileReaderFactory;
    }

    @Override
    public ProjectRoot createProjectRoot(File file, ImportConfig importConfig) throws Exception {
        // The reader must exist before readTestCases runs; both the reader and the config fields
        // are replaced on every call.
        createFileReader(importConfig);
        this.importConfig = importConfig;
        ProjectRoot projectRoot = new ProjectRoot();
        readTestCases(file, projectRoot);
        return projectRoot;
    }

    private void createFileReader(ImportConfig importConfig) {
        this.fileReader = fileReaderFactory.create(importConfig);
    }

    private void readTestCases(File file, ProjectRoot projectRoot) throws IOException, InvalidFormatException {
        fileReader.loadFile(file);
        handleFileHeader();
        List<FieldMappingElement> fieldMappings = importConfig.fieldMappings;
        while (!fileReader.endOfFile()) {
            fileReader.readRow();
            if (isTestCaseExtraRow(fieldMappings)) {
                handleTestCaseExtraRow(fieldMappings, projectRoot);
            } else {
                handleTestCaseFirstRow(fieldMappings, projectRoot);
            }
        }
    }

    private void handleFileHeader() {
        if (importConfig.startRowIsNotTheFirst()) {
            // startRow is one-based, so a startRow of 3 skips the two rows above it before the
            // header or the data.
            fileReader.skip(importConfig.startRow - 1);
        }
        if (importConfig.firstRowIsHeader()) {
            // With a header, columns are later looked up by header name instead of by position.
            fileReader.readHeader();
        }
    }

    private boolean isTestCaseExtraRow(List<FieldMappingElement> fieldMappings) {
        ArrayList<FieldMappingElement> fieldMappingElements = DataBuilderUtils.filterFieldMappings(fieldMappings, Arrays.asList(TestCaseFieldParser.NAME));
        // Expects at least one mapping for the name field; a null name cell marks a continuation
        // row, so the name column alone decides where each test case starts.
        return getValueFromFile(fieldMappingElements.get(0).name) == null;
    }

    private String getValueFromFile(String name) {
        // Without a header the mapping name holds a one-based column number, so "3" reads index 2;
        // a non-numeric name throws NumberFormatException.
        return importConfig.firstRowIsHeader() ? fileReader.getValue(name) : fileReader.getValue(Integer.valueOf(name) - 1);
    }

    private void handleTestCaseExtraRow(List<FieldMappingElement> fieldMappings, ProjectRoot projectRoot) {
        Collection<FieldMappingElement> testScriptFieldMappings = DataBuilderUtils.filterFieldMappings(fieldMappings, Arrays.asList(
                TestCaseFieldParser.TEST_SCRIPT_STEP_BY_STEP_DESCRIPTION,
                TestCaseFieldParser.TEST_SCRIPT_STEP_BY_STEP_TEST_DATA,
                TestCaseFieldParser.TEST_SCRIPT_STEP_BY_STEP_EXPECTED_RESULT
        ));
        // If no step column is mapped, the continuation row is ignored, and so are all of its
        // other columns.
        if (testScriptFieldMappings.isEmpty()) {
            return;
        }
        // Continuation rows add to the most recently created test case.
        TestCaseElement lastTestCase = projectRoot.testCases.get(projectRoot.testCases.size() - 1);
        for (FieldMappingElement fieldMapping : testScriptFieldMappings) {
            handleFieldMapping(lastTestCase, fieldMapping);
        }
        // Indexing the new step closes it, so the next row's step values go into a fresh step
        // instead of overwriting this one.
        setStepIndexes(lastTestCase);
    }

    private void handleTestCaseFirstRow(List<FieldMappingElement> fieldMappings, ProjectRoot projectRoot) {
        TestCaseElement testCaseElement = new TestCaseElement();
        // Mappings run in configuration order, which matters for the script columns: the first
        // non-empty plain, BDD or step value decides the script type.
        for (FieldMappingElement fieldMapping : fieldMappings) {
            handleFieldMapping(testCaseElement, fieldMapping);
        }
        setStepIndexes(testCaseElement);
        projectRoot.testCases.add(testCaseElement);
    }

    private void handleFieldMapping(TestCaseElement testCaseElement, FieldMappingElement fieldMapping) {
        // A mapping set to a standard field takes precedence over a custom field id; a mapping
        // with neither is skipped.
        if (fieldMapping.matchedFieldName != null) {
            handleRegularField(getValueFromFile(fieldMapping.name), testCaseElement, fieldMapping);
        } else if (fieldMapping.matchedCustomFieldId != null) {
            handleCustomField(getValueFromFile(fieldMapping.name), testCaseElement, fieldMapping);
        }
    }

    private void setStepIndexes(TestCaseElement testCaseElement) {
        if (testCaseElement.getTestScriptElement() == null || testCaseElement.getTestScriptElement().getSteps() == null) {
            return;
        }
        List<TestScriptStepElement> steps = testCaseElement.getTestScriptElement().getSteps();
        // Indexes are zero-based positions in the step list, e.g. three steps get 0, 1 and 2.
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setIndex(i);
        }
    }

    private void handleRegularField(String fieldValue, TestCaseElement testCaseElement, FieldMappingElement fieldMapping) {
        // matchedFieldName is in lower camel case, e.g. "estimatedTime" selects ESTIMATED_TIME.
        TestCaseFieldParser fieldParser = TestCaseFieldParser.getParser(fieldMapping.matchedFieldName);
        fieldParser.setValue(testCaseElement, fieldValue);
    }

    private void handleCustomField(String fieldValue, TestCaseElement testCaseElement, FieldMappingElement fieldMapping) {
        // The configured date format, when present, is passed to each custom field; otherwise the
        // element's own default applies.
        CustomFieldElement customFieldElement = (importConfig.dateFormat != null) ? new CustomFieldElement(importConfig.dateFormat) : new CustomFieldElement();
        customFieldElement.setName(fieldMapping.name);
        customFieldElement.setType(fieldMapping.type);
        // A null isAccountId counts as false; account ids are stored as read, while other values
        // are trimmed and have newlines turned into breaks.
        if (fieldMapping.isAccountId != null && fieldMapping.isAccountId) {
            customFieldElement.setValueAid(fieldValue);
        } else {
            customFieldElement.setValue(TestCaseFieldParser.trimRichTextValue(fieldValue));
        }
        testCaseElement.getCustomFields().add(customFieldElement);
    }
}
