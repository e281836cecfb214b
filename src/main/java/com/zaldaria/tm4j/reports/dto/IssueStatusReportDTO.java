/*
 * Holds an issue status name that is fixed at construction, since there is no setter.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueStatusReportDTO {

    private String name;

    public IssueStatusReportDTO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
