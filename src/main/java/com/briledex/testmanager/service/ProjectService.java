/*
 * Serves the plugin's per-project operations: exporting chosen test cases to a file, listing
 * projects and roles for the remote user, and reading or updating the plugin's stored settings for
 * a project. Project lists start from the Jira projects the current user can see and are matched
 * by project id against stored ProjectEntity rows. Results go out as string-keyed maps. An update
 * first runs lazy initialization, which creates or reuses the ProjectEntity row and then seeds
 * option values, permissions, a locked custom-report folder and trace-link settings, in that
 * order. Exports load the test cases and prefetch the issues and users they refer to before
 * handing everything to the exporter.
 */
package com.briledex.testmanager.service;

import com.zaldaria.tm4j.automation.service.AutomationPublicService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.briledex.testmanager.importer.kanoahtests.ExporterByFormat;
import com.briledex.testmanager.importer.kanoahtests.BriledexTestsExporter;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.rules.OptionValueRules;
import com.briledex.testmanager.model.rules.PermissionRules;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.service.attachment.AttachmentConfiguration;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.utils.FolderUtils;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class-level Transactional annotation wraps calls made through this bean in an Active Objects
 * transaction, so the several writes of a first-time initialization belong to one transaction.
 */
@Named("BriledexTestsProjectService")
@Transactional
public class ProjectService {

    private static final Logger log = LoggerFactory.getLogger(ProjectService.class);

    private final ActiveObjects activeObjects;
    private final ApplicationProperties applicationProperties;
    private final ProjectComponentManager projectComponentManager;
    private final ProjectManager projectManager;
    /**
     * Jira's own project service, written fully qualified because its simple name clashes with
     * this class; it supplies the projects visible to a given user.
     */
    private final com.atlassian.jira.bc.project.ProjectService projectService;
    private final ProjectRoleManager projectRoleManager;
    private final PermissionRules permissionRules;
    private final DTOMapper dtoMapper;
    /**
     * Jira's user manager turns user keys into ApplicationUser objects, while the SAL manager
     * below supplies the remote user's key; getCurrentUser needs both.
     */
    final UserManager jiraUserManager;
    final com.atlassian.sal.api.user.UserManager userManager;
    private final AttachmentConfiguration attachmentConfiguration;
    private final IssueManager issueManager;
    private final AttachmentService attachmentService;
    private final ConfluenceAppLink confluenceAppLink;
    private final FullStepsBuilder fullStepsBuilder;
    private final TraceLinkSettingsService traceLinkSettingsService;

    /**
     * Used only for exports in the BDD format.
     */
    private AutomationPublicService automationPublicService;

    /**
     * ComponentImport marks services taken from the host application; the "salUserManager" name
     * picks the SAL user manager apart from Jira's.
     */
    @Autowired
    public ProjectService(@ComponentImport ActiveObjects activeObjects,
                          @ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport ProjectComponentManager projectComponentManager,
                          @ComponentImport ProjectManager projectManager,
                          @ComponentImport com.atlassian.jira.bc.project.ProjectService projectService, @ComponentImport ProjectRoleManager projectRoleManager,
                          PermissionRules permissionRules,
                          DTOMapper dtoMapper,
                          @ComponentImport UserManager jiraUserManager,
                          @ComponentImport("salUserManager") com.atlassian.sal.api.user.UserManager userManager,
                          AttachmentConfiguration attachmentConfiguration,
                          @ComponentImport IssueManager issueManager,
                          AttachmentService attachmentService,
                          ConfluenceAppLink confluenceAppLink,
                          FullStepsBuilder fullStepsBuilder,
                          TraceLinkSettingsService traceLinkSettingsService,
                            AutomationPublicService automationPublicService) {
        this.activeObjects = activeObjects;
        this.applicationProperties = applicationProperties;
        this.projectComponentManager = projectComponentManager;
        this.projectManager = projectManager;
        this.projectService = projectService;
        this.projectRoleManager = projectRoleManager;
        this.permissionRules = permissionRules;
        this.dtoMapper = dtoMapper;
        this.jiraUserManager = jiraUserManager;
        this.userManager = userManager;
        this.attachmentConfiguration = attachmentConfiguration;
        this.issueManager = issueManager;
        this.attachmentService = attachmentService;
        this.confluenceAppLink = confluenceAppLink;
        this.fullStepsBuilder = fullStepsBuilder;
        this.traceLinkSettingsService = traceLinkSettingsService;
        this.automationPublicService = automationPublicService;
    }


