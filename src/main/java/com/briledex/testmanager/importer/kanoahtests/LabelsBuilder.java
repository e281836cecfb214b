/*
 * Links each imported test case to project labels chosen through the configured label mappings.
 * build maps each of the element's label names to a mapped label name, finds or creates that label
 * and prepares an unlinked relationship row for it. save then attaches every prepared row to the
 * given test case. Labels are cached by name for the builder's lifetime, so one label is found or
 * created once per import. Call build and save in that order for each test case.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.elements.GenericDataElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class LabelsBuilder {

    private ActiveObjects activeObjects;
    private ImportConfig importConfig;
    private List<TestCaseToLabelRelationship> testCaseToLabelRelationships;
    /**
     * Keyed by label name and kept across test cases, so a label created for one test case is
     * reused by later ones without another query.
     */
    private final Map<String, LabelEntity> labelCache = new HashMap<>();

    private LabelsBuilder() {
    }

    public static LabelsBuilder create(ActiveObjects activeObjects, ImportConfig importConfig) {
        LabelsBuilder labelsBuilder = new LabelsBuilder();
        labelsBuilder.activeObjects = activeObjects;
        labelsBuilder.importConfig = importConfig;
        return labelsBuilder;
    }

    /**
     * Replaces the pending relationships on every call. A test case with no labels is mapped as a
     * single null label, so it gets a label only when a mapping entry's name is also null.
     */
    public LabelsBuilder build(TestCaseElement testCaseElement) {
        List<GenericDataElement> labelsConfig = importConfig.dataMappings.labels;
        testCaseToLabelRelationships = new ArrayList<>();
        if (testCaseElement.getLabels().isEmpty()) {
            handleLabelMapping(labelsConfig, null);
        }
        for (String label : testCaseElement.getLabels()) {
            handleLabelMapping(labelsConfig, label);
        }
        return this;
    }

    private void handleLabelMapping(List<GenericDataElement> labelsConfig, String label) {
        List<String> labelsNames = BuilderUtils.getStringListBasedOnObjectAttribute(labelsConfig);
        // The position in the name list indexes the config list, so the two must align. A label
        // without a mapping, or a mapping without a match, adds no relationship.
        int labelPosition = labelsNames.indexOf(label);
        if (labelPosition < 0) {
            return;
        }
        GenericDataElement labelConfig = labelsConfig.get(labelPosition);
        if (labelConfig.match == null) {
            return;
        }
        LabelEntity foundLabel = findLabel(labelConfig.match);
        if (foundLabel == null) {
            foundLabel = activeObjects.create(LabelEntity.class);
            foundLabel.setName(labelConfig.match);
            foundLabel.setProjectId(importConfig.projectId);
            foundLabel.save();
            labelCache.put(foundLabel.getName(), foundLabel);
        }

        // The relationship is created here without a test case and is only linked in save.
        TestCaseToLabelRelationship testCaseToLabel = activeObjects.create(TestCaseToLabelRelationship.class);
        testCaseToLabel.setLabel(foundLabel);
        testCaseToLabelRelationships.add(testCaseToLabel);
    }

    private LabelEntity findLabel(String labelName) {
        LabelEntity cachedLabel = labelCache.get(labelName);
        if (cachedLabel != null) {
            return cachedLabel;
        }
        LabelEntity[] foundLabels = activeObjects.find(LabelEntity.class,
                Query.select().where("PROJECT_ID = ? AND NAME = ?", importConfig.projectId, labelName));

        // Only the first label found with this name in the project is used, and only a found label
        // is cached.
        LabelEntity foundLabel = foundLabels.length > 0 ? foundLabels[0] : null;
        if (foundLabel != null) {
            labelCache.put(foundLabel.getName(), foundLabel);
        }
        return foundLabel;
    }

    public void save(TestCaseEntity testCase) {
        for (TestCaseToLabelRelationship testCaseToLabelRelationship : testCaseToLabelRelationships) {
            testCaseToLabelRelationship.setTestCase(testCase);
            testCaseToLabelRelationship.save();
        }
    }

}
