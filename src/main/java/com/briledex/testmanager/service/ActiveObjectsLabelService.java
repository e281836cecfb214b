/*
 * Manages project-scoped labels stored through Active Objects, along with the links that tie them
 * to test cases and test plans. Reads return either bare names narrowed by an optional LIKE match,
 * or id/name maps with optional usage counts. Writes pass field maps to the injected DTO mapper,
 * which turns them into LabelEntity rows. Deleting a label either drops its links or moves them
 * onto another label, and a move discards any link that would duplicate one the target already
 * has. A separate sweep removes every label in a project that has no link of either kind.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestPlanToLabelRelationship;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.report.SteroidedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ActiveObjectsLabelService implements LabelService {

    private final ActiveObjects activeObjects;
    private final DTOMapper<LabelEntity, Integer> dtoMapper;

    @Autowired
    public ActiveObjectsLabelService(@ComponentImport ActiveObjects activeObjects,
                                     DTOMapper<LabelEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
    }

    @Override
    public List<String> getLabelsByName(int projectId, String nameLike) {
        // Only ID and NAME are selected because only the name is read. The project filter is set
        // here, before the optional name match is added on top.
        Query query = Query.select("ID,NAME").where("PROJECT_ID = ?", projectId);

        LabelEntity[] labels = activeObjects.find(LabelEntity.class, createSteroidedQuery(nameLike, query));
        // Labels whose name is null are dropped from the result, so the list can be shorter than
        // the number of rows found.
        if (labels.length == 0)
            return Collections.emptyList();

        return Arrays.stream(labels)
                .map(LabelEntity::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The LIKE condition on NAME is added only for a non-empty name. With null or "", the query
     * keeps just the project filter and lists every label in the project.
     */
    private SteroidedQuery createSteroidedQuery(String name, Query simpleQuery) {
        SteroidedQuery steroidedQuery = new SteroidedQuery(simpleQuery);
        if (name != null && !name.isEmpty())
            steroidedQuery.whereFieldLike("NAME", name);
        return steroidedQuery;
    }

    @Override
    public List<Map<String, Object>> getAllLabels(int projectId, boolean includeCount) {
        LabelEntity[] labelEntities = activeObjects.find(LabelEntity.class, Query.select().where("PROJECT_ID = ?", projectId));
        // The matcher keeps only id and name, so each map holds those two keys plus count and
        // dependencies when includeCount is true.
        EntityMapper entityMapper = new EntityMapper().filter(new FieldMatcher("id,name"));
        List<Map<String, Object>> mappedLabels = new ArrayList<>();
        for (LabelEntity labelEntity: labelEntities) {
            Map<String, Object> mappedLabel = entityMapper.mapFields(labelEntity);
            if (includeCount) {
                // Two count queries run per label, so the cost grows with the number of labels.
                // For example, a label on 3 test cases and 2 test plans gets count 5 and
                // dependencies {testCase: 3, testPlan: 2}.
                int testCaseLabelsCount = activeObjects.count(TestCaseToLabelRelationship.class, Query.select().where("LABEL_ID = ?", labelEntity.getID()));
                int testPlanLabelsCount = activeObjects.count(TestPlanToLabelRelationship.class, Query.select().where("LABEL_ID = ?", labelEntity.getID()));
                mappedLabel.put("count", testCaseLabelsCount + testPlanLabelsCount);

                Map<String, Object> dependencies = new HashedMap();
                dependencies.put("testCase", testCaseLabelsCount);
                dependencies.put("testPlan", testPlanLabelsCount);
                mappedLabel.put("dependencies", dependencies);
            }
            mappedLabels.add(mappedLabel);
        }
        return mappedLabels;
    }

    @Override
    public void update(int id, Map<String, Object> labelFields) {
        // The path id is used only when the map has no id, so an id already in the map wins. The
        // caller's map is modified in place.
        if (labelFields.get("id") == null)
            labelFields.put("id", id);
        dtoMapper.mapFields(LabelEntity.class, labelFields);
    }

    @Override
    public void updateAll(List<Map<String, Object>> labelsFields) {
        // No id is injected here, so each map must already carry the id of the label it targets.
        for (Map<String, Object> labelField: labelsFields)
            dtoMapper.mapFields(LabelEntity.class, labelField);
    }

    @Override
    public Map<String, Object> create(Map<String, Object> fields) {
        // Only the new row's id is returned, wrapped in a one-entry map.
        LabelEntity labelEntity = dtoMapper.mapFields(LabelEntity.class, fields);
        return new HashMap<String, Object>(){{put("id", labelEntity.getID());}};
    }

    @Override
    public void delete(int id, Integer moveTestCasesToFolderId) {
        // Both link sets are loaded before anything changes. They are then deleted or repointed
        // before the label row itself is removed.
        TestCaseToLabelRelationship[] testCaseToLabelRelationships = activeObjects.find(TestCaseToLabelRelationship.class, Query.select().where("LABEL_ID = ?", id));
        TestPlanToLabelRelationship[] testPlanToLabelRelationships = activeObjects.find(TestPlanToLabelRelationship.class, Query.select().where("LABEL_ID = ?", id));

        LabelEntity labelEntity = activeObjects.get(LabelEntity.class, id);
        // A null target means the links are simply deleted. Otherwise the target is looked up as a
        // label, and NotFoundException is thrown before any link or the label is touched.
        if (moveTestCasesToFolderId == null) {
            activeObjects.delete(testCaseToLabelRelationships);
            activeObjects.delete(testPlanToLabelRelationships);
        }
        else {
            LabelEntity targetLabel = activeObjects.get(LabelEntity.class, moveTestCasesToFolderId);
            if (targetLabel == null)
                throw new NotFoundException("Folder not found with id " + moveTestCasesToFolderId);

            for (TestCaseToLabelRelationship testCaseToLabelRelationship: testCaseToLabelRelationships) resolveLabelRelationshipWithTestCase(targetLabel, testCaseToLabelRelationship);
            for (TestPlanToLabelRelationship testPlanToLabelRelationship: testPlanToLabelRelationships) resolveLabelRelationshipWithTestPlan(targetLabel, testPlanToLabelRelationship);
        }
        // The label is removed last, once none of its links still point at it.
        activeObjects.delete(labelEntity);
    }

    /**
     * A test case that already carries the target label would end up with two identical links, so
     * the old link is deleted instead. For example, when label 1 is deleted into label 2, the link
     * for test case 7 (on labels 1 and 2) is deleted, while test case 8 (on label 1 only) is moved
     * to label 2.
     */
    private void resolveLabelRelationshipWithTestCase(LabelEntity targetLabel, TestCaseToLabelRelationship testCaseToLabelRelationship) {
        int testCaseId = testCaseToLabelRelationship.getTestCase().getID();
        if (hasRelationshipWithTestCase(targetLabel, testCaseId)) {
            activeObjects.delete(testCaseToLabelRelationship);
        }
        else {
            testCaseToLabelRelationship.setLabel(targetLabel);
            testCaseToLabelRelationship.save();
        }
    }

    /**
     * Applies the same duplicate rule as for test cases, this time keyed on the test plan id.
     */
    private void resolveLabelRelationshipWithTestPlan(LabelEntity targetLabel, TestPlanToLabelRelationship testPlanToLabelRelationship) {
        int testPlanId = testPlanToLabelRelationship.getTestPlan().getID();
        if (hasRelationshipWithTestPlan(targetLabel, testPlanId)) {
            activeObjects.delete(testPlanToLabelRelationship);
        }
        else {
            testPlanToLabelRelationship.setLabel(targetLabel);
            testPlanToLabelRelationship.save();
        }
    }

    @Override
    public Map<String, Object> deleteUnusedLabels(int projectId) {
        // Project labels that have no test case or test plan relationship
        Query labelsQuery = Query.select("ID").from(LabelEntity.class).alias(LabelEntity.class, "label").where("label.PROJECT_ID = ?", projectId);
        // The aliases let each NOT EXISTS subquery correlate on label.ID. A label is kept if
        // either relationship table references it.
        Query notExistsQuery = Query.select("ID").from(TestCaseToLabelRelationship.class).alias(TestCaseToLabelRelationship.class, "relationship");
        Query notExistsForTestPlanQuery = Query.select("ID").from(TestPlanToLabelRelationship.class).alias(TestPlanToLabelRelationship.class, "planRelationship");
        SteroidedQuery orphanLabelsQuery = new SteroidedQuery(labelsQuery)
                .whereNotExists("relationship.LABEL_ID = label.ID", notExistsQuery)
                .whereNotExists("planRelationship.LABEL_ID = label.ID", notExistsForTestPlanQuery);
        // The deleted count is the number of rows found here, which is 0 when every label in the
        // project is in use.
        LabelEntity[] orphanLabels = activeObjects.find(LabelEntity.class, orphanLabelsQuery);
        activeObjects.delete(orphanLabels);
        return new HashMap<String,Object>(){{put("deletedLabelCount", orphanLabels.length);}};
    }

    /**
     * Any count above zero counts as a match, so duplicate links already present do not change the
     * outcome.
     */
    private boolean hasRelationshipWithTestCase(LabelEntity targetLabel, int testCaseId) {
        return activeObjects.count(TestCaseToLabelRelationship.class,
                                   Query.select().where("TEST_CASE_ID = ? AND LABEL_ID = ?",
                                                        testCaseId,
                                                        targetLabel.getID())) > 0;
    }

    private boolean hasRelationshipWithTestPlan(LabelEntity targetLabel, int testPlanId) {
        return activeObjects.count(TestPlanToLabelRelationship.class,
                                   Query.select().where("TEST_PLAN_ID = ? AND LABEL_ID = ?",
                                                        testPlanId,
                                                        targetLabel.getID())) > 0;
    }
}
