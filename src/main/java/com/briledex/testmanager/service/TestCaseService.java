/*
 * Declares the test case operations: paged project queries, lookups by id, key or id list,
 * results, issue links, history and versions, attachment upload, and create, update and archive in
 * single or batch form. Most reads take a fields string next to the ids or keys.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.ServiceResult;

import java.util.List;
import java.util.Map;

/**
 * Test case operations. Test cases, results and links are exchanged as maps keyed by field name.
 */
public interface TestCaseService {
    Map<String, Object> getAllTestCases(int projectId, String fields, String query, Integer folderId,
            Integer offset, Integer limit, String callbackUrl, String excludedIds, boolean fullSteps,
            boolean archived);

    List<Map<String, Object>> getTestCases(List<String> idsOrKeys, String fields, boolean fullSteps,
            boolean fullFolderPath, String callbackUrl);

    List<Map<String, Object>> getTestCasesByIds(List<Integer> ids, String fields);

    Map<String, Object> getTestCase(String idOrKey, String fields, boolean fullSteps);

    Map<String, Object> getTestResults(int id, String fields, Integer offset, Integer limit);

    List<Map<String, Object>> getIssueLinks(int testCaseId, String fields);

    Map<String, Object> attachFileToTestCase(String idOrKey, AttachmentWriter attachmentWriter, String attachmentFields);

    List<Map<String, Object>> getTestCaseHistory(int id);

    /**
     * The new version is built from the test case with this id, whichever version of its key that
     * is.
     */
    Map<String, Object> createNewVersion(Integer id);

    List<Map<String, Object>> getAllTestCaseVersions(String key, String fields);

    /**
     * Single create and update return a ServiceResult, while createTestCases returns the created
     * maps and updateTestCases returns nothing.
     */
    ServiceResult<Map<String, Object>> createTestCase(Map<String, Object> testCaseFields);

    List<Map<String, Object>> createTestCases(List<Map<String, Object>> testCasesFields);

    ServiceResult updateTestCase(Map<String, Object> testCaseFields);

    void updateTestCases(List<Map<String, Object>> testCasesFields);

    /**
     * Archives the test cases; their rows stay.
     */
    void deleteTestCases(List<Integer> ids);
}
