/*
 * Holds settings for one project: flags for the permission system, tests and issue links, the
 * disabled issue types, the issue link type id, and three flags that hide the issue section for
 * test cases, test runs and test plans.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.InternalField;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Project")
public interface ProjectEntity extends Entity {

    Boolean getPermissionSystemEnabled();

    void setPermissionSystemEnabled(Boolean permissionSystemEnabled);

    Boolean getBriledexTestsEnabled();

    void setBriledexTestsEnabled(Boolean briledexTestsEnabled);

    /**
     * All disabled issue types share one unlimited-length string column.
     */
    String getDisabledIssueTypes();

    @StringLength(value = StringLength.UNLIMITED)
    void setDisabledIssueTypes(String disabledIssueTypes);

    Boolean getIssueLinksEnabled();

    void setIssueLinksEnabled(Boolean value);

    void setIssueLinkTypeId(String issueLinkTypeId);

    String getIssueLinkTypeId();

    /**
     * Marked InternalField; this integer is the id of the project that the settings row belongs
     * to.
     */
    @InternalField
    Integer getProjectId();

    void setProjectId(Integer projectId);

    Boolean getHideTestCaseIssueSection();

    void setHideTestCaseIssueSection(Boolean hideSection);

    Boolean getHideTestRunIssueSection();

    void setHideTestRunIssueSection(Boolean hideSection);

    Boolean getHideTestPlanIssueSection();

    void setHideTestPlanIssueSection(Boolean hideSection);
}
