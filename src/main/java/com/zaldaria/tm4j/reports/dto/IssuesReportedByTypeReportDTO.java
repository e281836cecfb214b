/*
 * Issue count row keyed by issue type, with the counter inherited from AbstractIssuesReportedDTO
 * and propOrder listing type then quantity.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"type", "quantity"})
public class IssuesReportedByTypeReportDTO extends AbstractIssuesReportedDTO {

    private IssueTypeDTO type;

    public IssueTypeDTO getType() {
        return type;
    }

    public void setType(IssueTypeDTO type) {
        this.type = type;
    }

}
