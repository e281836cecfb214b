/*
 * Declares project-scoped label operations: name lookup, listing with optional archived items,
 * single and bulk update, create, delete, and removal of unused labels.
 */
package com.briledex.testmanager.service;

import java.util.List;
import java.util.Map;

public interface LabelService {
    List<String> getLabelsByName(int projectId, String name);
    List<Map<String, Object>> getAllLabels(int projectId, boolean includeArchived);
    void update(int labelId, Map<String, Object> fields);
    void updateAll(List<Map<String, Object>> labels);
    Map<String, Object> create(Map<String, Object> fields);
    void delete(int projectId, Integer labelId);
    Map<String, Object> deleteUnusedLabels(int projectId);
}
