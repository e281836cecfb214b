/*
 * JAXB-bound attachment record that implements the name contract and adds its own id plus the ids
 * of the test result and test script result it is tied to.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class AttachmentReportDTO implements AttachmentReport {
    /**
     * Ids are held as Number, so any numeric wrapper type can be stored.
     */
    private Number id;

    private String name;

    private Number testResultId;

    private Number testScriptResultId;

    public Number getId() {
        return id;
    }

    public void setId(Number id) {
        this.id = id;
    }

    public Number getTestResultId() {
        return testResultId;
    }

    public void setTestResultId(Number testResultId) {
        this.testResultId = testResultId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public Number getTestScriptResultId() {
        return testScriptResultId;
    }

    public void setTestScriptResultId(Number testScriptResultId) {
        this.testScriptResultId = testScriptResultId;
    }
}
