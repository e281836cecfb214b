/*
 * Describes a custom field definition for reports, with every property mutable and serialized
 * through public accessors, including a nested list of its options. With no equals override, two
 * instances with the same id are still different set members.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CustomFieldReportDTO {

    private Integer id;
    private String name;
    private String type;
    /**
     * Boxed Integer, null when no position was set.
     */
    private Integer index;
    /**
     * Boxed, so null means never set, which is distinct from false.
     */
    private Boolean archived;
    /**
     * Stored by reference as given; null until set, so readers must handle a missing list.
     */
    private List<CustomFieldOptionReportDTO> options;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public List<CustomFieldOptionReportDTO> getOptions() {
        return options;
    }

    public void setOptions(List<CustomFieldOptionReportDTO> options) {
        this.options = options;
    }
}
