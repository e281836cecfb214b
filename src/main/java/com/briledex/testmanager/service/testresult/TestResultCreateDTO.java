/*
 * Mutable carrier of the inputs for creating one test result, read field by field by
 * TestResultCreateService.create. A null field picks a default there: the status becomes the
 * project's default status, the execution date becomes the current UTC date, and automated becomes
 * false. The environment and user key are copied as given.
 */
package com.briledex.testmanager.service.testresult;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;

import java.util.Date;

public class TestResultCreateDTO {
    private TestCaseEntity testCase;
    private TestRunEntity testRun;
    /**
     * An existing run item, used only when testRunItemIndex is null; its earlier results also lose
     * their last-result flag.
     */
    private TestRunItemEntity testRunItem;
    /**
     * When set, it takes precedence over testRunItem: a new run item is created in testRun at this
     * index.
     */
    private Integer testRunItemIndex;
    /**
     * Null means the current UTC date is stamped at creation.
     */
    private Date executionDate;
    private OptionValueEntity testResultStatus;
    /**
     * Boxed so that null can mean "not given", which the service turns into false.
     */
    private Boolean automated;
    private String userKey;
    private OptionValueEntity environment;

    public TestCaseEntity getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseEntity testCase) {
        this.testCase = testCase;
    }

    public TestRunEntity getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunEntity testRun) {
        this.testRun = testRun;
    }

    public TestRunItemEntity getTestRunItem() {
        return testRunItem;
    }

    public void setTestRunItem(TestRunItemEntity testRunItem) {
        this.testRunItem = testRunItem;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public OptionValueEntity getTestResultStatus() {
        return testResultStatus;
    }

    public void setTestResultStatus(OptionValueEntity testResultStatus) {
        this.testResultStatus = testResultStatus;
    }

    public Boolean getAutomated() {
        return automated;
    }

    public void setAutomated(Boolean automated) {
        this.automated = automated;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Integer getTestRunItemIndex() {
        return testRunItemIndex;
    }

    public void setTestRunItemIndex(Integer testRunItemIndex) {
        this.testRunItemIndex = testRunItemIndex;
    }

    public OptionValueEntity getEnvironment() {
        return environment;
    }

    public void setEnvironment(OptionValueEntity environment) {
        this.environment = environment;
    }
}
