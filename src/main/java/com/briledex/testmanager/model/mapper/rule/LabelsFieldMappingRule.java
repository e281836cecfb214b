/*
 * Converts the labels of test cases and test plans in both directions. From entity to DTO there
 * are two paths. Given a batch, the first call loads the label links and label names of the whole
 * batch in two queries and answers later lookups from two in-memory indexes. Without a batch, it
 * reads the entity's labels through the reflective getter. From DTO to entity, it reconciles
 * stored labels with the incoming list of names. It finds or creates each label within the
 * entity's project, creates missing associations, removes associations whose names are gone, and
 * returns the resulting labels.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.TaggableEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanToLabelRelationship;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

import static net.java.ao.Query.select;

/**
 * A 'type conversion' rule for a 'labels' array type field.
 * Converts DTO objects's labels (for a test case or test plan) to their entities counterpart and vice versa.
 *
 */
public class LabelsFieldMappingRule implements FieldMappingRule {

    /**
     * Batch for preloading. The no-arg constructor leaves this null, which selects the reflective
     * path. Preloading only reads test-case label relationships, so a batch of test plans ends up
     * with empty label lists.
     */
    private TaggableEntity[] testCaseEntities;
    private ActiveObjects activeObjects;
    /**
     * Label ID to label name, filled by init's second query.
     */
    private HashMap<Integer, String> labelIndex;
    /**
     * Test case ID to its label IDs, filled by init's first query.
     */
    private HashMultimap<Integer, Integer> testCaseIndex;

    /**
     * Leaves every field null: no preloading, and activeObjects is never set. Writes then use the
     * ActiveObjects from the DTOMapper passed in.
     */
    public LabelsFieldMappingRule() {
    }

    public LabelsFieldMappingRule(TaggableEntity[] testCaseEntities, ActiveObjects activeObjects) {
        this.testCaseEntities = testCaseEntities;
        this.activeObjects = activeObjects;
    }

    @Override
    public String getFieldName() {
        return "labels";
    }

    @Override
    public String getMappedFieldName() {
        return "labels";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Does nothing without a batch, and on any call after the first.
        init();
        if (testCaseEntities == null) {
            LabelEntity[] labels = (LabelEntity[]) fieldGetterMethod.invoke(entity);
            // The getter must return LabelEntity[]. An empty array maps to null rather than to an
            // empty list.
            if (labels.length == 0) {
                return null;
            }
            // Lists.transform gives a lazy view, so each name is read from its entity when the
            // list is accessed.
            return Lists.transform(Arrays.asList(labels), new Function<LabelEntity,String>() {
                @Override
                public String apply(@Nullable LabelEntity label) {
                    return label.getName();
                }
            });
        }
        
        // An ID absent from the index gives an empty set, and so an empty list. Set order is not
        // defined, so the label order may vary.
        Set<Integer> labelIds = testCaseIndex.get(((TaggableEntity) entity).getID());
        ArrayList<String> labels = new ArrayList<>();
        for (Integer labelId : labelIds) {
            // A label ID whose name was not loaded would add null to the list.
            labels.add(labelIndex.get(labelId));
        }
        return labels;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) {
        TaggableEntity taggableEntity = (TaggableEntity) entity;
        // This is an unchecked cast: the DTO value must be a List of Strings, and a null value
        // fails in the loop below.
        List<String> labels = (List<String>) value;
        // A mutable copy, so additions and removals do not alter the array the entity returned.
        final List<LabelEntity> taggableEntityLabels = new ArrayList<>(Arrays.asList(taggableEntity.getLabels()));
        // A live view over taggableEntityLabels, so names added in the loop are seen by later
        // contains checks. For input ["a","a"], "a" is associated on the first pass and skipped on
        // the second.
        final List<String> destinationLabelNames = Lists.transform(taggableEntityLabels, new Function<LabelEntity,String>() {
            @Override
            public String apply(@Nullable LabelEntity input) {
                return input.getName();
            }
        });

        // Add the new labels, if they don't exist in the database yet, create them first
        for (String label : labels) {
            // The lookup is scoped to the entity's project. If several labels match, the first one
            // found is used.
            LabelEntity labelEntity = getLabelEntity(dtoMapper.getActiveObjects(), taggableEntity, label);
            if (labelEntity == null) {
                // createLabel also creates the association, so no separate associate call is
                // needed here.
                LabelEntity newLabel = createLabel(dtoMapper.getActiveObjects(), taggableEntity, label);
                taggableEntityLabels.add(newLabel);
            } else {
                if (!destinationLabelNames.contains(label)) { // If association doesn't exists yet, create it
                    associateLabel(dtoMapper.getActiveObjects(), taggableEntity, labelEntity);
                    taggableEntityLabels.add(labelEntity);
                }
            }
        }

        // Delete old labels associations
        for (LabelEntity labelEntity : taggableEntity.getLabels()) {
            if (!labels.contains(labelEntity.getName())) {
                // Only the relationship rows are deleted; the label entity itself stays in the
                // database.
                removeRelationshipAndDelete(dtoMapper.getActiveObjects(), taggableEntity, labelEntity);
                taggableEntityLabels.remove(labelEntity);
            }
        }

        // The result holds the kept labels plus the newly added ones.
        return taggableEntityLabels.toArray(new LabelEntity[0]);
    }
    
