/*
 * Stores a field name with two string lists as a plain JAXB bean mapped through its public
 * accessors. The lists are kept and returned as the same objects that were passed in, so callers
 * share them.
 */
package com.briledex.testmanager.service.reports.helpers.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One custom field name of a category, with the distinct option names and types that fields of
 * that name have across the selected projects.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CustomFieldsReportsHelpersDTO {

    private String name;

    /**
     * Stays null until setOptions is called; the default constructor fills nothing.
     */
    private List<String> options;

    private List<String> types;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
