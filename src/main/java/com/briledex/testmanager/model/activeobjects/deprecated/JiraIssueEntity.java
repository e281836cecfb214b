/*
 * Maps the Issue table, keyed by a non-null string ID, and marked @Deprecated.
 */
package com.briledex.testmanager.model.activeobjects.deprecated;

import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.CreateIfNotPresent;

import net.java.ao.ManyToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Deprecated
@CreateIfNotPresent
@Table("Issue")
public interface JiraIssueEntity extends RawEntity<String> {
    @NotNull
    @PrimaryKey("ID")
    String getID();

    void setID(String ID);

    /**
     * Finds IssueToTestCase rows whose getJiraIssue is this issue and returns the TestCaseEntity
     * held by each row's getTestCase.
     */
    @ManyToMany(value = JiraIssueToTestCaseRelationship.class, reverse = "getJiraIssue", through = "getTestCase")
    TestCaseEntity[] getTestCases();
}
