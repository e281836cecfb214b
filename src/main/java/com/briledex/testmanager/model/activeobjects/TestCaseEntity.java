/*
 * Maps a test case: its key, name, project, component, flags, major version, timings, status,
 * priority, objective, precondition, script, folder, owner and last result status. One-to-many
 * lists cover issue links, trace links, test data, parameters, page links, results, attachments
 * and custom field values, and labels come through a join entity. SaveHistory names TEST_CASE as
 * the history source, and Mapper or Formatter on chosen members route each field's changes into
 * history. LIGHT_FIELDS and ALL_FIELDS are column lists that leave out or include the long text
 * columns.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.changehistory.ConfluencePageLinksChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.CustomFieldValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.FoldersChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.IssueLinksChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.LabelsChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.changehistory.TestScriptChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.UserChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.formatter.ComponentHistoryFormatter;
import com.briledex.testmanager.model.mapper.changehistory.formatter.EstimatedTimeHistoryFormatter;
import com.briledex.testmanager.model.mapper.changehistory.formatter.Formatter;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The preload list includes objective but leaves out precondition, archived, latestVersion,
 * paramType and the script reference. The key column gets its own index named key.
 */
@Table("TestCase")
@Preload({ "name", "key", "projectId", "componentId", "averageTime", "statusId",
        "priorityId", "objective", "folderId", "estimatedTime", "owner",
        "createdOn", "createdBy", "updatedOn", "updatedBy", "majorVersion", "lastTestResultStatusId" })
@SaveHistory(source = ChangeHistoryEntity.HistorySource.TEST_CASE)
@Indexes({ @Index(name = "key", methodNames = { "getKey" }) })
public interface TestCaseEntity extends Entity, AuditableEntity, TaggableEntity {

    // There are seventeen columns, none of them OBJECTIVE or PRECONDITION, the two
    // unlimited-length text fields. latestVersion, paramType, the script and the last result
    // status appear in neither list.
    String LIGHT_FIELDS = "ID,KEY,PROJECT_ID,COMPONENT_ID,ARCHIVED,NAME,AVERAGE_TIME,ESTIMATED_TIME,OWNER,STATUS_ID,PRIORITY_ID,FOLDER_ID,MAJOR_VERSION,CREATED_ON,CREATED_BY,UPDATED_ON,UPDATED_BY";
    // This is LIGHT_FIELDS followed by ",OBJECTIVE,PRECONDITION": the same seventeen columns plus
    // those two, nineteen in all.
    String ALL_FIELDS = LIGHT_FIELDS + ",OBJECTIVE,PRECONDITION";

    // getTestData and getParameters are both declared below, so both kinds of rows can be reached
    // whichever value is set.
    public static enum ParamType {
        TEST_DATA, PARAMETER
    }

    String getKey();

    void setKey(String key);

    // Overrides TaggableEntity's getter and adds the setter it lacks.
    @Override
    Integer getProjectId();

    void setProjectId(Integer projectId);

    String getComponentId();

    // Changes to the component id are written to history through ComponentHistoryFormatter.
    @Formatter(ComponentHistoryFormatter.class)
    void setComponentId(String componentId);

    Boolean getArchived();

    void setArchived(Boolean archived);

    String getName();

    void setName(String name);

    // A primitive boolean, so the getter never returns null, unlike the Boolean archived flag.
    boolean getLatestVersion();

    void setLatestVersion(boolean latestVersion);

    Integer getMajorVersion();

    void setMajorVersion(Integer majorVersion);

    Long getAverageTime();

    void setAverageTime(Long averageTime);

    Long getEstimatedTime();

    // Estimated time changes are written to history through EstimatedTimeHistoryFormatter.
    @Formatter(EstimatedTimeHistoryFormatter.class)
    void setEstimatedTime(Long estimatedTime);

    OptionValueEntity getStatus();

    // Status and priority both refer to OptionValueEntity rows. The fieldname, STATUS here and
    // PRIORITY below, tells the one mapper which history field a change belongs to.
    @Mapper(value = OptionValueChangeHistoryMapper.class, fieldname = "STATUS")
    void setStatus(OptionValueEntity id);

    OptionValueEntity getPriority();

    @Mapper(value = OptionValueChangeHistoryMapper.class, fieldname = "PRIORITY")
    void setPriority(OptionValueEntity id);

    // Labels are reached through TestCaseToLabelRelationship rows whose getTestCase is this case,
    // read via their getLabel. Changes are recorded under LABELS.
    @Override
    @ManyToMany(value = TestCaseToLabelRelationship.class, reverse = "getTestCase", through = "getLabel")
    @Mapper(value = LabelsChangeHistoryMapper.class, fieldname = "LABELS")
    LabelEntity[] getLabels();

    String getObjective();

    @StringLength(value = StringLength.UNLIMITED)
    void setObjective(String objective);

    String getPrecondition();

    @StringLength(value = StringLength.UNLIMITED)
    void setPrecondition(String precondition);

    TestScriptEntity getTestScript();

    // Replacing the script is tracked by TestScriptChangeHistoryMapper, which is given no field
    // name.
    @Mapper(TestScriptChangeHistoryMapper.class)
    void setTestScript(TestScriptEntity testScript);

    FolderEntity getFolder();

    @Mapper(value = FoldersChangeHistoryMapper.class, fieldname = "FOLDER")
    void setFolder(FolderEntity id);

    // Links are the IssueLinkEntity rows whose getTestCase points here; their setTestCase is
    // marked DeleteEntityOnSettingNull.
    @OneToMany(reverse = "getTestCase")
    @Mapper(value = IssueLinksChangeHistoryMapper.class, fieldname = "ISSUE")
    IssueLinkEntity[] getIssueLinks();

    ParamType getParamType();

    void setParamType(ParamType paramType);

    @OneToMany(reverse = "getTestCase")
    TraceLinkEntity[] getTraceLinks();

    @OneToMany(reverse = "getTestCase")
    TestDataEntity[] getTestData();

    @OneToMany(reverse = "getTestCase")
    TestCaseParameterEntity[] getParameters();

    @OneToMany(reverse = "getTestCase")
    @Mapper(value = ConfluencePageLinksChangeHistoryMapper.class, fieldname = "CONFLUENCE_PAGE")
    ConfluencePageLinkEntity[] getConfluencePageLinks();

    @OneToMany(reverse = "getTestCase")
    TestResultEntity[] getTestResults();

    @OneToMany(reverse = "getTestCase")
    AttachmentEntity[] getAttachments();

    // No fieldname is given, unlike the other Mapper uses in this interface.
    @OneToMany(reverse = "getTestCase")
    @Mapper(CustomFieldValueChangeHistoryMapper.class)
    CustomFieldValueEntity[] getCustomFieldValues();

    String getOwner();

    // The owner is a plain string, and its changes are recorded under OWNER through
    // UserChangeHistoryMapper.
    @Mapper(value = UserChangeHistoryMapper.class, fieldname = "OWNER")
    void setOwner(String owner);

    OptionValueEntity getLastTestResultStatus();

    // No Mapper or Formatter is attached, so this setter has no history field named for it.
    void setLastTestResultStatus(OptionValueEntity lastTestResultStatus);

    // Redeclared from a supertype, as the @Override shows.
    @Override
    String getUpdatedBy();

    @Override
    String getCreatedBy();

    @Override
    Date getUpdatedOn();

    @Override
    Date getCreatedOn();

}
