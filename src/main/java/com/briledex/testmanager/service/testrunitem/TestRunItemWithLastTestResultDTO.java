/*
 * Serializes a test run item together with its latest test result through JAXB. The outer class
 * holds the item's ID and index plus one nested LastTestResult, which carries the result's IDs,
 * assignment, planned and actual dates and estimated time. Both classes use the default accessor
 * type, so public getter/setter pairs are the bound properties and the private fields themselves
 * are not; annotations therefore sit on getters. Dates pass through UTCDateAdapter, and the
 * result's test run item ID is left out of the output.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.service.model.UTCDateAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType
public class TestRunItemWithLastTestResultDTO {

    private Integer id;

    private Integer index;

    /**
     * Null when no result was set; JAXB then omits the element.
     */
    private LastTestResult lastTestResult;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public LastTestResult getLastTestResult() {
        return lastTestResult;
    }

    public void setLastTestResult(LastTestResult lastTestResult) {
        this.lastTestResult = lastTestResult;
    }


    /**
     * Annotated as its own root element, so it can also be marshalled on its own besides appearing
     * nested.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class LastTestResult {

        private Integer id;

        private Integer testRunItemId;

        private Integer testCaseId;

        private Integer environmentId;

        private Integer sprintId;

        private Integer testResultStatusId;

        /**
         * A Long, unlike the other Integer IDs in this class.
         */
        private Long jiraVersionId;

        /**
         * assignedTo and userKey are separate String properties; this class does not tie one to
         * the other.
         */
        private String assignedTo;

        private String userKey;

        private Date plannedStartDate;

        private Date plannedEndDate;

        private Date actualStartDate;

        private Date executionDate;

        private Long estimatedTime;

        public Integer getTestCaseId() {
            return testCaseId;
        }

        public void setTestCaseId(Integer testCaseId) {
            this.testCaseId = testCaseId;
        }

        public Integer getEnvironmentId() {
            return environmentId;
        }

        public void setEnvironmentId(Integer environmentId) {
            this.environmentId = environmentId;
        }

        public Integer getSprintId() {
            return sprintId;
        }

        public void setSprintId(Integer sprintId) {
            this.sprintId = sprintId;
        }

        public Long getJiraVersionId() {
            return jiraVersionId;
        }

        public void setJiraVersionId(Long jiraVersionId) {
            this.jiraVersionId = jiraVersionId;
        }

        public String getAssignedTo() {
            return assignedTo;
        }

        public void setAssignedTo( String assignedTo ) {
            this.assignedTo = assignedTo;
        }

        /**
         * The adapter governs how this date is written and read, for both marshalling and
         * unmarshalling, because the getter carries the annotation for the whole property.
         */
        @XmlJavaTypeAdapter( UTCDateAdapter.class )
        public Date getPlannedStartDate() {
            return plannedStartDate;
        }

        public void setPlannedStartDate( Date plannedStartDate ) {
            this.plannedStartDate = plannedStartDate;
        }

        @XmlJavaTypeAdapter( UTCDateAdapter.class )
        public Date getPlannedEndDate() {
            return plannedEndDate;
        }

        public void setPlannedEndDate( Date plannedEndDate ) {
            this.plannedEndDate = plannedEndDate;
        }

        public Integer getTestResultStatusId() {
            return testResultStatusId;
        }

        public void setTestResultStatusId( Integer testResultStatusId ) {
            this.testResultStatusId = testResultStatusId;
        }

        public String getUserKey() {
            return userKey;
        }

        public void setUserKey( String userKey ) {
            this.userKey = userKey;
        }

        @XmlJavaTypeAdapter( UTCDateAdapter.class )
        public Date getActualStartDate() {
            return actualStartDate;
        }

        public void setActualStartDate( Date actualStartDate ) {
            this.actualStartDate = actualStartDate;
        }

        @XmlJavaTypeAdapter( UTCDateAdapter.class )
        public Date getExecutionDate() {
            return executionDate;
        }

        public void setExecutionDate( Date executionDate ) {
            this.executionDate = executionDate;
        }

        public Integer getId() {
            return id;
        }

        public void setId( Integer id ) {
            this.id = id;
        }

        @XmlTransient
        public Integer getTestRunItemId() {
            return testRunItemId;
        }

        public void setTestRunItemId( Integer testRunItemId ) {
            this.testRunItemId = testRunItemId;
        }

        /**
         * Serialized as a plain number; no adapter or unit is applied here.
         */
        public Long getEstimatedTime() {
            return estimatedTime;
        }

        public void setEstimatedTime(Long estimatedTime) {
            this.estimatedTime = estimatedTime;
        }
    }
}
