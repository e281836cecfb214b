/*
 * Holds trace links split into three lists, one each for test cases, test plans and test runs, and
 * is marked as a JAXB root element. Each list has its own setter and getter, and a list that is
 * never set stays null.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class GroupedConfluencePageTraceLinkContainer {
    private List<TraceLinkDTO> testCases;
    private List<TraceLinkDTO> testPlans;
    private List<TraceLinkDTO> testRuns;

    public void setTestCaseTraceLinks(List<TraceLinkDTO> testCases) {
        this.testCases = testCases;
    }

    public void setTestPlanTraceLinks(List<TraceLinkDTO> testPlans) {
        this.testPlans = testPlans;
    }

    public void setTestRunTraceLinks(List<TraceLinkDTO> testRuns) {
        this.testRuns = testRuns;
    }

    public List<TraceLinkDTO> getTestCases() {
        return testCases;
    }

    public List<TraceLinkDTO> getTestPlans() {
        return testPlans;
    }

    public List<TraceLinkDTO> getTestRuns() {
        return testRuns;
    }
}
