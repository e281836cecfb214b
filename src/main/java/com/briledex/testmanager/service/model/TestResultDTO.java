/*
 * Carries one test execution result: the test case it belongs to, its project, status,
 * environment, the people involved, timing, per-step script results, linked issues, custom fields,
 * version and iteration. Annotations declare required values and references that must exist. Most
 * project-scoped checks name projectKey as their project field. The script results are validated
 * item by item as a list.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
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
public class TestResultDTO {
    @Required
    @KeyExists(entityType = TestCaseEntity.class)
    public String testCaseKey;
    /**
     * testCaseId has no constraint annotation. testCaseKey, by contrast, is required and is
     * checked against TestCaseEntity without a project field.
     */
    public Integer testCaseId;

    @Required
    @ProjectExists
    public String projectKey;

    @OptionValueExists(group = OptionValueEntity.Group.TEST_RESULT_STATUS, projectField = "projectKey")
    public String status;

    @OptionValueExists(group = OptionValueEntity.Group.ENVIRONMENT, projectField = "projectKey")
    public String environment;

    @UserExists
    public String userKey;

    public Integer executionTime;

    /**
     * Every Date field in this class is bound through UTCDateAdapter.
     */
    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date executionDate;

    public String comment;

    @ValidateDependency(isList = true)
    public List<TestScriptResultDTO> scriptResults = new ArrayList<>();

    /**
     * Unlike the other collections in this class, issueLinks has no initializer, so it stays null
     * when a payload omits it.
     */
    @IssueExists
    public List<String> issueLinks;

    /**
     * Custom fields use the TEST_EXECUTION category.
     */
    @CustomField(category = CustomFieldEntity.CustomFieldCategory.TEST_EXECUTION)
    public Map<String, String> customFields = new HashMap<>();

    @UserExists
    public String assignedTo;
    @UserExists
    public String executedBy;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date plannedStartDate;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date plannedEndDate;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date actualStartDate;

    @XmlJavaTypeAdapter(UTCDateAdapter.class)
    public Date actualEndDate;

    @VersionExists(projectField = "projectKey")
    public String version;

    @OptionValueExists(group = OptionValueEntity.Group.ITERATION, projectField = "projectKey")
    public String iteration;
}
