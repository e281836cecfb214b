package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element of the project import/export model.
 */
@XmlRootElement(name = "project")
public class ProjectRoot {

    /**
     * Holds the latest model version.
     */
    public static final String currentModelVersion = "1.0";

    /**
     * The id of the exported project.
     */
    @XmlElement
    public Integer projectId;

    /**
     * The key of the exported project.
     */
    @XmlElement
    public String projectKey;

    /**
     * Version of the model present in this file.
     */
    @XmlElement
    public String modelVersion;

    /**
     * Version of the JIRA instance this project was exported from.
     */
    @XmlElement
    public String jiraVersion;

    /**
     * The date this project file was exported.
     */
    @XmlElement
    public String exportDate;

    /**
     * Test case folders of the project.
     */
    @XmlElementWrapper(name = "folders")
    @XmlElement(name = "folder")
    public List<TestCaseFolderElement> folders = new ArrayList<>();

    /**
     * Collection of all test cases from the export.
     */
    @XmlElementWrapper(name = "testCases")
    @XmlElement(name = "testCase")
    public List<TestCaseElement> testCases = new ArrayList<>();
}
