/*
 * One ordered slot within a test run, identified by its index. It collects the test results run
 * for it and keeps its own issue count. @Preload with no names loads every column.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TestRunItem")
public interface TestRunItemEntity extends Entity {
    Integer getIndex();
    void setIndex(Integer index);

    // Relationships
    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    @OneToMany(reverse = "getTestRunItem")
    TestResultEntity[] getTestResults();

    void setIssueCount(Integer issueCount);
    Integer getIssueCount();
}
