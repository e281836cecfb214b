/*
 * Row of the issueToTestResult join table linking one JiraIssueEntity to one TestResultEntity,
 * each row carrying its own generated Entity ID beside both references.
 */
package com.briledex.testmanager.model.activeobjects.deprecated;

import com.briledex.testmanager.model.activeobjects.TestResultEntity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Deprecated
@Table("issueToTestResult")
public interface JiraIssueToTestResultRelationship extends Entity {
    JiraIssueEntity getJiraIssue();

    void setJiraIssue(JiraIssueEntity jiraIssue);

    TestResultEntity getTestResult();

    void setTestResult(TestResultEntity testResult);
}
