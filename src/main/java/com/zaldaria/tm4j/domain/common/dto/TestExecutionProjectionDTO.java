/*
 * Mutable holder for a projection of a test execution, made up of its id, a last-result flag, and
 * nested projections of the related test cycle, test cycle item and test case, each set and read
 * through plain getters and setters. All fields start as null and stay null until their setter is
 * called.
 */
package com.zaldaria.tm4j.domain.common.dto;

public class TestExecutionProjectionDTO {

    private Integer id;

    /**
     * Boxed Boolean, so null is possible here as well as true and false.
     */
    private Boolean lastTestResult;

    private TestCycleProjectionDTO testCycle;

    private TestCycleItemProjectionDTO testCycleItem;

    private TestCaseProjectionDTO testCase;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getLastTestResult() {
        return lastTestResult;
    }

    public void setLastTestResult(Boolean lastTestResult) {
        this.lastTestResult = lastTestResult;
    }

    public TestCycleProjectionDTO getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(TestCycleProjectionDTO testCycle) {
        this.testCycle = testCycle;
    }

    public TestCycleItemProjectionDTO getTestCycleItem() {
        return testCycleItem ;
    }

    public void setTestCycleItem(TestCycleItemProjectionDTO testCycleItem) {
        this.testCycleItem = testCycleItem ;
    }

    public TestCaseProjectionDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseProjectionDTO testCase) {
        this.testCase = testCase;
    }
}
