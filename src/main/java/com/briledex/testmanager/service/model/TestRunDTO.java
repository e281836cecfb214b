/*
 * Carries a test run's fields and its result items for JAXB binding. Each item is a full
 * TestResultDTO with its own annotations and is validated item by item. The plan, folder, version,
 * iteration and status checks all name projectKey as their project field.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.service.validation.FolderExists;
import com.briledex.testmanager.service.validation.IssueExists;
import com.briledex.testmanager.service.validation.KeyExists;
import com.briledex.testmanager.service.validation.OptionValueExists;
import com.briledex.testmanager.service.validation.ProjectExists;
import com.briledex.testmanager.service.validation.Required;
import com.briledex.testmanager.service.validation.UserExists;
import com.briledex.testmanager.service.validation.ValidateDependency;
import com.briledex.testmanager.service.validation.VersionExists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunDTO {
    @Required
    public String name;
    public String description;
    /**
     * key has no annotations, so it is neither required nor checked for existence.
     */
    public String key;

    @Required
    @ProjectExists
    public String projectKey;

    /**
     * The test plan key is checked against TestPlanEntity together with projectKey. TestResultDTO,
     * by contrast, checks its test case key with no project field.
     */
    @KeyExists(entityType = TestPlanEntity.class, projectField = "projectKey")
    public String testPlanKey;

    @FolderExists(projectField = "projectKey", folderType = FolderEntity.FolderType.TEST_RUN)
    public String folder;

    /**
     * This is a single issue key, where the other DTOs take lists of issue links.
     */
    @IssueExists
    public String issueKey;

    @VersionExists(projectField = "projectKey")
    public String version;

    @OptionValueExists(group = OptionValueEntity.Group.ITERATION, projectField = "projectKey")
    public String iteration;

    @OptionValueExists(group = OptionValueEntity.Group.TEST_RUN_STATUS, projectField = "projectKey")
    public String status;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date plannedStartDate;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date plannedEndDate;

    /**
     * Items and custom fields start empty, so values a payload omits are never null.
     */
    @ValidateDependency(isList = true)
    public List<TestResultDTO> items = new ArrayList<>();

    @CustomField(category = CustomFieldEntity.CustomFieldCategory.TEST_RUN)
    public Map<String, String> customFields = new HashMap<>();

    @UserExists
    public String owner;
}