    /**
     * Picks the export by comparing format with lowercase enum names: "bdd" goes to the automation
     * service with the raw ids, "xml" and "pdf" use their exporters, and any other value,
     * including null, produces XLS.
     */
    public ServiceResult<File> createFileFromTestCases(Integer projectId, Integer[] testCaseIds, String format, Integer timezoneOffset) {
        if( TestScriptEntity.Type.BDD.name().toLowerCase().equals(format)){
            return automationPublicService.exportFeaturesFiles(Arrays.asList(testCaseIds));
        }

        // Fetches the test case entities whose ID column matches the requested ids.
        final TestCaseEntity[] testCaseEntities = QueryUtils.findUsingPartition(activeObjects, TestCaseEntity.class, "ID", Arrays.asList(testCaseIds));

        // Both lookups are built once up front, so the exporter can resolve linked issues and
        // users from maps instead of querying per test case.
        Map<String, MutableIssue> issuesIndex = buildIssuesIndex(testCaseEntities);
        Map<String, ApplicationUser> usersIndex = buildUsersIndex(testCaseEntities);

        try {
            // The project key is null when Jira has no project with this id; components are looked
            // up with the id widened to long.
            BriledexTestsExporter briledexTestsExporter = BriledexTestsExporter.create(Arrays.asList(testCaseEntities))
                    .addProjectId(projectId)
                    .addProjectKey(getProjectKey(projectId))
                    .addExportDate(new Date())
                    .addJiraVersion(applicationProperties.getVersion())
                    .addComponents(projectComponentManager.findAllForProject(projectId.longValue()))
                    .setFileTempDir(attachmentConfiguration.getAttachmentsTempDir())
                    .setIssuesIndex(issuesIndex)
                    .setConfluenceAppLink(confluenceAppLink)
                    .setFullStepsBuilder(fullStepsBuilder)
                    .setUsersIndex(usersIndex)
                    .setTimeZoneOffset(timezoneOffset);

            if (ExporterByFormat.XML.name().toLowerCase().equals(format)) {
                return new ServiceResult<>(new ValidationResult(), briledexTestsExporter.exportFileToXml());
            }

            if (ExporterByFormat.PDF.name().toLowerCase().equals(format)) {
                return new ServiceResult<>(new ValidationResult(), briledexTestsExporter.exportFileToPdf(attachmentService));
            }

            // Fallback branch: a format of "XML" in capitals does not equal "xml", so it also
            // lands here and yields an XLS file.
            return new ServiceResult<>(new ValidationResult(), briledexTestsExporter.exportFileToXls());
        } catch (IOException e) {
            // IOException from any exporter is rethrown unchecked, so callers get no ServiceResult
            // with errors for I/O failures.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creator and updater keys go into a set so each user is looked up once; three test cases all
     * created and updated by the same key cause one lookup.
     */
    private Map<String, ApplicationUser> buildUsersIndex(TestCaseEntity[] testCaseEntities) {
        Set<String> allUserKeys = new HashSet<>();
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            allUserKeys.add(testCaseEntity.getCreatedBy());
            allUserKeys.add(testCaseEntity.getUpdatedBy());
        }

        Map<String, ApplicationUser> usersIndex = new HashMap<>();
        for (String userKey : allUserKeys) {
            usersIndex.put(userKey, jiraUserManager.getUserByKey(userKey));
        }

        return usersIndex;
    }

    /**
     * Issue ids from every test case's links are merged into a set and each is looked up once; two
     * test cases linking "10001" and "10001","10002" cause two lookups. Each id must parse with
     * Long.valueOf, or a NumberFormatException ends the export.
     */
    private Map<String, MutableIssue> buildIssuesIndex(TestCaseEntity[] testCaseEntities) {
        Set<String> allIssueIds = new HashSet<>();
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            // Lists.transform gives a lazy view; addAll below reads it right away, so each link is
            // mapped once.
            List<String> issueIds = Lists.transform(Arrays.asList(testCaseEntity.getIssueLinks()), new Function<IssueLinkEntity, String>() {
                @Override
                public @Nullable String apply(@Nullable IssueLinkEntity issueLinkEntity) {
                    return issueLinkEntity.getIssueId();
                }
            });
            allIssueIds.addAll(issueIds);
        }

        Map<String, MutableIssue> issuesIndex = new HashMap<>();
        for (String issueId : allIssueIds) {
            issuesIndex.put(issueId, issueManager.getIssueObject(Long.valueOf(issueId)));
        }

        return issuesIndex;
    }

