/*
 * Holds the settings of one import: target project and folder, row layout, date format, CSV
 * options, and the field and data mappings.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "conflicts")
public class ImportConfig {
    @XmlElement public int attachmentId;
    @XmlElement public int projectId;
    @XmlElement public String appId;
    @XmlElement public Integer destinationFolderId;
    @XmlElement public Integer startRow;
    @XmlElement public Boolean firstRowIsHeader;
    @XmlElement public String dateFormat;
    @XmlElement public Character csvSeparator;
    @XmlElement public String fileEncoding;
    @XmlElement public List<FieldMappingElement> fieldMappings = new ArrayList<>();
    @XmlElement public DataMappingElement dataMappings = new DataMappingElement();
    @XmlElement public boolean importIssueLinks;
    @XmlElement public boolean importConfluencePageLinks;

    /**
     * startRow is 1-based, so null, 1 or lower all mean reading starts at the first row.
     */
    public boolean startRowIsNotTheFirst() {
        return startRow != null && startRow > 1;
    }

    /**
     * A missing value counts as true, so a header row is assumed unless firstRowIsHeader is
     * explicitly false.
     */
    public boolean firstRowIsHeader() {
        return firstRowIsHeader == null || firstRowIsHeader;
    }
}
