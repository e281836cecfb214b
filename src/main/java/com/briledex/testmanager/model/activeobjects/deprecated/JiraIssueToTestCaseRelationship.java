/*
 * Row of the IssueToTestCase join table linking one JiraIssueEntity to one TestCaseEntity;
 * JiraIssueEntity.getTestCases names these two getters, so renaming them breaks that mapping.
 */
package com.briledex.testmanager.model.activeobjects.deprecated;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Deprecated
@Table("IssueToTestCase")
public interface JiraIssueToTestCaseRelationship extends Entity {
    JiraIssueEntity getJiraIssue();

    void setJiraIssue(JiraIssueEntity jiraIssue);

    TestCaseEntity getTestCase();

    void setTestCase(TestCaseEntity testCase);
}
