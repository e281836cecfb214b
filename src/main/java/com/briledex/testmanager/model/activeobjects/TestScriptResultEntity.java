/*
 * Result of one script step or part within a test result. It holds the step's description,
 * expected result and test data, along with status, comment, execution date, attachment mapping
 * and parameter set. It names its source script by integer id and SourceType. Issue links, trace
 * links, attachments and custom field values point back through getTestScriptResult.
 */
package com.briledex.testmanager.model.activeobjects;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TestScriptResult")
public interface TestScriptResultEntity extends Entity {
    /**
     * SourceType has the same names as TestScriptEntity.Type but in another order, so convert
     * between them by name, not by ordinal.
     */
    enum SourceType {
        STEP_BY_STEP, PLAIN_TEXT, BDD
    }

    void setSourceScriptType(SourceType sourceScriptType);

    SourceType getSourceScriptType();

    String getParameterSetGroup();

    void setParameterSetGroup(String parameterSetGroup);

    Integer getParameterSetId();

    void setParameterSetId(Integer parameterSetId);

    OptionValueEntity getTestResultStatus();

    void setTestResultStatus(OptionValueEntity testResultStatus);

    String getComment();

    /**
     * The parameter is named description, but the method writes the comment column.
     */
    @StringLength(StringLength.UNLIMITED)
    void setComment(String description);

    void setStepAttachmentsMapping(String stepAttachmentsMapping);

    String getStepAttachmentsMapping();

    /**
     * The source script is held as a plain integer id, not an entity reference, so no foreign key
     * links it.
     */
    Integer getSourceScriptId();

    void setSourceScriptId(Integer sourceScriptId);

    String getDescription();

    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);

    String getExpectedResult();

    @StringLength(StringLength.UNLIMITED)
    void setExpectedResult(String expectedResult);

    String getTestData();

    @StringLength(StringLength.UNLIMITED)
    void setTestData(String testData);

    Integer getIndex();

    void setIndex(Integer index);

    TestResultEntity getTestResult();

    void setTestResult(TestResultEntity testResult);

    Date getExecutionDate();

    void setExecutionDate(Date executionDate);

    @OneToMany(reverse = "getTestScriptResult")
    IssueLinkEntity[] getIssueLinks();

    @OneToMany(reverse = "getTestScriptResult")
    TraceLinkEntity[] getTraceLinks();

    @OneToMany(reverse = "getTestScriptResult")
    AttachmentEntity[] getAttachments();

    @OneToMany(reverse = "getTestScriptResult")
    CustomFieldValueEntity[] getCustomFieldValues();
}
