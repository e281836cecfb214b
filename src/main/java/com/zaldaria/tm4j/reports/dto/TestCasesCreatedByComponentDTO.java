/*
 * Adds a component to the StatusSummaryReportDTO fields; @XmlTransient on getComponent drops that
 * property from JAXB output, leaving it for Java callers only.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByComponentDTO extends StatusSummaryReportDTO {

    private ComponentReportDTO component;

    @XmlTransient
    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }

}
