/*
 * Holds test data as a list of declared variables and a list of string-keyed entries, both
 * starting empty. Only the variables are marked for per-item validation; the entries carry no
 * annotations.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.service.validation.ValidateDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestDataDTO {
    @ValidateDependency(isList = true)
    public List<TestDataVariableDTO> variables = new ArrayList<>();
    public List<Map<String, String>> entries = new ArrayList<>();
}
