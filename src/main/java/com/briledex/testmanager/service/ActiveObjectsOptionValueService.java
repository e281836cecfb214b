/*
 * Manages option values, one Active Objects entity that holds statuses, priorities, categories,
 * iterations and environments, each told apart by its Group. Every listing goes through
 * findAndMap, which turns found rows into field maps with "group" always rejected and an optional
 * field filter applied. Most listings can also add a "count" of rows that reference each option.
 * Creates and updates go through the DTO mapper. Deletion is gated, and prepared, by a
 * caller-supplied OptionValueRules.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.rules.OptionValueRules;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ActiveObjectsOptionValueService implements OptionValueService {

    /**
     * Matched exactly against NAME to find a project's default result status.
     */
    private static final String NOT_EXECUTED = "Not Executed";

    private final ActiveObjects activeObjects;
    private final FieldMatcher defaultRejectedFields;
    private final DTOMapper<OptionValueEntity, Integer> dtoMapper;

    @Autowired
    public ActiveObjectsOptionValueService(@ComponentImport ActiveObjects activeObjects,
                                           DTOMapper<OptionValueEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        // Rejected in every map findAndMap builds, so callers never receive the group field.
        this.defaultRejectedFields = new FieldMatcher("group");
    }

    @Override
    public void updateAll(List<Map<String, Object>> optionValuesFields) {
        // No id is injected here, so each map must carry its own id to target an existing row.
        for (Map<String, Object> optionValueFields: optionValuesFields)
            dtoMapper.mapFields(OptionValueEntity.class, optionValueFields);
    }

    @Override
    public void update(int id, Map<String, Object> optionValueFields) {
        // The path id fills in only a missing id, and the caller's map is modified in place.
        if (optionValueFields.get("id") == null)
            optionValueFields.put("id", id);

        dtoMapper.mapFields(OptionValueEntity.class, optionValueFields);
    }

    @Override
    public Map<String, Object> create(Map<String, Object> fields, OptionValueEntity.Group group) {
        // The group is set after mapping, so the argument overrides any group given in the fields.
        // The row is then saved again to store it.
        OptionValueEntity optionValueEntity = dtoMapper.mapFields(OptionValueEntity.class, fields);

        optionValueEntity.setGroup(group);
        optionValueEntity.save();
        return new HashMap<String, Object>(){{put("id", optionValueEntity.getID());}};
    }

    @Override
    public List<Map<String, Object>> getAllTestResultStatus(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.TEST_RESULT_STATUS, projectId);
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues) {
                // Sums result rows and script-result rows that use the status. For example, 4 test
                // results and 6 script results give count 10.
                int testResultCount = activeObjects.count(TestResultEntity.class, Query.select().where("TEST_RESULT_STATUS_ID = ?", (Integer) optionValue.get("id")));
                int testScriptResultCount = activeObjects.count(TestScriptResultEntity.class, Query.select().where("TEST_RESULT_STATUS_ID = ?", (Integer) optionValue.get("id")));
                optionValue.put("count", testResultCount + testScriptResultCount);
            }
        return optionValues;
    }

    @Override
    public Map<String, Object> getNotExecutedTestResultStatus(int projectId) {
        // The match is on project and name only, not on group. The first match is returned, or
        // null when none exists.
        List<Map<String,Object>> statuses = findAndMap(Query.select().where("PROJECT_ID = ? AND NAME = ?", projectId, NOT_EXECUTED), null);
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    @Override
    public List<Map<String, Object>> getAllTestCaseStatus(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.TEST_CASE_STATUS, projectId);
        // Counts test cases whose STATUS_ID equals this option's id.
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues)
                optionValue.put("count", activeObjects.count(TestCaseEntity.class, Query.select().where("STATUS_ID = ?", (Integer) optionValue.get("id"))));
        return optionValues;
    }

    @Override
    public List<Map<String, Object>> getAllTestCasePrioritiesByProject(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.TEST_CASE_PRIORITY, projectId);
        // Counts test cases whose PRIORITY_ID equals this option's id.
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues)
                optionValue.put("count", activeObjects.count(TestCaseEntity.class, Query.select().where("PRIORITY_ID = ?", (Integer) optionValue.get("id"))));
        return optionValues;
    }

    @Override
    public List<Map<String, Object>> getAllTestCaseCategories() {
        // Categories are not scoped to a project, so the group-only overload is used and every
        // category is returned.
        return getOptionValuesByGroup(OptionValueEntity.Group.TEST_CASE_CATEGORY);
    }

    @Override
    public List<Map<String, Object>> getAllIterations(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.ITERATION, projectId);
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues) {
                // An iteration is counted as both a test run's ITERATION_ID and a test result's
                // SPRINT_ID. For example, 2 runs and 5 results give count 7.
                Integer count = activeObjects.count(TestRunEntity.class, Query.select().where("ITERATION_ID = ?", (Integer) optionValue.get("id")));
                count += activeObjects.count(TestResultEntity.class, Query.select().where("SPRINT_ID = ?", (Integer) optionValue.get("id")));
                optionValue.put("count", count);
            }
        return optionValues;
    }

    @Override
    public List<Map<String, Object>> getAllEnvironments(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.ENVIRONMENT, projectId);
        // Counts only test results whose ENVIRONMENT_ID matches.
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues)
                optionValue.put("count", activeObjects.count(TestResultEntity.class, Query.select().where("ENVIRONMENT_ID = ?", (Integer) optionValue.get("id"))));
        return optionValues;
    }

    @Override
    public void delete(int id, OptionValueRules deleteRule) {
        OptionValueEntity optionValueEntity = activeObjects.get(OptionValueEntity.class, id);
        // The rule's check runs first, and a refusal throws before migrate or delete. migrate runs
        // while the entity still exists, and only then is the row removed.
        if (!deleteRule.apply(activeObjects, optionValueEntity))
            throw new IllegalArgumentException("This option value can not be deleted");
        deleteRule.migrate(activeObjects, optionValueEntity);
        activeObjects.delete(optionValueEntity);
    }

    @Override
    public List<Map<String, Object>> getAllTestPlanStatus(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.TEST_PLAN_STATUS, projectId);
        // Counts test plans whose STATUS_ID matches.
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues)
                optionValue.put("count", activeObjects.count(TestPlanEntity.class, Query.select().where("STATUS_ID = ?", (Integer) optionValue.get("id"))));
        return optionValues;
    }

    @Override
    public List<Map<String, Object>> getAllTestRunStatus(int projectId, boolean includeCount) {
        List<Map<String, Object>> optionValues = getOptionValuesByGroup(OptionValueEntity.Group.TEST_RUN_STATUS, projectId);
        // Counts test runs whose TEST_RUN_STATUS_ID matches.
        if (includeCount)
            for (Map<String, Object> optionValue: optionValues)
                optionValue.put("count", activeObjects.count(TestRunEntity.class, Query.select().where("TEST_RUN_STATUS_ID = ?", (Integer) optionValue.get("id"))));
        return optionValues;
    }

    @Override
    public List<Map<String, Object>> getOptionValues(List<Integer> ids, String fields) {
        // Only the placeholder list is built into the SQL text. The ids themselves are bound as
        // parameters, and fields narrows the returned keys.
        return findAndMap(Query.select().where("ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()), fields);
    }

    private List<Map<String, Object>> getOptionValuesByGroup(OptionValueEntity.Group group, int projectId) {
        // GROUP is bound as the enum value, and the project filter limits rows to one project.
        return findAndMap(Query.select().where("GROUP = ? AND PROJECT_ID = ?", group, projectId), null);
    }

    private List<Map<String, Object>> getOptionValuesByGroup(OptionValueEntity.Group group) {
        return findAndMap(Query.select().where("GROUP = ?", group), null);
    }

    private List<Map<String, Object>> findAndMap(Query query, String fields) {
        // When fields is null, filter receives null rather than a matcher. The group rejection
        // applies either way.
        return new EntityMapper().reject(defaultRejectedFields).filter(fields != null ? new FieldMatcher(fields) : null).mapAll(activeObjects.find(OptionValueEntity.class, query));
    }
}
