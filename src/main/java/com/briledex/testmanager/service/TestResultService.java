/*
 * Declares operations on test results: read one by project and run key, update one or many from
 * field maps, attach a file, list results tied to an issue, and create one from parameters.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.util.List;
import java.util.Map;

public interface TestResultService {

    Map<String, Object> getTestResult(String projectKey, String runKey);

    void updateTestResult(int testResultId, Map<String, Object> fields);

    void updateTestResults(List<Map<String, Object>> testResults);

    Map<String, Object>  attachFileToTestResult(int testResultId, AttachmentWriter attachmentWriter, String filename);

    List<Map<String, Object>>  getTestResultsImpactedByIssue(String issueKey, String projectKey);

    Map<String, Object> createTestResult(Map<String, Object> params);
}
