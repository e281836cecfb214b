/*
 * Declares operations on option values grouped by type. These cover listing test result, test
 * case, plan and run statuses, priorities, iterations and environments per project (optionally
 * with archived ones), a category list with no project scope, create by group, single and bulk
 * update, lookup by IDs and type, and delete under an OptionValueRules set.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.rules.OptionValueRules;

import java.util.List;
import java.util.Map;

public interface OptionValueService {
    void updateAll(List<Map<String, Object>> optionValues);
    void update(int optionValueId, Map<String, Object> fields);
    /**
     * The group argument decides which kind of option value the new fields create.
     */
    Map<String, Object> create(Map<String, Object> fields, OptionValueEntity.Group group);
    List<Map<String, Object>> getAllTestResultStatus(int projectId, boolean includeArchived);
    Map<String, Object> getNotExecutedTestResultStatus(int projectId);
    List<Map<String, Object>> getAllTestCaseStatus(int projectId, boolean includeArchived);
    List<Map<String, Object>> getAllTestCasePrioritiesByProject(int projectId, boolean includeArchived);
    List<Map<String, Object>> getAllTestCaseCategories();
    List<Map<String, Object>> getAllIterations(int projectId, boolean includeArchived);
    List<Map<String, Object>> getAllEnvironments(int projectId, boolean includeArchived);
    void delete(int optionValueId, OptionValueRules rules);
    List<Map<String, Object>> getAllTestPlanStatus(int projectId, boolean includeArchived);
    List<Map<String, Object>> getAllTestRunStatus(int projectId, boolean includeArchived);
    List<Map<String, Object>> getOptionValues(List<Integer> optionValueIds, String type);
}
