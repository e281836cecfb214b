/*
 * Issue count row keyed by tester, counting through the quantity inherited from
 * AbstractIssuesReportedDTO.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"tester", "quantity"})
public class IssuesReportedByTesterReportDTO extends AbstractIssuesReportedDTO {

    private UserReportDTO tester;

    // Never returns null: the first read without a tester stores an empty UserReportDTO, which
    // later reads return.
    public UserReportDTO getTester() {
        if (tester == null) {
            tester = new UserReportDTO();
        }
        return tester;
    }

    public void setTester(UserReportDTO tester) {
        this.tester = tester;
    }
}
