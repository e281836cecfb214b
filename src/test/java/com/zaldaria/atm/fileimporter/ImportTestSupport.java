/*
 * Runs an upload through one import source in two steps. The source's file transformer reads the
 * bytes with the given directory, and the same source's data builder then turns the resulting file
 * and the config into a ProjectRoot. The other helpers build column mappings and steps, or flatten
 * a script into strings for assertions.
 */
package com.zaldaria.atm.fileimporter;

import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs an upload through an import source the way the import wizard does: the file transformer
 * first, then the data builder.
 */
final class ImportTestSupport {

    private ImportTestSupport() {
    }

    static ProjectRoot importFile(ImportSourceTransformer source, byte[] content, ImportConfig config, File dir) throws Exception {
        File file = source.getFileTransformer().executeTransformation(new ByteArrayInputStream(content), dir);
        return source.getDataBuilder().createProjectRoot(file, config);
    }

    static ProjectRoot importFile(ImportSourceTransformer source, String content, File dir) throws Exception {
        return importFile(source, content.getBytes(StandardCharsets.UTF_8), new ImportConfig(), dir);
    }

    /** A mapping of a column to a test case field, or to a custom field when fieldName is null. */
    static FieldMappingElement mapping(String column, String fieldName, String customFieldType) {
        FieldMappingElement mapping = new FieldMappingElement();
        mapping.name = column;
        mapping.matchedFieldName = fieldName;
        mapping.type = customFieldType;
        // A null fieldName gets a non-null custom field id, so the mapping points at a custom
        // field instead of a test case field.
        mapping.matchedCustomFieldId = fieldName == null ? 1 : null;
        return mapping;
    }

    /**
     * Each step is flattened to index:description=>expectedResult, for example "0:Open=>Form", so
     * a whole script compares as one list.
     */
    static List<String> steps(TestCaseElement testCase) {
        return testCase.getTestScriptElement().getSteps().stream()
                .map(step -> step.getIndex() + ":" + step.getDescription() + "=>" + step.getExpectedResult())
                .collect(Collectors.toList());
    }

    /**
     * The index is left unset; callers that need it set it themselves.
     */
    static TestScriptStepElement step(String description, String expectedResult) {
        TestScriptStepElement step = new TestScriptStepElement();
        step.setDescription(description);
        step.setExpectedResult(expectedResult);
        return step;
    }
}
