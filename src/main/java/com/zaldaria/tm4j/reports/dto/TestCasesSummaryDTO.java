/*
 * Holds one test case row of the summary report. The query sets the raw creator and owner keys,
 * whose getters are transient and never serialized. The createdBy and owner users start as empty
 * objects so that a later step can fill in their key and name in place, and those users are what
 * the output shows. Labels start as an empty list that addLabel appends to one at a time.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One test case of the summary report. The query fills the creator and owner keys; the users
 * themselves are resolved from them afterwards.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestCasesSummaryDTO {

    private Integer id;
    private String key;
    private String name;
    private StatusReportDTO status;
    private PriorityDTO priority;
    private ComponentReportDTO component;
    private String createdByKey;
    private String ownerKey;
    /**
     * Both users start non-null, so code filling in names can call setters on them directly;
     * calling setCreatedBy or setOwner with null undoes that.
     */
    private UserReportDTO createdBy = new UserReportDTO();
    private UserReportDTO owner = new UserReportDTO();
    private Integer estimated;
    private List<String> labels = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }

    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }

    @XmlTransient
    public String getCreatedByKey() {
        return createdByKey;
    }

    public void setCreatedByKey(String createdByKey) {
        this.createdByKey = createdByKey;
    }

    @XmlTransient
    public String getOwnerKey() {
        return ownerKey;
    }

    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public UserReportDTO getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserReportDTO createdBy) {
        this.createdBy = createdBy;
    }

    public UserReportDTO getOwner() {
        return owner;
    }

    public void setOwner(UserReportDTO owner) {
        this.owner = owner;
    }

    public Integer getEstimated() {
        return estimated;
    }

    public void setEstimated(Integer estimated) {
        this.estimated = estimated;
    }

    public List<String> getLabels() {
        // Returns the live list, not a copy.
        return labels;
    }

    /**
     * Keeps the given list itself, so later addLabel calls change the caller's list, and after a
     * null list addLabel throws NullPointerException.
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void addLabel(String label) {
        // Duplicates are kept, so a label added twice appears twice.
        labels.add(label);
    }
}
