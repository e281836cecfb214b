/*
 * Collects the parsing errors found for one test case, identified by its key and name, for
 * reporting as XML.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class TestCaseErrorElement {

    @XmlElement
    public String testCaseKey;

    @XmlElement
    public String testCaseName;

    @XmlElementWrapper(name = "parsingErrors")
    @XmlElement(name = "parsingError")
    public List<ParsingErrorElement> parsingErrors = new ArrayList<>();

    /**
     * The no-argument constructor lets the XML binding create instances when reading.
     */
    public TestCaseErrorElement() {
    }

    public TestCaseErrorElement(String testCaseKey, String testCaseName) {
        this.testCaseKey = testCaseKey;
        this.testCaseName = testCaseName;
    }

    /**
     * Appends a new error on each call with no duplicate check, so the same field reported twice
     * appears twice under parsingErrors.
     */
    public void addParsingError(String fieldName, String value, ErrorMessage errorMessage) {
        parsingErrors.add(new ParsingErrorElement(fieldName, value, errorMessage));
    }
}
