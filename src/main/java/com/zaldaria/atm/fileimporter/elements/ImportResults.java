/*
 * Collects the outcome of an import: a test case count and parsing errors grouped per test case.
 * setCurrentTestCase must come first. Every later addParsingError call attaches to that case until
 * the next call to setCurrentTestCase.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ImportResults {
    @XmlElement
    private Integer testCaseCount = 0;

    @XmlElementWrapper(name = "testCaseErrors")
    @XmlElement(name = "testCaseError")
    private final List<TestCaseErrorElement> testCaseErrors = new ArrayList<>();

    /**
     * Kept out of the XML output; these fields only tell addParsingError which group to use.
     */
    @XmlTransient
    private String currentTestCaseKey, currentTestCaseName;

    public void setCurrentTestCase(String key, String name) {
        this.currentTestCaseKey = key;
        this.currentTestCaseName = name;
    }

    public void countTestCase() {
        testCaseCount++;
    }

    /**
     * An error joins the first group whose stored key equals the current key, or else a new group
     * is appended; three errors under one key give one group holding three errors.
     */
    public void addParsingError(String fieldName, String value, ErrorMessage errorMessage) {
        for (TestCaseErrorElement parsingError : testCaseErrors) {
            if(parsingError.testCaseKey.equals(currentTestCaseKey)) {
                parsingError.addParsingError(fieldName, value, errorMessage);
                return;
            }
        }
        // The group takes its name from the current test case only when it is created.
        TestCaseErrorElement testCaseErrorElement = new TestCaseErrorElement(currentTestCaseKey, currentTestCaseName);
        testCaseErrorElement.addParsingError(fieldName, value, errorMessage);
        testCaseErrors.add(testCaseErrorElement);
    }

    public List<TestCaseErrorElement> getTestCaseErrors() {
        return testCaseErrors;
    }

    public Integer getTestCaseCount() {
        return testCaseCount;
    }
}
