/*
 * Carries a test plan's fields for JAXB binding, with validation annotations on name, project,
 * folder, status, owner, linked issues and test run keys. Unlike TestCaseDTO, it has no nested
 * objects marked @ValidateDependency. Its folder is checked against the TEST_SET folder type.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.validation.FolderExists;
import com.briledex.testmanager.service.validation.IssueExists;
import com.briledex.testmanager.service.validation.OptionValueExists;
import com.briledex.testmanager.service.validation.ProjectExists;
import com.briledex.testmanager.service.validation.Required;
import com.briledex.testmanager.service.validation.TestRunExists;
import com.briledex.testmanager.service.validation.UserExists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanDTO {
    @Required
    public String name;
    @Required
    @ProjectExists
    public String projectKey;
    public String objective;
    /**
     * The folder and status annotations name projectKey as their project field, so these strings
     * must match that field's name.
     */
    @FolderExists(projectField = "projectKey", folderType = FolderEntity.FolderType.TEST_SET)
    public String folder;
    @OptionValueExists(group = OptionValueEntity.Group.TEST_PLAN_STATUS, projectField = "projectKey")
    public String status;
    /**
     * Labels, custom fields, issue links and test run keys all start empty rather than null.
     */
    public List<String> labels = new ArrayList<>();
    @CustomField(category = CustomFieldEntity.CustomFieldCategory.TEST_PLAN)
    public Map<String, String> customFields = new HashMap<>();
    @UserExists
    public String owner;
    @IssueExists
    public List<String> issueLinks = new ArrayList<>();
    @TestRunExists
    public List<String> testRunKeys = new ArrayList<>();
}
