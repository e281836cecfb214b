/*
 * Bundles import results with the total and imported test case counts into one XML root element,
 * set once in the constructor and never changed.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImportStatus {
    @XmlElement
    private final ImportResults importResults;

    @XmlElement
    private final Integer totalTestCases;

    @XmlElement
    private final Integer importedTestCases;

    public ImportStatus(ImportResults importResults, Integer totalTestCases,
                        Integer importedTestCases) {
        this.importResults = importResults;
        this.totalTestCases = totalTestCases;
        this.importedTestCases = importedTestCases;
    }
}
