/*
 * Holds one test case for a report, with JAXB binding its fields directly rather than its getters.
 * The status and the last test result status are built from a QueryDSL Tuple. The last result
 * status falls back to a project default from a caller-supplied list, and otherwise ends as an
 * empty status object. Coverage links accumulate through addCoverage, and equality and hashing
 * rest on the key alone.
 */
package com.zaldaria.tm4j.reports.dto;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseReportDTO {

    private Number id;
    private String key;
    private Number majorVersion;
    private String name;
    private StatusReportDTO status;
    private StatusReportDTO lastTestResultStatus;
    private List<TraceLinkReportDTO> coverage;
    private List<TestResultReportDTO> testResults;
    private String objective;
    private String precondition;


    /**
     * Replaces any earlier status with a new object filled from the tuple's TEST_CASE_STATUS name,
     * i18n key and color columns.
     */
    public void addStatusFromTuple(Tuple tuple) {
        status = new StatusReportDTO();
        status.setName(tuple.get(TEST_CASE_STATUS.name()));
        status.setI18nKey(tuple.get(TEST_CASE_STATUS.i18nKey()));
        status.setColor(tuple.get(TEST_CASE_STATUS.color()));
    }

    /**
     * Prefers the tuple's own result status when its name column is non-null, then the project
     * default, then an empty StatusReportDTO.
     */
    public void addLastTestResultStatusFromTuple(Tuple tuple, List<StatusReportDTO> defaultStatusesByProject) {
        if (tuple.get(LAST_TEST_RESULT_STATUS.name()) != null) {
            lastTestResultStatus = new StatusReportDTO();
            lastTestResultStatus.setName(tuple.get(LAST_TEST_RESULT_STATUS.name()));
            lastTestResultStatus.setI18nKey(tuple.get(LAST_TEST_RESULT_STATUS.i18nKey()));
            lastTestResultStatus.setColor(tuple.get(LAST_TEST_RESULT_STATUS.color()));
        } else {
            // The project id passes through toString and Long.valueOf, so its text must be a whole
            // number; a value of 42 becomes 42L for the lookup.
            addDefaultLastTestResultStatus(Long.valueOf(tuple.get(TEST_CASE.projectId()).toString()), defaultStatusesByProject);
        }
        // When no default matched, a status left by an earlier call is kept and only a null field
        // is replaced, so the field is never null after this method.
        if(lastTestResultStatus == null) {
            lastTestResultStatus = new StatusReportDTO();
        }
    }

    /**
     * Copies the name, i18n key and color of the first entry whose project id equals the argument
     * into a new object, so the list entry is not shared; with no match the field is left
     * untouched. Number equality is type-sensitive: a Long 5 does not equal an Integer 5.
     */
    public void addDefaultLastTestResultStatus(Number projectId, List<StatusReportDTO> defaultStatusesByProject) {
        Optional<StatusReportDTO> defaultStatus = defaultStatusesByProject.stream()
                .filter(s -> s.getProjectId().equals(projectId))
                .findFirst();
        if (defaultStatus.isPresent()) {
            StatusReportDTO status = defaultStatus.get();
            lastTestResultStatus = new StatusReportDTO();
            lastTestResultStatus.setName(status.getName());
            lastTestResultStatus.setI18nKey(status.getI18nKey());
            lastTestResultStatus.setColor(status.getColor());
        }
    }

    public Number getId() {
        return id;
    }

    public void setId(Number id) {
        this.id = id;
    }

    /**
     * Writes the same field as setId, so whichever of the two runs last wins.
     */
    public void setTestCaseId(Number id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTestCaseKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestCaseName(String name) {
        this.name = name;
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
     * Creates the list on first use, so coverage stays null until a link is added or a list is
     * set; duplicates are appended as given.
     */
    public void addCoverage(TraceLinkReportDTO traceLinkReportDTO) {
        if (this.coverage == null) {
            this.coverage = new ArrayList<>();
        }
        this.coverage.add(traceLinkReportDTO);
    }

    /**
     * Only keys are compared, so key must be set before equals or hashCode runs, for example
     * before the DTO is added to a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestCaseReportDTO that = (TestCaseReportDTO) o;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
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

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public StatusReportDTO getLastTestResultStatus() {
        return lastTestResultStatus;
    }

    public void setLastTestResultStatus(StatusReportDTO lastTestResultStatus) {
        this.lastTestResultStatus = lastTestResultStatus;
    }

}
