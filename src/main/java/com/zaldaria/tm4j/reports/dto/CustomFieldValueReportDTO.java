/*
 * Holds one custom field value attached to a test script result, with a separate typed slot for
 * each kind of value and the field definition alongside. Each slot is a nullable box, and nothing
 * here checks that only one of them is set, so a reader must choose the slot to read.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CustomFieldValueReportDTO {

    /**
     * Declared as Number so whatever numeric type the query yields fits; callers comparing ids
     * must normalize, for example with longValue, since Integer 5 does not equal Long 5.
     */
    private Number testScriptResultId;
    /**
     * All value slots are boxed and start null, so an unset slot is distinguishable from 0 or
     * false.
     */
    private String stringValue;
    private Integer intValue;
    /**
     * java.util.Date is mutable and is stored and returned as the same reference.
     */
    private Date dateValue;
    private Boolean booleanValue;
    private Double decimalValue;
    /**
     * The definition this value belongs to, held by reference; null until set.
     */
    private CustomFieldReportDTO customField;

    public Number getTestScriptResultId() {
        return testScriptResultId;
    }

    public void setTestScriptResultId(Number testScriptResultId) {
        this.testScriptResultId = testScriptResultId;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Double getDecimalValue() {
        return decimalValue;
    }

    public void setDecimalValue(Double decimalValue) {
        this.decimalValue = decimalValue;
    }

    public CustomFieldReportDTO getCustomField() {
        return customField;
    }

    public void setCustomField(CustomFieldReportDTO customField) {
        this.customField = customField;
    }
}
