/*
 * Describes one row of the epic report: a test case id and the issue, with its epic, that linked
 * it, over the inherited status summary. Both getters are transient, so neither field is written
 * to the output.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One test case row of the epic report. Rows are equal when they are for the same test case, so a
 * test case linked to several issues of one epic counts once for it.
 */
@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByEpicDTO extends StatusSummaryReportDTO {

    private IssueWithEpicReportDTO issue;
    private Integer id;

    @XmlTransient
    public IssueWithEpicReportDTO getIssue() {
        return issue;
    }

    public void setIssue(IssueWithEpicReportDTO issue) {
        this.issue = issue;
    }

    @XmlTransient
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TestCasesCreatedByEpicDTO that = (TestCasesCreatedByEpicDTO) o;
        // The issue is ignored here, so a set of rows keeps one per test case id, and rows with
        // null ids are all equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
