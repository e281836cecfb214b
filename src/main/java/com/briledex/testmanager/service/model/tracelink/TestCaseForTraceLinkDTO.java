/*
 * Carries one test case's id, key, version, name, project, two statuses, objective and
 * precondition, plus two lists: coverage trace links and test results. All fields start null,
 * since the constructor sets nothing. Every value is put in through setters. The only logic is in
 * addCoverage, which builds the coverage list one link at a time.
 */
package com.briledex.testmanager.service.model.tracelink;

import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With field access, JAXB binds each instance field directly. The setTestCase* alias setters
 * therefore change only what is stored, never the XML shape.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseForTraceLinkDTO {

    private Number id;
    private String key;
    private Number majorVersion;
    private String name;
    private Number projectId;

    private StatusForTraceLinkDTO status;
    /**
     * lastTestResultStatus is set on its own. Nothing here derives it from the testResults list.
     */
    private StatusForTraceLinkDTO lastTestResultStatus;

    private List<TraceLinkReportDTO> coverage;
    private List<TestResultReportDTO> testResults;

    private String objective;
    private String precondition;

    public TestCaseForTraceLinkDTO() {
    }

    public Number getId() {
        return id;
    }

    public void setId(Number id) {
        this.id = id;
    }

    /**
     * Alias of setId that writes the same field, so whichever of the two runs last decides the id.
     */
    public void setTestCaseId(Number testCaseId) {
        this.id = testCaseId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Alias of setKey that writes the same field, so the later call wins.
     */
    public void setTestCaseKey(String testCaseKey) {
        this.key = testCaseKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setName that writes the same field, so the later call wins.
     */
    public void setTestCaseName(String testCaseName) {
        this.name = testCaseName;
    }

    public List<TraceLinkReportDTO> getCoverage() {
        return coverage;
    }

    public void setCoverage(List<TraceLinkReportDTO> coverage) {
        this.coverage = coverage;
    }

    public List<TestResultReportDTO> getTestResults() {
        return testResults;
    }

    public void setTestResults(List<TestResultReportDTO> testResults) {
        this.testResults = testResults;
    }

    /**
     * Creates the list on first use, so getCoverage returns null until a link is added or a list
     * is set. Links are appended in call order, and duplicates and null entries are kept. If a
     * list was given to setCoverage, the new link goes into that same list object.
     */
    public void addCoverage(TraceLinkReportDTO coverage) {
        if (this.coverage == null) {
            this.coverage = new ArrayList<>();
        }
        this.coverage.add(coverage);
    }

    public Number getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(Number majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public StatusForTraceLinkDTO getStatus() {
        return status;
    }

    public void setStatus(StatusForTraceLinkDTO status) {
        this.status = status;
    }

    public StatusForTraceLinkDTO getLastTestResultStatus() {
        return lastTestResultStatus;
    }

    public void setLastTestResultStatus(StatusForTraceLinkDTO lastTestResultStatus) {
        this.lastTestResultStatus = lastTestResultStatus;
    }

    public Number getProjectId() {
        return projectId;
    }

    public void setProjectId(Number projectId) {
        this.projectId = projectId;
    }

}
