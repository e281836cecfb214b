/*
 * Stores an issue id linked to a test case, a test result or a test script result. Each of the
 * three setters carries DeleteEntityOnSettingNull with no listener given. Only issueId is
 * preloaded.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("issueLink")
@Preload("issueId")
public interface IssueLinkEntity extends Entity {

    String getIssueId();

    void setIssueId(String id);

    TestCaseEntity getTestCase();

    @DeleteEntityOnSettingNull
    void setTestCase(TestCaseEntity testCase);

    TestResultEntity getTestResult();

    @DeleteEntityOnSettingNull
    void setTestResult(TestResultEntity testResult);

    TestScriptResultEntity getTestScriptResult();

    @DeleteEntityOnSettingNull
    void setTestScriptResult(TestScriptResultEntity testScriptResult);
}
