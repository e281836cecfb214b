/*
 * Persistent test run record: a named, keyed run within a project and version, with planned dates,
 * owner, folder, an optional test plan and issue, and stored counters. Its results, items, trace
 * links, attachments and custom field values are child rows that point back through getTestRun.
 * Several methods are mapped to columns with other names by @Accessor and @Mutator, so method
 * names and database columns differ. @SaveHistory with TEST_RUN, plus the @Mapper and @Formatter
 * annotations on setters, links field changes to change-history mapper and formatter classes.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.changehistory.CustomFieldValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.FoldersChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.IssueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.changehistory.TestPlanChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.UserChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.formatter.DateFieldChangeHistoryFormatter;
import com.briledex.testmanager.model.mapper.changehistory.formatter.Formatter;
import com.briledex.testmanager.model.mapper.changehistory.formatter.ProjectVersionChangeHistoryFormatter;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Preload uses stored column names, so renamed fields appear here as startDate, endDate, status
 * and testRunStatusId rather than under their method names.
 */
@Indexes(@Index(name = "key", methodNames = "getKey"))
@SaveHistory(source = ChangeHistoryEntity.HistorySource.TEST_RUN)
@Preload({
        "issueCount", "executionTime", "createdOn", "environmentIds", "issueId", "updatedOn", "projectVersionId",
        "testCaseCount", "updatedBy", "owner", "key", "estimatedTime", "description", "status", "createdBy", "userKeys",
        "endDate", "id", "projectId", "startDate", "name", "testRunStatusId", "folderId", "iterationId"
})
@Table("TestRun")
public interface TestRunEntity extends Entity, AuditableEntity {

    // Getters and setters
    String getKey();
    void setKey(String key);

    Integer getProjectId();
    void setProjectId(Integer projectId);

    String getProjectVersionId();
    // The version id is a plain string; the setter names the formatter class used for this field
    // in change history.
    @Formatter(ProjectVersionChangeHistoryFormatter.class)
    void setProjectVersionId(String projectVersionId);

    String getName();
    void setName(String name);

    Integer getEstimatedTime();
    void setEstimatedTime(Integer estimatedTime);

    String getDescription();
    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);

    FolderEntity getFolder();
    @Mapper(value = FoldersChangeHistoryMapper.class, fieldname = "FOLDER")
    void setFolder(FolderEntity folder);

    // @Accessor and @Mutator bind both planned-start methods to the startDate column; changing one
    // name without the other would split the field in two.
    @Accessor("startDate")
    Date getPlannedStartDate();
    @Mutator("startDate")
    @Formatter(DateFieldChangeHistoryFormatter.class)
    void setPlannedStartDate(Date plannedStartDate);

    @Accessor("endDate")
    Date getPlannedEndDate();
    @Mutator("endDate")
    @Formatter(DateFieldChangeHistoryFormatter.class)
    void setPlannedEndDate(Date plannedEndDate);

    // Relationships
    @Accessor("testSet")
    TestPlanEntity getTestPlan();
    // The plan reference is stored under the testSet name, matching the TestSet table that
    // TestPlanEntity maps to. Getter and setter must keep the same name.
    @Mutator("testSet")
    @Mapper(value = TestPlanChangeHistoryMapper.class, fieldname = "TEST_PLAN")
    void setTestPlan(TestPlanEntity testPlan);

    String getIssueId();
    @Mapper(value = IssueChangeHistoryMapper.class, fieldname = "ISSUE_ID")
    void setIssueId(String issueId);

    @OneToMany(reverse = "getTestRun")
    TestResultEntity[] getTestResults();

    // Times are Integer here, while TestResultEntity stores them as Long.
    Integer getExecutionTime();
    void setExecutionTime(Integer executionTime);

    // Environment ids and user keys are held as single strings rather than relations, so no
    // foreign key ties them to other rows.
    String getEnvironmentIds();
    void setEnvironmentIds(String environmentIds);

    String getUserKeys();
    @StringLength(StringLength.UNLIMITED)
    void setUserKeys(String userKeys);

    // The STATUS column holds a string of result statuses. It is separate from getStatus, which
    // maps to the testRunStatus option value.
    @Accessor("STATUS")
    String getTestResultStatuses();
    @Mutator("STATUS")
    void setTestResultStatuses(String testResultStatuses);

    // Counts are stored columns, not computed from getTestResults or getTestRunItems when read, so
    // they keep whatever value was last written.
    Integer getTestCaseCount();
    void setTestCaseCount(Integer testCaseCount);

    Integer getIssueCount();
    void setIssueCount(Integer issueCount);

    // The iteration getter stands apart from its setter below, which carries the change-history
    // mapper under ITERATION.
    OptionValueEntity getIteration();

    @OneToMany(reverse = "getTestRun")
    TraceLinkEntity[] getTraceLinks();

    @OneToMany(reverse = "getTestRun")
    AttachmentEntity[] getAttachments();

    @Mapper(value = OptionValueChangeHistoryMapper.class, fieldname = "ITERATION" )
    void setIteration(OptionValueEntity iteration);

    @OneToMany(reverse = "getTestRun")
    TestRunItemEntity[] getTestRunItems();

    @Accessor("testRunStatus")
    OptionValueEntity getStatus();
    @Mutator("testRunStatus")
    @Mapper(value = OptionValueChangeHistoryMapper.class, fieldname = "STATUS")
    void setStatus(OptionValueEntity status);

    @OneToMany(reverse = "getTestRun")
    @Mapper(CustomFieldValueChangeHistoryMapper.class)
    CustomFieldValueEntity[] getCustomFieldValues();

    String getOwner();
    @Mapper(value = UserChangeHistoryMapper.class, fieldname = "OWNER")
    void setOwner(String owner);

    // Fields from AuditableEntity
    @Override
    String getUpdatedBy();
    @Override
    String getCreatedBy();
    @Override
    Date getUpdatedOn();
    @Override
    Date getCreatedOn();
}
