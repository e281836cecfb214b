/*
 * Row pairing a test plan with its issue count. Quantity is a plain Long, null until set, and with
 * no propOrder the element order is not fixed here.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class IssuesReportedByTestPlanReportDTO {
    private TestPlanReportDTO testPlan;
    private Long quantity;

    public TestPlanReportDTO getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlanReportDTO dto) {
        this.testPlan = dto;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
