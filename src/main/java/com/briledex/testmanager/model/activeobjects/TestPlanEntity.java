/*
 * Persistent test plan record, stored in the TestSet table, that groups test runs, trace links,
 * attachments, comments, custom field values and labels under one project and key. Child entities
 * such as TestRunEntity and TraceLinkEntity hold the reference back through getTestPlan, which
 * each @OneToMany names as its reverse. Labels come from TestPlanToLabelRelationship rows rather
 * than from a column here. @SaveHistory on the type, together with @Mapper on the folder, status,
 * labels, owner and custom field members, ties those fields to change-history mapper classes under
 * the TEST_PLAN source.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.AdditionalMappedField;
import com.briledex.testmanager.model.mapper.changehistory.CustomFieldValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.FoldersChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.LabelsChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.changehistory.UserChangeHistoryMapper;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@SaveHistory(source = ChangeHistoryEntity.HistorySource.TEST_PLAN)
@AdditionalMappedField(fieldNames = "issueLinks")
@Preload({"archived", "owner", "createdOn", "projectId", "objective", "updatedBy", "updatedOn", "createdBy", "id",
        "name", "key", "statusId", "folderId"})
@Indexes(@Index(name = "key", methodNames = "getKey"))
@Table("TestSet")
public interface TestPlanEntity extends Entity, AuditableEntity, TaggableEntity {
    // Declared limit of 255 for names; the name setter has no @StringLength, so nothing in this
    // interface applies the value.
    int NAME_LENGHT = 255;

    String getKey();
    void setKey(String key);

    @Override
    Integer getProjectId();
    void setProjectId(Integer projectId);

    Boolean getArchived();
    void setArchived(Boolean archived);

    String getName();
    void setName(String name);

    String getObjective();
    @StringLength(StringLength.UNLIMITED)
    void setObjective(String objective);

    FolderEntity getFolder();
    @Mapper(value = FoldersChangeHistoryMapper.class, fieldname = "FOLDER")
    void setFolder(FolderEntity folder);

    @OneToMany(reverse = "getTestPlan")
    AttachmentEntity[] getAttachments();

    @OneToMany(reverse = "getTestPlan")
    @Mapper(CustomFieldValueChangeHistoryMapper.class)
    CustomFieldValueEntity[] getCustomFieldValues();

    OptionValueEntity getStatus();
    @Mapper(value = OptionValueChangeHistoryMapper.class, fieldname = "STATUS")
    void setStatus(OptionValueEntity status);

    @OneToMany(reverse = "getTestPlan")
    TestRunEntity[] getTestRuns();

    @OneToMany(reverse = "getTestPlan")
    TraceLinkEntity[] getTraceLinks();

    // Many-to-many through TestPlanToLabelRelationship: the join rows whose getTestPlan is this
    // plan are found, and getLabel on each one yields a label.
    @Override
    @ManyToMany(value = TestPlanToLabelRelationship.class, reverse = "getTestPlan", through = "getLabel")
    @Mapper(value = LabelsChangeHistoryMapper.class, fieldname = "LABELS")
    LabelEntity[] getLabels();

    @OneToMany(reverse = "getTestPlan")
    CommentEntity[] getComments();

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
