/*
 * Row pairing a test run with its issue count. Quantity is a plain Long, null until set, and with
 * no propOrder the element order is not fixed here.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class IssuesReportedByTestRunReportDTO {

    private TestRunReportDTO testRun;
    private Long quantity;

    public TestRunReportDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunReportDTO testRun) {
        this.testRun = testRun;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
