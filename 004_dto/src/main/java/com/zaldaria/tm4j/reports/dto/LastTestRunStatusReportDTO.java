/*
 * Holds one status result of a test run, made up of its status, run, user and a timestamp string.
 * Equality and hashing use the run key and the calendar day of the timestamp, so a hash set of
 * these keeps one entry per run and day. The date must parse as yyyy-MM-dd'T'HH:mm:ss for equals
 * or hashCode to work.
 */
package com.zaldaria.tm4j.reports.dto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LastTestRunStatusReportDTO {
    private StatusReportDTO status;
    private TestRunReportDTO testRun;
    private UserReportDTO user;
    private String date;

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public TestRunReportDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunReportDTO testRun) {
        this.testRun = testRun;
    }

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        LastTestRunStatusReportDTO lastTestRunStatusReportDTO = (LastTestRunStatusReportDTO) obj;
        // Two results of the same run whose timestamps share a day but differ in time are equal.
        return this.getTestRun().getKey().equals(lastTestRunStatusReportDTO.getTestRun().getKey())
                && this.formatDate().equals(lastTestRunStatusReportDTO.formatDate());
    }

    @Override
    public int hashCode() {
        int result = this.getTestRun().getKey().hashCode();
        // Combines both parts with the usual multiplier of 31 and stays consistent with equals,
        // since both use the same key and day string.
        result = 31 * result + this.formatDate().hashCode();
        return result;
    }

    // Reduces the timestamp to its day, so runs are compared per test run and day
    private String formatDate() {
        Date date;
        try {
            // Text after the seconds is ignored by parse, while a timestamp of any other shape
            // throws a RuntimeException wrapping the ParseException.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(this.getDate());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Parsing and formatting both use the default time zone, so the day is the one written in
        // the string.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