    /**
     * Returns the projects that both have the stored enabled flag set and are visible to the
     * current user, keeping the order of Jira's visible list.
     */
    public ArrayList<HashMap<String, Object>> getActiveProjects() {
        final ProjectEntity[] activeProjects = activeObjects.find(ProjectEntity.class, Query
                .select("PROJECT_ID")
                .where("BRILEDEX_TESTS_ENABLED = ?", Boolean.TRUE));
        // The ids are converted to Long so that contains below matches the Long returned by
        // Project.getId; an Integer would never equal it.
        List<Long> activeProjectIds = Lists.transform(Arrays.asList(activeProjects), new Function<ProjectEntity, Long>() {
            @Override
            public Long apply(ProjectEntity project) {
                return Long.valueOf(project.getProjectId());
            }
        });

        // Collections2.filter is also a lazy view, and each contains call re-walks the transformed
        // list; both are read once when the result list is built.
        Collection<Project> filteredActiveProjects = Collections2.filter(getCurrentUserAccessibleProjects(), new Predicate<Project>() {
            @Override
            public boolean apply(Project project) {
                return activeProjectIds.contains(project.getId());
            }
        });


        return new ArrayList<HashMap<String, Object>>() {{
            for (Project project : filteredActiveProjects) {
                add(createHashMapFromProject(project));
            }
        }};
    }


    /**
     * Lists every project role Jira defines, each with the actors it has in this project, as maps
     * with id, name and actors; the order follows getProjectRoles.
     */
    public List<Map<String, Object>> getRoles(int projectId) {
        Project project = projectManager.getProjectObj(Long.valueOf(projectId));
        Collection<ProjectRole> roles = projectRoleManager.getProjectRoles();
        ArrayList<Map<String, Object>> mappedRoles = new ArrayList<>();

        for (ProjectRole role : roles) {
            Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(role, project).getRoleActors();
            mappedRoles.add(mapRole(role, roleActors));
        }

        return mappedRoles;
    }


    /**
     * Throws NotFoundException both for an unknown id and for a project the user cannot see, since
     * lookup goes only through the visible list. Nothing is written here.
     */
    public Map<String, Object> getProject(int projectId) {
        final Project project = getProjectForCurrentUser(projectId);

        if (project == null) {
            throw new NotFoundException("Project not found with id " + projectId);
        }

        ProjectEntity[] projectEntities = activeObjects.find(ProjectEntity.class, Query.select().where("PROJECT_ID = ?", projectId));

        if (projectEntities.length > 0) {
            ProjectEntity foundProject = projectEntities[0];

            Map<String, Object> mappedProject = new EntityMapper().mapFields(foundProject);

            // Jira's fields are applied after the stored ones, so on a shared key the Jira value
            // wins.
            mappedProject.putAll(createHashMapFromProject(project));

            return mappedProject;
        }


        // Without a stored row the three hide flags default to true, the same values
        // initializeProject writes, so an uninitialized project reads like a freshly initialized
        // one.
        return new HashMap<String, Object>() {{

            putAll(createHashMapFromProject(project));
            put("hideTestCaseIssueSection", true);
            put("hideTestPlanIssueSection", true);
            put("hideTestRunIssueSection", true);
        }};
    }

