/*
 * Pairs a project with a count of the issues reported in it.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"project", "quantity"})
public class IssuesReportedByProjectReportDTO {

    private ProjectReportDTO project;
    private Long quantity;

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
