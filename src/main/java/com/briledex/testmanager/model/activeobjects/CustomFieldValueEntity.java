/*
 * Holds one custom field value in typed columns (string, int, date, boolean and decimal), together
 * with the field it belongs to and the object it is set on: a test case, step, script result,
 * plan, run, result or folder. CustomFieldType.getValue chooses which of these columns to read.
 */
package com.briledex.testmanager.model.activeobjects;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CustomFieldValue")
@Preload({"stringValue", "intValue", "dateValue", "booleanValue", "decimalValue", "customFieldId", "testCaseId", "testRunId", "testSetId", "testResultId", "folderId"})
public interface CustomFieldValueEntity extends Entity {
    String getStringValue();
    @StringLength(StringLength.UNLIMITED)
    void setStringValue(String stringValue);

    Integer getIntValue();
    void setIntValue(Integer intValue);

    Date getDateValue();
    void setDateValue(Date dateValue);

    Boolean getBooleanValue();
    void setBooleanValue(Boolean booleanValue);

    Double getDecimalValue();
    void setDecimalValue(Double decimalValue);

    CustomFieldEntity getCustomField();
    void setCustomField(CustomFieldEntity customField);

    TestCaseEntity getTestCase();
    void setTestCase(TestCaseEntity testCase);

    StepEntity getStep();
    void setStep(StepEntity step);

    TestScriptResultEntity getTestScriptResult();
    void setTestScriptResult(TestScriptResultEntity testScriptResult);

    // The plan relation is stored in the testSet column, which matches the testSetId entry in
    // @Preload.
    @Accessor ("testSet")
    TestPlanEntity getTestPlan();
    @Mutator ("testSet")
    void setTestPlan(TestPlanEntity testPlan);

    TestRunEntity getTestRun();
    void setTestRun(TestRunEntity testRun);

    TestResultEntity getTestResult();
    void setTestResult(TestResultEntity testResult);

    FolderEntity getFolder();
    void setFolder(FolderEntity folder);
}
