/*
 * Contract for updating test script results one at a time or in bulk, attaching files to a script
 * result with or without an owning test run item and comment, and loading a script result by item
 * and ID.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.util.List;
import java.util.Map;

public interface TestScriptResultService {

    void updateTestScriptResult(int testRunId, Map<String, Object> testScriptResultData);

    void updateTestScriptResults(List<Map<String, Object>> testScriptResultsData);

    Map<String, Object> attachFileToTestScriptResult(int testScriptResultId, AttachmentWriter attachmentWriter);

    Map<String, Object> attachFileToTestScriptResult(int testRunItemId, int testScriptResultId, AttachmentWriter attachmentWriter, String comment);

    TestScriptResultEntity getTestScriptResult(int testRunItemId, int testScriptResultId);
}
