/*
 * One row of an issues-by-test-case report, pairing a test case with its count. Unlike the
 * AbstractIssuesReportedDTO rows, quantity is its own Long with no increment and stays null until
 * set; propOrder lists testCase then quantity.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"testCase", "quantity"})
public class IssuesReportedByTestCaseReportDTO {
    private TestCaseReportDTO testCase;
    private Long quantity;

    public TestCaseReportDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseReportDTO testCase) {
        this.testCase = testCase;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
