/*
 * Holds a test run's status along with the test run, user and date string, and defines equality so
 * that entries collapse per test run and day. equals and hashCode both use the test run key and
 * the date reduced to its day by formatDate. Two entries for the same run on the same day at
 * different times are therefore equal and hash alike.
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

    /**
     * Expects obj to be another LastTestRunStatusReportDTO and both sides to have a test run with
     * a key; any other argument type raises ClassCastException.
     */
    @Override
    public boolean equals(Object obj) {
        LastTestRunStatusReportDTO lastTestRunStatusReportDTO = (LastTestRunStatusReportDTO) obj;
        return getTestRun().getKey().equals(lastTestRunStatusReportDTO.getTestRun().getKey())
                && formatDate().equals(lastTestRunStatusReportDTO.formatDate());
    }

    @Override
    public int hashCode() {
        int result = getTestRun().getKey().hashCode();
        result = 31 * result + formatDate().hashCode();
        return result;
    }

    /**
     * A null date yields an empty string, so null-dated entries match on key alone; a string not
     * fitting yyyy-MM-dd'T'HH:mm:ss is rethrown wrapped in a RuntimeException.
     */
    private String formatDate() {
        Date date;
        try {
            if (getDate() == null) {
                return "";
            }
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(getDate());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