    /**
     * Initializes the project if needed, then writes the entity's ID into the caller's map,
     * replacing any "id" it held, so DTOMapper updates that row; the map must be mutable.
     */
    public void updateProject(int projectId, Map<String, Object> fields) {
        ProjectEntity initializedProject = checkProjectIsInitialized(projectId);

        fields.put("id", initializedProject.getID());
        dtoMapper.mapFields(ProjectEntity.class, fields);
    }


    /**
     * The project id is sent as a string, while the avatar id keeps the type getId returns.
     */
    private HashMap<String, Object> createHashMapFromProject(final Project project) {

        return new HashMap<String, Object>() {{
            put("id", project.getId().toString());
            put("key", project.getKey());
            put("name", project.getName());
            put("avatarId", project.getAvatar().getId());
        }};
    }


    private List<Project> getCurrentUserAccessibleProjects() {


        // getAllProjects already restricts the list to projects the given
        // user can access.
        return projectService.getAllProjects(getCurrentUser()).getReturnedValue();
    }

    /**
     * Linear search of the visible projects; Iterables.find returns the null default when none has
     * this id.
     */
    private Project getProjectForCurrentUser(final int projectId) {
        return Iterables.find(getCurrentUserAccessibleProjects(), new Predicate<Project>() {
            @Override
            public boolean apply(@Nullable Project project) {
                return project.getId().intValue() == projectId;
            }
        }, null);
    }

    /**
     * A project counts as initialized only when its row exists and it has option values.
     * synchronized serializes calls on this instance so two concurrent updates do not both create
     * a row. When the row exists without option values, it is reused and initializeProject sets
     * its three hide flags back to true.
     */
    private synchronized ProjectEntity checkProjectIsInitialized(int projectId) {
        ProjectEntity[] projectEntities = activeObjects.find(ProjectEntity.class, Query.select().where("PROJECT_ID = ?", projectId));

        if (projectEntities.length != 0 && hasOptionValues(projectId)) {
            log.info("Project " + projectId + " is already initialized");
            return projectEntities[0];
        }

        log.info("Initializing project: " + projectId);

        // The empty DBParam array creates the row with no initial column values; initializeProject
        // fills and saves it.
        ProjectEntity createdProject = initializeProject(projectEntities.length == 0 ? activeObjects.create(ProjectEntity.class, new DBParam[0]) : projectEntities[0], projectId);

        // Order matters: permissions are created from the saved entity, so the row must exist
        // first. Permissions and option values each skip themselves when rows already exist, so a
        // repeated run does not duplicate them.
        initOptionValues(projectId);
        initPermissions(createdProject);
        initFolders(projectId);
        initTraceLinkSettings(projectId);

        log.info("Project " + createdProject.getProjectId() + " was initialized!");

        return createdProject;
    }

    private ProjectEntity initializeProject(ProjectEntity createdProject, int projectId) {
        createdProject.setProjectId(projectId);
        createdProject.setHideTestRunIssueSection(true);
        createdProject.setHideTestPlanIssueSection(true);
        createdProject.setHideTestCaseIssueSection(true);

        createdProject.save();

        log.info("Project created: " + createdProject.getProjectId());

        return createdProject;
    }

    /**
     * Skips seeding when any permission row already exists for the project, logging how many were
     * found.
     */
    private void initPermissions(ProjectEntity projectEntity) {
        PermissionEntity[] currentPermissions = activeObjects.find(PermissionEntity.class, Query.select().where("PROJECT_ID = ?", projectEntity.getProjectId()));

        if (currentPermissions.length != 0) {
            log.warn("Project " + projectEntity.getProjectId() + " is being initialized, but it already has " + currentPermissions.length + " permissions. Aborting.");
            return;
        }

        log.info("Initializing permissions: " + projectEntity.getProjectId());

        permissionRules.initPermissionsForProject(projectEntity);
    }

