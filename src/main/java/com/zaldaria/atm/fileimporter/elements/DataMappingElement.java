/*
 * Carries the distinct values found in an import file with their counts, one list per kind,
 * written by JAXB as repeated elements. Only the spreadsheet mapper fills priorities.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DataMappingElement {
    @XmlElement public List<GenericDataElement> labels = new ArrayList<>();
    @XmlElement public List<GenericDataElement> components = new ArrayList<>();
    @XmlElement public List<GenericDataElement> statuses = new ArrayList<>();
    @XmlElement public List<GenericDataElement> priorities = new ArrayList<>();
}
