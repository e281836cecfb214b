/*
 * One test data variable. Its name and type are marked required, while dataSet is optional and has
 * no annotation.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.service.validation.Required;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestDataVariableDTO {
    @Required
    public String name;
    @Required
    public String type;
    public String dataSet;
}
