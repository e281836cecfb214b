/*
 * Holds one test case as a JAXB-bound bean that the XML binding fills on import and reads on
 * export. The scalar fields are mapped through the annotated getters: id, key and paramType become
 * attributes, and the rest become child elements, many of them passed through ExportCdataAdapter.
 * Each collection sits inside a named wrapper element. The test script, custom fields, issues,
 * attachments, page links, data rows and parameters are further element classes nested beneath it,
 * while the major version lives only in memory.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XML element that represents the test case.
 */
public class TestCaseElement {

    private Integer id;
    private String key;

    private String name;
    private String objective;
    private String precondition;
    private String folder;
    private String status;
    private String priority;
    private String component;
    private String estimatedTime;
    /**
     * The collections start as empty lists so callers can add to them without a null check; an
     * empty list still produces its empty wrapper element on export, such as an empty labels
     * element.
     */
    private List<String> labels = new ArrayList<>();
    private List<CustomFieldElement> customFields = new ArrayList<>();

    // Single element that can have children
    private TestScriptElement testScriptElement;

    private List<IssueElement> issues = new ArrayList<>();
    private List<AttachmentElement> attachments = new ArrayList<>();

    private String owner;
    private String ownerAid;
    private String createdBy;
    private String createdOn;
    private String updatedBy;
    private String updatedOn;

    private List<PageLinkElement> confluencePageLinks = new ArrayList<>();
    /**
     * Unlike the other lists, this one starts null, so no testDataWrapper element is written until
     * a list is set; setting an empty list writes an empty wrapper.
     */
    private List<TestDataWrapperElement> testDataWrapper;

    // Parameterized Test case - Parameterized Test case Parameters
    private List<TestCaseParameterElement> testCaseParameterElements = new ArrayList<>();

    private String paramType;

    // Not written to the XML
    private Integer majorVersion;

    /**
     * Bound as an attribute on the test case element, as key and paramType are; a null value
     * leaves the attribute out of the output.
     */
    @XmlAttribute
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Text fields such as this pass through ExportCdataAdapter on the way in and out.
     * So do owner and the created and updated users; estimatedTime and the dates do not.
     */
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    @XmlElement
    public String getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(String estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    /**
     * On a list the adapter applies to each string in turn, so the labels a and b become a labels
     * element holding two label children, each value adapted separately.
     */
    @XmlElementWrapper(name = "labels")
    @XmlElement(name = "label")
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /**
     * Each custom field is a nested element under customFields; TestScriptStepElement uses the
     * same wrapper and item names for its step-level custom fields.
     */
    @XmlElementWrapper(name = "customFields")
    @XmlElement(name = "customField")
    public List<CustomFieldElement> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomFieldElement> customFields) {
        this.customFields = customFields;
    }

    /**
     * Bound under the element name testScript rather than the property name; a null script writes
     * no element, and an imported case without one keeps it null.
     */
    @XmlElement(name = "testScript")
    public TestScriptElement getTestScriptElement() {
        return testScriptElement;
    }

    public void setTestScriptElement(TestScriptElement testScriptElement) {
        this.testScriptElement = testScriptElement;
    }

    @XmlElementWrapper(name = "issues")
    @XmlElement(name = "issue")
    public List<IssueElement> getIssues() {
        return issues;
    }

    public void setIssues(List<IssueElement> issues) {
        this.issues = issues;
    }

    @XmlElementWrapper(name = "attachments")
    @XmlElement(name = "attachment")
    public List<AttachmentElement> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentElement> attachments) {
        this.attachments = attachments;
    }

    @XmlElement
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @XmlElement
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @XmlElement
    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }


    @XmlElement
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    @XmlElement
    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    @XmlElementWrapper(name = "confluencePageLinks")
    @XmlElement(name = "pageLink")
    public List<PageLinkElement> getConfluencePageLinks() {
        return confluencePageLinks;
    }

    public void setConfluencePageLinks(List<PageLinkElement> confluencePageLinks) {
        this.confluencePageLinks = confluencePageLinks;
    }

    /**
     * Each row becomes a testDataRow, and each row's columns nest below it, giving the path
     * testDataWrapper, testDataRow, testDataColumns, testData for a single column value.
     */
    @XmlElementWrapper(name = "testDataWrapper")
    @XmlElement(name = "testDataRow")
    public List<TestDataWrapperElement> getTestDataWrapper() {
        return testDataWrapper;
    }

    public void setTestDataWrapper(List<TestDataWrapperElement> testDataWrapper) {
        this.testDataWrapper = testDataWrapper;
    }

    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * Marked transient, so export never writes it and an imported case has a null major version
     * until code calls the setter.
     */
    @XmlTransient
    public Integer getMajorVersion() {
        return majorVersion;
    }

    /**
     * Written as an attribute next to id and key; it is kept as free text, with no check against
     * the parameter list below.
     */
    @XmlAttribute
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    /**
     * Parameters are written inside a parameters wrapper, one parameter element each, and start as
     * an empty list like the other initialised collections.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    public List<TestCaseParameterElement> getTestCaseParameterElements() {
        return testCaseParameterElements;
    }

    public void setTestCaseParameterElements(List<TestCaseParameterElement> testCaseParameterElements) {
        this.testCaseParameterElements = testCaseParameterElements;
    }

    /**
     * Unlike owner, this pair carries no binding annotation or adapter, so how it is bound rests
     * on the binding's default access rules.
     */
    public String getOwnerAid() {
        return ownerAid;
    }

    public void setOwnerAid(String ownerAid) {
        this.ownerAid = ownerAid;
    }
}
