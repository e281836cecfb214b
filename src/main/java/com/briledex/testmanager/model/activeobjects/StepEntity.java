/*
 * One step of a step-by-step script, with an index, description, test data and expected result,
 * each stored as unlimited-length text. It refers to its script and a test case. Its custom field
 * values, step parameters and attachments are reached by reversing getStep. Its script setter
 * names DeleteStepRelationsListener, which deletes those same three kinds of rows by STEP_ID.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;
import com.briledex.testmanager.model.mapper.InternalField;
import com.briledex.testmanager.model.mapper.changehistory.CustomFieldValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface StepEntity extends Entity {

    Integer getIndex();

    void setIndex(Integer index);

    String getDescription();

    @StringLength(value = StringLength.UNLIMITED)
    void setDescription(String description);

    String getTestData();

    @StringLength(value = StringLength.UNLIMITED)
    void setTestData(String value);

    String getExpectedResult();

    @StringLength(value = StringLength.UNLIMITED)
    void setExpectedResult(String value);

    @InternalField
    StepByStepScriptEntity getStepByStepScript();

    @DeleteEntityOnSettingNull(listener = DeleteStepRelationsListener.class)
    void setStepByStepScript(StepByStepScriptEntity stepByStepScript);

    TestCaseEntity getTestCase();

    void setTestCase(TestCaseEntity testCase);

    /**
     * Custom field value changes for a step go through the same history mapper that TestCaseEntity
     * uses.
     */
    @OneToMany(reverse = "getStep")
    @Mapper(CustomFieldValueChangeHistoryMapper.class)
    CustomFieldValueEntity[] getCustomFieldValues();

    @OneToMany(reverse = "getStep")
    StepParameterEntity[] getStepParameters();

    @OneToMany(reverse = "getStep")
    AttachmentEntity[] getAttachments();

}
