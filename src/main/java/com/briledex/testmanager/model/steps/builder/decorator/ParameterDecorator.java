/*
 * Pairs a test case parameter with a value that starts as its default and can be replaced by
 * overrideValue. Name and ID are read from the wrapped entity each time, while the value lives
 * only in this object.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;

public class ParameterDecorator {

    private TestCaseParameterEntity parameter;
    private String value;

    public ParameterDecorator(TestCaseParameterEntity parameter) {
        this.parameter = parameter;
        this.value = this.parameter.getDefaultValue();
    }

    public String getName() {
        return parameter.getName();
    }

    public String getValue() {
        return value;
    }

    public int getID() {
        return parameter.getID();
    }

    public void overrideValue(String value) {
        this.value = value;
    }
}
