/*
 * Carries one nullable Boolean, automated, bound to XML through field access rather than getters,
 * with equals and hashCode that look only at that value.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TypeReportDTO {
    private Boolean automated;

    public Boolean getAutomated() {
        return automated;
    }

    public void setAutomated(Boolean automated) {
        this.automated = automated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TypeReportDTO that = (TypeReportDTO) o;
        // Two nulls count as equal, while a null and a non-null value do not.
        return automated != null ? automated.equals(that.automated) : that.automated == null;
    }

    @Override
    public int hashCode() {
        // A null flag hashes to 0, which keeps hashCode consistent with equals treating two nulls
        // as equal.
        return automated != null ? automated.hashCode() : 0;
    }
}
