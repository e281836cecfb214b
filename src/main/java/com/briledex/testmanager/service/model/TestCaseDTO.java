/*
 * Carries a test case's fields for JAXB binding. Annotations from the validation package mark
 * required values and references that must exist. The nested script and parameter objects carry
 * @ValidateDependency, and those classes declare constraints of their own.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.Parameters;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.validation.ComponentExists;
import com.briledex.testmanager.service.validation.FolderExists;
import com.briledex.testmanager.service.validation.IssueExists;
import com.briledex.testmanager.service.validation.OptionValueExists;
import com.briledex.testmanager.service.validation.ProjectExists;
import com.briledex.testmanager.service.validation.Required;
import com.briledex.testmanager.service.validation.UserExists;
import com.briledex.testmanager.service.validation.ValidateDependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseDTO {
    @Required
    public String name;
    @Required
    @ProjectExists
    public String projectKey;
    public String objective;
    public String precondition;
    /**
     * Folder, status, priority, component and custom-field style checks refer to the projectKey
     * field by its name in a string, so renaming projectKey means updating every projectField
     * string here.
     */
    @FolderExists(projectField = "projectKey", folderType = FolderEntity.FolderType.TEST_CASE)
    public String folder;
    @OptionValueExists(group = OptionValueEntity.Group.TEST_CASE_STATUS, projectField = "projectKey")
    public String status;
    @OptionValueExists(group = OptionValueEntity.Group.TEST_CASE_PRIORITY, projectField = "projectKey")
    public String priority;
    @ComponentExists(projectField = "projectKey")
    public String component;
    @UserExists
    public String owner;
    public Long estimatedTime;
    /**
     * Labels, custom fields and issue links start empty, so a payload that omits them leaves empty
     * containers rather than null.
     */
    public List<String> labels = new ArrayList<>();
    /**
     * Custom field values are string-to-string pairs in the TEST_CASE custom field category.
     */
    @CustomField(category = CustomFieldEntity.CustomFieldCategory.TEST_CASE)
    public Map<String, String> customFields = new HashMap<>();
    @ValidateDependency
    public TestScriptDTO testScript;
    @Parameters
    @ValidateDependency
    public TestDataDTO parameters;
    @IssueExists
    public List<String> issueLinks = new ArrayList<>();
}
