/*
 * Describes how one source column maps to a target field; ExcelDataMapper reads name as a header
 * title or as a 1-based column number.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;

public class FieldMappingElement {
    @XmlElement public String name;
    @XmlElement public String type;
    @XmlElement public String matchedFieldName;
    @XmlElement public Integer matchedCustomFieldId;
    @XmlElement public Boolean isAccountId;

    public String getName() {
        return name;
    }
}
