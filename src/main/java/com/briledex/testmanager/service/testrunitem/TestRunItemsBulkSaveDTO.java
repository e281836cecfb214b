/*
 * Carries one bulk edit of a test run's items as a JAXB-bound object: the run id plus four lists,
 * one per kind of change (added, updated, re-indexed, deleted). Each list has its own nested type
 * holding only what that change needs. Added items have a position and a test case but no id.
 * Updated items have an id and new result fields, index changes pair an id with a position, and
 * deletions carry just an id. The bulk save services read these lists and apply each section in
 * its own step.
 */
package com.briledex.testmanager.service.testrunitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestRunItemsBulkSaveDTO {

    /**
     * Id of the run the listed items belong to. The save services in this package take the run
     * from TestRunItemsBulkDataStore rather than from this field.
     */
    private Integer testRunId;
    /**
     * Each list starts empty, so a payload that omits a section leaves an empty list and the
     * matching save step loops zero times.
     */
    private List<AddedTestRunItem> addedTestRunItems = new ArrayList<>();
    private List<UpdatedTestRunItem> updatedTestRunItems = new ArrayList<>();
    /**
     * Position changes for existing items are kept apart from updatedTestRunItems, so an item can
     * move without its result fields being sent.
     */
    private List<UpdatedTestRunItemIndex> updatedTestRunItemsIndexes = new ArrayList<>();
    private List<DeletedTestRunItem> deletedTestRunItems = new ArrayList<>();

    public Integer getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(Integer testRunId) {
        this.testRunId = testRunId;
    }

    /**
     * Package-private, so only code in this package, such as the bulk save services, reads the
     * added items.
     */
    List<AddedTestRunItem> getAddedTestRunItems() {
        return addedTestRunItems;
    }

    public void setAddedTestRunItems(List<AddedTestRunItem> addedTestRunItems) {
        this.addedTestRunItems = addedTestRunItems;
    }

    List<UpdatedTestRunItem> getUpdatedTestRunItems() {
        return updatedTestRunItems;
    }

    public void setUpdatedTestRunItems(List<UpdatedTestRunItem> updatedTestRunItems) {
        this.updatedTestRunItems = updatedTestRunItems;
    }

    List<DeletedTestRunItem> getDeletedTestRunItems() {
        return deletedTestRunItems;
    }

    public void setDeletedTestRunItems(List<DeletedTestRunItem> deletedTestRunItems) {
        this.deletedTestRunItems = deletedTestRunItems;
    }

    public List<UpdatedTestRunItemIndex> getUpdatedTestRunItemsIndexes() {
        return updatedTestRunItemsIndexes;
    }

    public void setUpdatedTestRunItemsIndexes(List<UpdatedTestRunItemIndex> updatedTestRunItemsIndexes) {
        this.updatedTestRunItemsIndexes = updatedTestRunItemsIndexes;
    }

    @XmlRootElement
    @XmlAccessorType
    public static class AddedTestRunItem {

        /**
         * Position the new row takes in the run; it goes straight to the builder as the test run
         * item index.
         */
        private Integer index;
        /**
         * Pre-filled so that getLastTestResult() is non-null on a new instance. The added-items
         * service calls its getters without a null check.
         */
        private LastTestResultForAddedItem lastTestResult = new LastTestResultForAddedItem();

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public LastTestResultForAddedItem getLastTestResult() {
            return lastTestResult;
        }

        public void setLastTestResult(LastTestResultForAddedItem lastTestResult) {
            this.lastTestResult = lastTestResult;
        }

    }

    /**
     * Values for the first test result of an added item. Unlike LastTestResultForUpdatedItem it
     * names the test case, because an added item carries no id to find one through.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class LastTestResultForAddedItem {

        /**
         * Looked up through the store twice: once for the change-history key and once for the new
         * result.
         */
        private Integer testCaseId;
        /**
         * environmentId is resolved through the store's environment map and sprintId through
         * getSprintById. jiraVersionId and assignedTo are passed on as plain strings.
         */
        private Integer environmentId;
        private Integer sprintId;
        private String jiraVersionId;
        private String assignedTo;
        private Date plannedStartDate;
        private Date plannedEndDate;

        public Integer getTestCaseId() {
            return testCaseId;
        }

        public void setTestCaseId(final Integer testCaseId) {
            this.testCaseId = testCaseId;
        }

        public Integer getEnvironmentId() {
            return environmentId;
        }

        public void setEnvironmentId(final Integer environmentId) {
            this.environmentId = environmentId;
        }

        Integer getSprintId() {
            return sprintId;
        }

        public void setSprintId(final Integer sprintId) {
            this.sprintId = sprintId;
        }

        public String getJiraVersionId() {
            return jiraVersionId;
        }

        public void setJiraVersionId(final String jiraVersionId) {
            this.jiraVersionId = jiraVersionId;
        }

        public String getAssignedTo() {
            return assignedTo;
        }

        public void setAssignedTo(final String assignedTo) {
            this.assignedTo = assignedTo;
        }

        public Date getPlannedStartDate() {
            return plannedStartDate;
        }

        public void setPlannedStartDate(Date plannedStartDate) {
            this.plannedStartDate = plannedStartDate;
        }

        public Date getPlannedEndDate() {
            return plannedEndDate;
        }

        public void setPlannedEndDate(Date plannedEndDate) {
            this.plannedEndDate = plannedEndDate;
        }

    }

    /**
     * Changes to an existing item, which is identified by its id rather than by a position.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class UpdatedTestRunItem {

        private Integer id;
        /**
         * Pre-filled like the added item's result, so a new instance never returns null here.
         */
        private LastTestResultForUpdatedItem lastTestResult = new LastTestResultForUpdatedItem();

        public Integer getId() {
            return id;
        }

        public void setId(final Integer id) {
            this.id = id;
        }

        public LastTestResultForUpdatedItem getLastTestResult() {
            return lastTestResult;
        }

        public void setLastTestResult(LastTestResultForUpdatedItem lastTestResult) {
            this.lastTestResult = lastTestResult;
        }

    }

    /**
     * Holds the same result fields as for added items minus testCaseId, so the payload has no way
     * to change which test case an item runs.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class LastTestResultForUpdatedItem {

        private Integer environmentId;
        private Integer sprintId;
        private String jiraVersionId;
        private String assignedTo;
        private Date plannedStartDate;
        private Date plannedEndDate;

        public Integer getEnvironmentId() {
            return environmentId;
        }

        public void setEnvironmentId(final Integer environmentId) {
            this.environmentId = environmentId;
        }

        public Integer getSprintId() {
            return sprintId;
        }

        public void setSprintId(final Integer sprintId) {
            this.sprintId = sprintId;
        }

        public String getJiraVersionId() {
            return jiraVersionId;
        }

        public void setJiraVersionId(final String jiraVersionId) {
            this.jiraVersionId = jiraVersionId;
        }

        public String getAssignedTo() {
            return assignedTo;
        }

        public void setAssignedTo(final String assignedTo) {
            this.assignedTo = assignedTo;
        }

        public Date getPlannedStartDate() {
            return plannedStartDate;
        }

        public void setPlannedStartDate(Date plannedStartDate) {
            this.plannedStartDate = plannedStartDate;
        }

        public Date getPlannedEndDate() {
            return plannedEndDate;
        }

        public void setPlannedEndDate(Date plannedEndDate) {
            this.plannedEndDate = plannedEndDate;
        }

    }

    /**
     * Pairs an existing item's id with its new position.
     * TestRunItemsBulkSaveUpdatedItemsIndexesService sets and saves each one separately.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class UpdatedTestRunItemIndex {

        private Integer id;
        private Integer index;

        public Integer getId() {
            return id;
        }

        public void setId(final Integer id) {
            this.id = id;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(final Integer index) {
            this.index = index;
        }

    }

    /**
     * Only the id is needed, because the deleted-items service collects these ids and deletes them
     * in a single call.
     */
    @XmlRootElement
    @XmlAccessorType
    public static class DeletedTestRunItem {

        private Integer id;

        public Integer getId() {
            return id;
        }

        public void setId(final Integer id) {
            this.id = id;
        }

    }

}
