/*
 * Persistent record of one test case run within a test run. It holds timing, assignee, sprint,
 * environment, status and comment, plus its step-level script results, issue links, trace links,
 * attachments and custom field values, each of which points back through getTestResult. A result
 * may also belong to a TestRunItemEntity. It carries a boolean lastTestResult column alongside the
 * key index.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.InternalField;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Indexes(@Index(name = "key", methodNames = "getKey"))
@Table("TestResult")
public interface TestResultEntity extends Entity, AuditableEntity {

    /**
     * Comma-separated column names for use as a select list. It has to be edited by hand whenever
     * a column here is added or renamed.
     */
    String ALL_FIELDS = "ID,AUTOMATED,JIRA_VERSION_ID,SPRINT_ID,USER_KEY," +
            "ASSIGNED_TO,PLANNED_START_DATE,PLANNED_END_DATE,ACTUAL_START_DATE,EXECUTION_DATE," +
            "EXECUTION_TIME,ESTIMATED_TIME,ENVIRONMENT_ID,TEST_RESULT_STATUS_ID,COMMENT," +
            "TEST_CASE_ID,TEST_RUN_ID,TEST_RUN_ITEM_ID,LAST_TEST_RESULT";

    /**
     * Status and execution-type names kept as plain strings; they are text, not OptionValueEntity
     * references like getTestResultStatus.
     */
    String PASS = "Pass";
    String FAIL = "Fail";
    String BLOCKED = "Blocked";
    String IN_PROGRESS = "In Progress";
    String NOT_EXECUTED = "Not Executed";
    String MANUAL = "Manual";
    String AUTOMATED = "Automated";

    // Getters and setters
    String getKey();
    void setKey(String key);

    void setAutomated(boolean automated);
    boolean getAutomated();

    String getJiraVersionId();
    void setJiraVersionId(String jiraVersionId);

    OptionValueEntity getSprint();
    void setSprint(OptionValueEntity sprint);

    String getUserKey();
    void setUserKey(String userKey);

    String getAssignedTo();
    void setAssignedTo(String assignedTo);

    Date getPlannedStartDate();
    void setPlannedStartDate(Date plannedStartDate);

    Date getPlannedEndDate();
    void setPlannedEndDate(Date plannedEndDate);

    Date getActualStartDate();
    void setActualStartDate(Date actualStartDate);

    Date getExecutionDate();
    void setExecutionDate(Date executionDate);

    /**
     * Execution and estimated times are Long here but Integer on TestRunEntity, so copying values
     * between the two needs a conversion.
     */
    Long getExecutionTime();
    void setExecutionTime(Long executionTime);

    Long getEstimatedTime();
    void setEstimatedTime(Long estimatedTime);

    OptionValueEntity getEnvironment();
    void setEnvironment(OptionValueEntity environment);

    OptionValueEntity getTestResultStatus();
    void setTestResultStatus(OptionValueEntity testResultStatus);

    String getComment();
    @StringLength(StringLength.UNLIMITED)
    void setComment(String comment);

    /** @deprecated Do not use this field anymore. */
    @Deprecated
    @InternalField
    Integer getIndex();
    void setIndex(Integer index);

    // Relationships
    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    @OneToMany(reverse = "getTestResult")
    TestScriptResultEntity[] getTestScriptResults();

    @OneToMany(reverse = "getTestResult")
    IssueLinkEntity[] getIssueLinks();

    /**
     * Returns only trace links with no script result, so links attached to a single step stay out
     * of the result-level list.
     */
    @OneToMany(reverse = "getTestResult", where = "TEST_SCRIPT_RESULT_ID IS NULL")
    TraceLinkEntity[] getTraceLinks();

    @OneToMany(reverse = "getTestResult")
    AttachmentEntity[] getAttachments();

    TestRunItemEntity getTestRunItem();
    void setTestRunItem(TestRunItemEntity testRunItem);

    boolean isLastTestResult();
    void setLastTestResult(boolean lastTestResult);

    @OneToMany(reverse = "getTestResult")
    CustomFieldValueEntity[] getCustomFieldValues();
}
