/*
 * Pairs a step with a test case parameter and holds that pair's value as unlimited-length text.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Entity to hold test case related values of step parameter.
 */
@Table("StepParameter")
public interface StepParameterEntity extends Entity {

    StepEntity getStep();

    /**
     * Only the step side is marked DeleteEntityOnSettingNull. Rows are also removed by
     * DeleteTestCaseParameterRelationsListener when their test case parameter is deleted.
     */
    @DeleteEntityOnSettingNull
    void setStep(StepEntity step);

    TestCaseParameterEntity getTestCaseParameter();

    void setTestCaseParameter(TestCaseParameterEntity id);

    String getValue();

    @StringLength(value = StringLength.UNLIMITED)
    void setValue(String value);

}
