/*
 * One typed trace link from an issue id, a page id with its app id, or a URL to a test case, run,
 * plan, result or script result. Each target is a separate optional reference. The
 * TraceLinkTypeEntity row gives the kind of link.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TraceLink")
public interface TraceLinkEntity extends Entity {

    TraceLinkTypeEntity getType();
    void setType(TraceLinkTypeEntity type);

    String getIssueId();
    void setIssueId(String issueId);

    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    TestPlanEntity getTestPlan();
    void setTestPlan(TestPlanEntity testPlan);

    TestResultEntity getTestResult();
    void setTestResult(TestResultEntity testResult);

    TestScriptResultEntity getTestScriptResult();
    void setTestScriptResult(TestScriptResultEntity testScriptResult);

    String getConfluencePageId();
    void setConfluencePageId(String confluencePageId);

    String getConfluenceAppId();
    void setConfluenceAppId(String confluenceAppId);

    /**
     * The URL and its description stand alone, so a link can point outside the stored entities.
     */
    String getUrl();
    void setUrl(String url);

    String getUrlDescription();
    void setUrlDescription(String urlDescription);
}
