/*
 * Per-project switches for automatic trace linking, keyed by project id, plus the issue link type
 * to use. All switches are boxed Booleans, so a value can be null and callers must decide how to
 * treat it.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TraceLinkSettings")
public interface TraceLinkSettingsEntity extends Entity {
    Integer getProjectId();
    void setProjectId(Integer projectId);

    Boolean getIssueTestRunAddTestCases();
    void setIssueTestRunAddTestCases(Boolean issueTestRunAddTestCases);

    Boolean getIssueTestRunAddTestPlans();
    void setIssueTestRunAddTestPlans(Boolean issueTestRunAddTestPlans);

    Boolean getIssueTestPlanAddTestRuns();
    void setIssueTestPlanAddTestRuns(Boolean issueTestPlanAddTestRuns);

    Boolean getResultAddIssueLink();
    void setResultAddIssueLink(Boolean resultAddIssueLink);

    /**
     * The issue link type is stored as a string id, not as an entity reference.
     */
    String getResultAddIssueLinkTypeId();
    void setResultAddIssueLinkTypeId(String resultAddIssueLinkTypeId);

    void setResultAddTestCaseToIssue(Boolean value);
    Boolean getResultAddTestCaseToIssue();

    void setResultAddTestRunToIssue(Boolean value);
    Boolean getResultAddTestRunToIssue();

    void setResultAddTestPlanToIssue(Boolean value);
    Boolean getResultAddTestPlanToIssue();
}
