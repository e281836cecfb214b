/*
 * Gives every label used by a test case the project ID of that test case. Labels shared across
 * projects are copied, same-named labels within one project are merged, and labels left without a
 * project are deleted at the end. Every TestCaseToLabelRelationship is visited once. projectCache
 * maps a project ID to the labels already settled for that project, keyed by name, and decides
 * whether a label is kept or merged. The entity tables are migrated first so the label's
 * PROJECT_ID column exists, and the task reports model version 26.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

/**
 * Labels available in a project don't depend on the project, while tagging a Test Case with a label,
 * they should be specific only to the project.
 * Models: Label Entities
 */
public class UT_23_LabelProjectId implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_23_LabelProjectId.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("26");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(LabelEntity.class);
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestCaseToLabelRelationship.class);

        // Fill missing LabelEntity.getProjectId, assign another one if project clash is found

        TestCaseToLabelRelationship[] testCaseToLabelRelationships = ao.find(TestCaseToLabelRelationship.class);

        log.debug("Found " + testCaseToLabelRelationships.length + " labels without project...");

        // Example: label 5 named ui is tagged on cases in projects 1 and 2. The first visit sets
        // label 5 to project 1; the second visit finds a clash, copies the label as label 9 and
        // sets label 9 to project 2. If a second label 6 named ui is used in project 1, it hits
        // the cache: its relationship moves to label 5 and label 6 loses its project.
        HashMap<Integer, Map<String, LabelEntity>> projectCache = new HashMap<>();
        for (TestCaseToLabelRelationship testCaseToLabelRelationship : testCaseToLabelRelationships) {
            LabelEntity label = testCaseToLabelRelationship.getLabel();
            Integer projectId = testCaseToLabelRelationship.getTestCase().getProjectId();
            if (label.getProjectId() != null && !label.getProjectId().equals(projectId)) {
                // Project clash: the label already belongs to another project's test cases, so
                // this test case gets a copy that is assigned to its own project below.
                label = copyLabel(ao, testCaseToLabelRelationship, label);
            }

            Map<String, LabelEntity> labelCache = projectCache.get(projectId);
            if (labelCache == null) {
                projectCache.put(projectId, updateAndCacheLabel(label, projectId, new HashMap<String, LabelEntity>()));
            } else {
                LabelEntity labelMatch = labelCache.get(label.getName());
                if (labelMatch != null) {
                    replaceLabelByMatch(testCaseToLabelRelationship, label, labelMatch);
                } else {
                    updateAndCacheLabel(label, projectId, labelCache);
                }
            }
        }

        // Runs after the loop, so it catches the labels merged away and any label whose project ID
        // was never set through a relationship.
        LabelEntity[] labelEntitiesWithoutProject = ao.find(LabelEntity.class, Query.select().where("PROJECT_ID IS NULL"));
        log.debug("Deleting " + labelEntitiesWithoutProject.length + " orphan labels...");
        for (LabelEntity labelEntity : labelEntitiesWithoutProject) {
            ao.delete(labelEntity); // Test Cases were already disconnected from labels
        }

        ao.flushAll();

        log.end();
    }

    private Map<String, LabelEntity> updateAndCacheLabel(LabelEntity label,
                                                         Integer projectId,
                                                         Map<String, LabelEntity> labelCache) {
        // Changes the given map and returns it, so a new map passed in becomes that project's
        // cache.
        label.setProjectId(projectId);
        label.save();
        labelCache.put(label.getName(), label);
        return labelCache;
    }

    private LabelEntity copyLabel(ActiveObjects ao, TestCaseToLabelRelationship testCaseToLabelRelationship, LabelEntity label) {
        // The copy carries only the name. The relationship is pointed at it here, and its project
        // ID is set afterwards by the caller's cache step.
        LabelEntity copy = ao.create(LabelEntity.class);
        copy.setName(label.getName());
        copy.save();
        testCaseToLabelRelationship.setLabel(copy);
        testCaseToLabelRelationship.save();
        return copy;
    }

    private void replaceLabelByMatch(TestCaseToLabelRelationship testCaseToLabelRelationship,
                                     LabelEntity label,
                                     LabelEntity labelMatch) {
        // If the relationship already points at the cached label, clearing that label's project
        // would turn the kept label into an orphan for the deletion pass.
        if (labelMatch.getID() == label.getID()) {
            return; // Avoid cleaning by mistake
        }
        testCaseToLabelRelationship.setLabel(labelMatch);
        testCaseToLabelRelationship.save();
        // The merged-away label keeps no project, which marks it for deletion once the loop ends.
        label.setProjectId(null);
        label.save();
    }

}
