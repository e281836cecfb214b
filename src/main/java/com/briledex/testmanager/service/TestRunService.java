/*
 * Contract for test run operations: listing runs by project and version, fetching one or several
 * runs by key, creating, updating and deleting runs, and reading a run's results, items, linked
 * issues and change history. Run data goes in and out mostly as loosely typed String-to-Object
 * maps. It also covers attaching a file with a comment to a run, and refreshing a run's cached
 * issue count.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.TestResultIssueDTO;

import java.util.List;
import java.util.Map;

public interface TestRunService {
    List<Map<String, Object>> getAllTestRuns(Integer projectId, String versionName, Integer count, String derivedOrderBy);

    Map<String, Object> getTestRun(String testRunKey, String expand);

    Map<String, Object> createTestRun(Map<String, Object> testRunData);

    List<Map<String, Object>> getTestResults(int testRunId, Integer count, String derivedOrderBy);

    List<Map<String, Object>> getJiraIssues(int testRunKey);

    void refreshIssueCountCache(int testRunId);

    void deleteTestRun(List<Integer> testRunIds);

    void updateTestRuns(List<Map<String, Object>> testRunsData);

    void updateTestRun(Map<String, Object> testRunData);

    List<Map<String, Object>> getTestRunItems(int testRunId, String expand, String derivedOrderBy, String testRunItemsKeysFilter);

    List<Map<String, Object>> getTestRunChangeHistory(int testRunId);

    List<TestResultIssueDTO> getAllLastResultIssues(int testRunId);

    List<Map<String, Object>> getTestRuns(List<String> testRunKeys, String expand);

    Map<String, Object> attachFileToTestRun(String testRunKey, AttachmentWriter attachmentWriter, String comment);
}
