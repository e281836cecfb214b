/*
 * Active Objects entity holding metadata for an uploaded file: project, size, user key, creation
 * time, display name, stored file name, temporary flag and MIME type. It can link to a test
 * result, case, step, run, plan or script result. @Preload without arguments loads its columns
 * eagerly. The relation getters, the file name and the temporary flag carry @InternalField.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.InternalField;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("Attachment")
@Preload
public interface AttachmentEntity extends Entity {
    String ATTACHMENT = "ATTACHMENT";

    Integer getProjectId();
    void setProjectId(Integer projectId);

    Long getFileSize();
    void setFileSize(Long fileSize);

    String getUserKey();
    void setUserKey(String userKey);

    Date getCreatedOn();
    void setCreatedOn(Date createdOn);

    String getName();
    void setName(String name);

    @InternalField
    String getFileName();
    void setFileName(String fileName);

    @InternalField
    Boolean getTemporary();
    void setTemporary(Boolean temporary);

    @InternalField
    TestResultEntity getTestResult();
    void setTestResult(TestResultEntity testResult);

    @InternalField
    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    @InternalField
    StepEntity getStep();
    void setStep(StepEntity step);

    @InternalField
    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    @InternalField
    @Accessor("testSet")
    TestPlanEntity getTestPlan();
    @Mutator("testSet")
    void setTestPlan(TestPlanEntity testPlan);

    @InternalField
    TestScriptResultEntity getTestScriptResult();
    void setTestScriptResult(TestScriptResultEntity testScriptResult);

    void setMimeType(String mimeType);
    String getMimeType();
}
