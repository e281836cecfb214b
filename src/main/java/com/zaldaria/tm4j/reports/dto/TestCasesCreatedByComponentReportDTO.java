package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * No access type is given, so the default PUBLIC_MEMBER binds each getter/setter pair.
 */
@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByComponentReportDTO implements Comparable<TestCasesCreatedByComponentReportDTO> {

    private ComponentReportDTO component;
    private List<TestCasesCreatedByComponentDTO> testCases;

    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }

    public List<TestCasesCreatedByComponentDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByComponentDTO> testCases) {
        this.testCases = testCases;
    }

    /**
     * Orders by component name. Two null names compare equal. A null name on this side sorts first, and non-null names use
     * case-sensitive String order.
     */
    @Override
    public int compareTo(TestCasesCreatedByComponentReportDTO o) {
        if(component.getName() == null){ return o.getComponent().getName() == null ? 0 : -1; }
        if(o.getComponent().getName() == null){ return 1; }
        return component.getName().compareTo(o.getComponent().getName());
    }
}
