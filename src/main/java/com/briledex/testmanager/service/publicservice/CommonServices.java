/*
 * Collects the lookups shared by the public services. It turns project keys, issue keys, version
 * names and component names into Jira ids, reads plugin option values from Active Objects, stamps
 * audit fields with the current SAL remote user, and builds absolute links from the application
 * base URL. The only state is the injected components, which the constructor sets once. Several
 * lookups return null when nothing matches, while the default-value and test-plan queries take the
 * first row and so need at least one match.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.model.activeobjects.AuditableEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonServices {

    private final ActiveObjects activeObjects;

    private final VersionManager versionManager;

    /**
     * The qualifier "salUserManager" picks the SAL user manager, which is used only to read the
     * remote user's key; the Jira user manager below resolves keys into ApplicationUser objects.
     */
    private final UserManager salUserManager;

    private final ProjectManager projectManager;

    private final com.atlassian.jira.user.util.UserManager userManager;

    private final IssueManager issueManager;

    private final ProjectComponentManager projectComponentManager;

    private final ApplicationProperties applicationProperties;

    @Autowired
    public CommonServices(@ComponentImport ActiveObjects activeObjects,
                          @ComponentImport VersionManager versionManager,
                          @ComponentImport("salUserManager") UserManager salUserManager,
                          @ComponentImport ProjectManager projectManager,
                          @ComponentImport com.atlassian.jira.user.util.UserManager userManager,
                          @ComponentImport IssueManager issueManager,
                          @ComponentImport ProjectComponentManager projectComponentManager,
                          @ComponentImport ApplicationProperties applicationProperties) {
        this.activeObjects = activeObjects;
        this.versionManager = versionManager;
        this.salUserManager = salUserManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.projectComponentManager = projectComponentManager;
        this.applicationProperties = applicationProperties;
    }

    public ApplicationUser getUser(String userKey) {
        return userManager.getUserByKey(userKey);
    }

    /**
     * projectId is unboxed, so it must not be null; an unknown id gives null rather than an
     * exception.
     */
    public String getProjectKey(Integer projectId) {
        Project project = projectManager.getProjectObj(projectId.longValue());
        return project == null ? null : project.getKey();
    }

    public Integer getProjectId(String projectKey) {
        Project project = projectManager.getProjectObjByKey(projectKey);
        // Jira ids are longs; intValue() narrows them to the Integer project ids stored in this
        // plugin's tables.
        return project == null ? null : project.getId().intValue();
    }

    TestPlanEntity getTestPlan(String testPlanKey) {
        // Selects only the ID column of plans with a matching KEY and returns the first; a plan
        // with that key must exist, or indexing the empty array throws.
        return activeObjects.find(TestPlanEntity.class, Query.select("ID").where("KEY = ?", testPlanKey))[0];
    }

    String getVersion(Integer projectId, String version) {
        // The version must exist in the project, since getId() is called directly on the lookup
        // result.
        return versionManager.getVersion(projectId.longValue(), version).getId().toString();
    }

    public String getComponent(Integer projectId, String componentName) {
        ProjectComponent component = projectComponentManager.findByComponentName(projectId.longValue(), componentName);
        return component == null ? null : component.getId().toString();
    }

    OptionValueEntity getDefaultTestRunStatus(Integer projectId) {
        // Each getDefault method reads the row of one option group that is flagged DEFAULT for the
        // project; the project must have such a row, and if it has several, the first row returned
        // wins.
        return activeObjects.find(OptionValueEntity.class, Query.select()
                .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?",
                        OptionValueEntity.Group.TEST_RUN_STATUS, projectId, true))[0];
    }

    public OptionValueEntity getDefaultTestCaseStatus(Integer projectId) {
        return activeObjects.find(OptionValueEntity.class, Query.select()
                .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?",
                        OptionValueEntity.Group.TEST_CASE_STATUS, projectId, true))[0];
    }

    OptionValueEntity getDefaultTestPlanStatus(Integer projectId) {
        return activeObjects.find(OptionValueEntity.class, Query.select()
                .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?",
                        OptionValueEntity.Group.TEST_PLAN_STATUS, projectId, true))[0];
    }

    public OptionValueEntity getDefaultTestCasePriority(Integer projectId) {
        return activeObjects.find(OptionValueEntity.class, Query.select()
                .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?",
                        OptionValueEntity.Group.TEST_CASE_PRIORITY, projectId, true))[0];
    }

    public OptionValueEntity getDefaultTestResultStatus(Integer projectId) {
        return activeObjects.find(OptionValueEntity.class, Query.select()
                .where("GROUP = ? AND PROJECT_ID = ? AND DEFAULT = ?",
                        OptionValueEntity.Group.TEST_RESULT_STATUS, projectId, true))[0];
    }

    OptionValueEntity getDefaultTestResultStatus(String projectKey) {
        // The key must name an existing project, because getId() is called on the lookup result
        // with no null check.
        return getDefaultTestResultStatus(projectManager.getProjectObjByKey(projectKey).getId().intValue());
    }

    OptionValueEntity getOptionValue(OptionValueEntity.Group group, String name, Integer projectId) {
        // A null or empty name returns null without querying. A null projectId drops the project
        // filter, so group TEST_CASE_STATUS with name "Draft" and no project returns the first
        // "Draft" from any project. No match also gives null.
        if (name == null || name.isEmpty()) {
            return null;
        }

        Query query = Query.select();
        if (projectId == null) {
            query = query.where("GROUP = ? AND NAME = ?", group, name);
        } else {
            query = query.where("GROUP = ? AND NAME = ? AND PROJECT_ID = ?", group, name, projectId);
        }

        OptionValueEntity[] optionValueEntities = activeObjects.find(OptionValueEntity.class, query);
        return optionValueEntities.length == 0 ? null : optionValueEntities[0];
    }

    public OptionValueEntity getOptionValue(OptionValueEntity.Group group, String name, String projectKey) {
        // An unknown key makes getProjectId return null, which then takes the all-projects branch
        // of the overload above instead of failing.
        return getOptionValue(group, name, getProjectId(projectKey));
    }

    OptionValueEntity[] getOptionValues(OptionValueEntity.Group group, Integer projectId) {
        return activeObjects.find(OptionValueEntity.class,
                Query.select().where("GROUP = ? AND PROJECT_ID = ?", group, projectId));
    }

    public HashMap<String, OptionValueEntity> getOptionValuesByName(OptionValueEntity.Group group, Integer projectId) {
        OptionValueEntity[] optionValues = getOptionValues(group, projectId);
        HashMap<String, OptionValueEntity> index = new HashMap<>();
        // If two values share a name, the one later in the query result replaces the earlier one
        // in the map.
        for (OptionValueEntity optionValue : optionValues) {
            index.put(optionValue.getName(), optionValue);
        }
        return index;
    }

    void handleAuditableFields(AuditableEntity auditableEntity, Date currentDate) {
        // A null createdBy marks an entity that has not been stamped yet, so only the created
        // fields are set; otherwise only the updated fields change and the creation stamp is kept.
        // With no remote user the key is null, so createdBy stays null and the next call takes the
        // creation branch again.
        if (auditableEntity.getCreatedBy() == null) {
            auditableEntity.setCreatedBy(getRemoteUserKey());
            auditableEntity.setCreatedOn(currentDate);
        } else {
            auditableEntity.setUpdatedBy(getRemoteUserKey());
            auditableEntity.setUpdatedOn(currentDate);
        }
    }

    public String getRemoteUserKey() {
        UserKey remoteUserKey = salUserManager.getRemoteUserKey();
        // SAL gives no key for an anonymous request, so null is passed through instead of calling
        // toString().
        return remoteUserKey != null ? remoteUserKey.toString() : null;
    }

    public String getLoginUrl() {
        // The destination is the URL-encoded path "/secure/Tests.jspa", so after login Jira sends
        // the user to that page.
        return getBaseUrl() + "/login.jsp?os_destination=%2Fsecure%2FTests.jspa";
    }

    public String getTestCycleUrl(String testCycleKey) {
        final String TEST_CYCLE_URL = "{0}/secure/Tests.jspa#/testPlayer/{1}";
        // MessageFormat puts the base URL in {0} and the key in {1}, so base B and key "PRJ-C12"
        // give B/secure/Tests.jspa#/testPlayer/PRJ-C12; the part after # stays in the browser.
        return MessageFormat.format(TEST_CYCLE_URL, getBaseUrl(), testCycleKey);
    }

    public String getBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String getIssueId(String issueKey) {
        // The key match ignores case, so "prj-1" finds PRJ-1; an unknown key gives null.
        MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
        return issue != null ? issue.getId().toString() : null;
    }
}
