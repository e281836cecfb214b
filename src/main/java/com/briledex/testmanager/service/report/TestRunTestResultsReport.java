/*
 * Holds the flat list of test result entries that JAXB writes out field by field as the report's
 * root element. Callers add one entry per test result through addTestResultEntry, and the list
 * keeps the order in which entries were added.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TestRunTestResultsReport {

    /**
     * Starts empty, so a report with no results is written with no entries rather than failing.
     */
    List<TestResultEntry> testResults = new ArrayList<>();

    public void addTestResultEntry(String testCaseName, String testCaseKey,
                                   String testRunKey, String testPlanKey, List<GenericKeyEntry> issues,
                                   OptionValueEntity executionResult, Date executionDate, Long estimatedTime, Long executionTime,
                                   String userKey, String userName, OptionValueEntity environment, boolean automated) {

        // The test case, plan and run keys reach the constructor in a different order from this
        // method's parameters.
        TestResultEntry testResultEntry = new TestResultEntry(testCaseName, testPlanKey, testRunKey,
                testCaseKey, executionResult, executionDate, estimatedTime, executionTime,
                userKey, userName, environment, automated, issues);
        testResults.add(testResultEntry);
    }
}
