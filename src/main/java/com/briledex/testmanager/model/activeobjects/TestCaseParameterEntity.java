/*
 * A named parameter of a test case, with a default value stored as unlimited-length text and an
 * integer index. Its test case setter names DeleteTestCaseParameterRelationsListener, which
 * deletes the step parameters whose TEST_CASE_PARAMETER_ID is this parameter's id.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.DeleteEntityOnSettingNull;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Entity that holds test case related values of a test case parameter.
 */
@Table("TCParam")
public interface TestCaseParameterEntity extends Entity {

    TestCaseEntity getTestCase();

    @DeleteEntityOnSettingNull(listener = DeleteTestCaseParameterRelationsListener.class)
    void setTestCase(TestCaseEntity testCase);

    String getName();

    void setName(String name);

    String getDefaultValue();

    @StringLength(value = StringLength.UNLIMITED)
    void setDefaultValue(String defaultValue);

    Integer getIndex();

    void setIndex(Integer index);

}