    /**
     * When the row is missing but option values exist, checkProjectIsInitialized still comes here,
     * and this guard returns after a warning. Otherwise defaults are cloned for five groups:
     * result, test case, plan and run statuses, and test case priority.
     */
    private void initOptionValues(int projectId) {

        OptionValueEntity[] currentOptionValues = activeObjects.find(OptionValueEntity.class, Query.select().where("PROJECT_ID = ?", projectId));

        if (currentOptionValues.length != 0) {
            log.warn("Project " + projectId + " is being initialized, but it already has" + currentOptionValues.length + " option values. Aborting.");
            return;
        }

        log.info("Initializing option values: " + projectId);

        OptionValueRules.cloneDefaultOptionValuesToProject(activeObjects, projectId, OptionValueEntity.Group.TEST_RESULT_STATUS);
        OptionValueRules.cloneDefaultOptionValuesToProject(activeObjects, projectId, OptionValueEntity.Group.TEST_CASE_STATUS);
        OptionValueRules.cloneDefaultOptionValuesToProject(activeObjects, projectId, OptionValueEntity.Group.TEST_PLAN_STATUS);
        OptionValueRules.cloneDefaultOptionValuesToProject(activeObjects, projectId, OptionValueEntity.Group.TEST_RUN_STATUS);
        OptionValueRules.cloneDefaultOptionValuesToProject(activeObjects, projectId, OptionValueEntity.Group.TEST_CASE_PRIORITY);
    }

    private void initFolders(int projectId) {
        FolderUtils.createLockedFolderForCustomReport(activeObjects, projectId);
    }

    private void initTraceLinkSettings(int projectId) {
        traceLinkSettingsService.init(projectId);
    }

    /**
     * Runs the same query as initOptionValues and reports whether it found any rows.
     */
    private boolean hasOptionValues(int projectId) {
        OptionValueEntity[] currentOptionValues = activeObjects.find(OptionValueEntity.class, Query.select().where("PROJECT_ID = ?", projectId));

        if (currentOptionValues.length != 0) {
            log.warn("Project " + projectId + " has" + currentOptionValues.length + " option values.");
            return true;
        }

        return false;
    }

    private String getProjectKey(Integer projectId) {
        Project projectObj = projectManager.getProjectObj(projectId.longValue());
        if (projectObj == null) {
            return null;
        }

        return projectObj.getKey();
    }

    /**
     * Each actor becomes a map with its parameter as name and its type.
     */
    private HashMap<String, Object> mapRole(final ProjectRole role, final Set<RoleActor> roleActors) {

        return new HashMap<String, Object>() {{
            put("id", role.getId());
            put("name", role.getName());

            ArrayList<Map<String, Object>> actors = new ArrayList<>();
            for (RoleActor roleActor : roleActors) {
                actors.add(mapRoleActor(roleActor));
            }

            put("actors", actors);
        }};
    }

    private Map<String, Object> mapRoleActor(final RoleActor roleActor) {
        return new HashMap<String, Object>() {{
            put("name", roleActor.getParameter());
            put("type", roleActor.getType());
        }};
    }

    /**
     * Resolves the SAL remote user key to a Jira user so that Jira's project service can filter by
     * it.
     */
    private ApplicationUser getCurrentUser() {
        return jiraUserManager.getUserByKey(userManager.getRemoteUserKey().getStringValue());
    }


    /**
     * Returns every visible project, enabled or not, each with its enabled flag; this costs one
     * query per project.
     */
    public Object allProjects() {
        Collection<Project> filteredActiveProjects = getCurrentUserAccessibleProjects();


        return new ArrayList<HashMap<String, Object>>() {{
            for (Project project : filteredActiveProjects) {
                HashMap<String, Object> hashMapFromProject = createHashMapFromProject(project);
                Boolean briledexTestsEnabled = getBriledexTestEnabledForProject(project);
                hashMapFromProject.put("briledexTestsEnabled", briledexTestsEnabled);
                add(hashMapFromProject);
            }
        }};
    }

    /**
     * A project without a stored row counts as disabled; otherwise the stored flag is returned as
     * is.
     */
    public Boolean getBriledexTestEnabledForProject(Project project) {
        ProjectEntity[] projectEntities = activeObjects.find(ProjectEntity.class, Query.select().where("PROJECT_ID = ?", project.getId()));
        if (projectEntities.length > 0) {
            ProjectEntity foundProject = projectEntities[0];

            return foundProject.getBriledexTestsEnabled();
        }
        return false;
    }

}
