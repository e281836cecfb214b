/*
 * Holds a test plan's key, name and status for trace-link output. JAXB binds the three fields
 * directly because of field access.
 */
package com.briledex.testmanager.service.model.tracelink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanForTraceLinkDTO {

    private String key;
    private String name;
    private TestPlanStatusForTraceLinkDTO status;

    public TestPlanForTraceLinkDTO() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Alias of setKey that writes the same field. The last call wins, and setTestPlanName and
     * setName behave the same way.
     */
    public void setTestPlanKey(String testPlanKey) {
        this.key = testPlanKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestPlanName(String testPlanName) {
        this.name = testPlanName;
    }

    public TestPlanStatusForTraceLinkDTO getStatus() {
        return status;
    }

    public void setStatus(TestPlanStatusForTraceLinkDTO status) {
        this.status = status;
    }

}