    private void init() {
        // Runs once per instance, and only when a batch was given.
        if (testCaseEntities == null || labelIndex != null) return;
        
        testCaseIndex = HashMultimap.create();
        labelIndex = new HashMap<>();
        
        ArrayList<Integer> testCaseIds = new ArrayList<>();
        for (TaggableEntity taggableEntity : testCaseEntities) {
            testCaseIds.add(taggableEntity.getID());
        }
        // An empty batch leaves both indexes empty and sends no query.
        if (testCaseIds.isEmpty()) return;
        
        // Distinct label IDs, so each name is fetched only once.
        final Set<Integer> labelIds = new HashSet<>();
        QueryUtils.streamUsingPartition(
            activeObjects, TestCaseToLabelRelationship.class, "ID,LABEL_ID,TEST_CASE_ID", "TEST_CASE_ID",
            testCaseIds, new EntityStreamCallback<TestCaseToLabelRelationship, Integer>() {
                @Override
                public void onRowRead(TestCaseToLabelRelationship testCaseToLabelRelationship) {
                    labelIds.add(testCaseToLabelRelationship.getLabel().getID());
                    testCaseIndex.put(testCaseToLabelRelationship.getTestCase().getID(), testCaseToLabelRelationship.getLabel().getID());
                }
            }
        );
        // No relationships means no names to load, so the second query is skipped.
        if (labelIds.isEmpty()) return;
        
        // A single IN query over the collected IDs, reading only ID and NAME.
        activeObjects.stream(
            LabelEntity.class, QueryUtils.addInClause(select("ID,NAME"), "ID", new ArrayList<>(labelIds)),
            new EntityStreamCallback<LabelEntity, Integer>() {
                @Override
                public void onRowRead(LabelEntity labelEntity) {
                    labelIndex.put(labelEntity.getID(), labelEntity.getName());
                }
            }
        );
    }

    /**
     * Get a label entity having a specific name
     */
    private LabelEntity getLabelEntity(ActiveObjects activeObjects, TaggableEntity taggableEntity, String label) {
        // Matches on project and exact name.
        LabelEntity[] labelEntities = activeObjects.find(LabelEntity.class, select().where("PROJECT_ID = ? AND NAME = ?", taggableEntity.getProjectId(), label));
        // A name not yet in the project gives null, which tells the caller to create the label.
        return labelEntities.length == 0 ? null : labelEntities[0];
    }

    /**
     * Create a label and associate it to a test case or a test plan
     */
    private LabelEntity createLabel(ActiveObjects activeObjects, TaggableEntity taggableEntity, String label) {
        LabelEntity labelEntity = activeObjects.create(LabelEntity.class);
        labelEntity.setName(label);
        labelEntity.setProjectId(taggableEntity.getProjectId());
        labelEntity.save();
        associateLabel(activeObjects, taggableEntity, labelEntity);
        return labelEntity;
    }

    /**
     * Associate a label to a test case or a test plan
     */
    private void associateLabel(ActiveObjects activeObjects, TaggableEntity taggableEntity, LabelEntity labelEntity) {
        // Other TaggableEntity types get no association.
        if (taggableEntity instanceof TestCaseEntity) {
            TestCaseEntity testCaseEntity = (TestCaseEntity) taggableEntity;
            associateLabelToTestCase(activeObjects, testCaseEntity, labelEntity);
        } else if (taggableEntity instanceof TestPlanEntity) {
            TestPlanEntity testPlanEntity = (TestPlanEntity) taggableEntity;
            associateLabelToTestPlan(activeObjects, testPlanEntity, labelEntity);
        }
    }

    /**
     * Associate a label to a test case
     */
    private void associateLabelToTestCase(ActiveObjects activeObjects, TestCaseEntity testCaseEntity, LabelEntity labelEntity) {
        TestCaseToLabelRelationship relationship = activeObjects.create(TestCaseToLabelRelationship.class);
        relationship.setLabel(labelEntity);
        relationship.setTestCase(testCaseEntity);
        relationship.save();
    }

    /**
     * Associate a label to a test plan
     */
    private void associateLabelToTestPlan(ActiveObjects activeObjects, TestPlanEntity testPlanEntity, LabelEntity labelEntity) {
        TestPlanToLabelRelationship relationship = activeObjects.create(TestPlanToLabelRelationship.class);
        relationship.setLabel(labelEntity);
        relationship.setTestPlan(testPlanEntity);
        relationship.save();
    }

    /**
     * Remove a label relationship to an entity, if the relationship exists
     */
    private void removeRelationshipAndDelete(ActiveObjects activeObjects, TaggableEntity taggableEntity, LabelEntity labelEntity) {
        if (taggableEntity instanceof TestCaseEntity) {
            // find returns every matching relationship row, and delete removes them all. If
            // nothing matches, nothing is deleted.
            activeObjects.delete(activeObjects.find(TestCaseToLabelRelationship.class, select().where("LABEL_ID = ? AND TEST_CASE_ID = ?", labelEntity.getID(), taggableEntity.getID())));
        } else if (taggableEntity instanceof TestPlanEntity) {
            activeObjects.delete(activeObjects.find(TestPlanToLabelRelationship.class, select().where("LABEL_ID = ? AND TEST_PLAN_ID = ?", labelEntity.getID(), taggableEntity.getID())));
        }
    }

}
