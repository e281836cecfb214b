/*
 * Turns a parsed project of test cases into saved test case entities in one project, one per
 * element, with folder, script, status, priority, component, owner, labels, test data, parameters,
 * issue and page links, and custom fields. Obtain an instance from create, then use the chained
 * setters to set the import configuration, ActiveObjects, creating user key and creation date
 * before calling importData. importData makes one helper builder per kind of related data and
 * reuses each across all test cases. For each element it creates the entity, fills it through the
 * private mapping helpers, and has each builder build from the element and then save against the
 * entity. Parsing problems are collected in the ImportResults it returns, and resolved users and
 * default options are cached on the instance across test cases.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.ErrorMessage;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.GenericDataElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ImportResults;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseImport;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.Query;

public class BriledexTestsImporter {

    private ActiveObjects activeObjects;
    private ImportConfig importConfiguration;
    /**
     * Written onto every imported test case as its creator and creation time; both stay null
     * unless setUserKey and setCreatedDate are called before importData.
     */
    private String userKey;
    private Date createdDate;
    private final KeyGeneratorService keyGeneratorService;
    private final UserManager userManager;
    /**
     * Filled lazily by the getDefault helpers the first time a fallback is needed, then reused for
     * every later test case handled by this instance.
     */
    private OptionValueEntity defaultTestCaseStatus;
    private OptionValueEntity defaultTestCasePriority;

    /**
     * Matches an optional sign, digits and an optional fraction, such as "-5" or "90.7";
     * convertLongValue takes such a value as the estimate itself, with any fraction dropped.
     */
    private final static Pattern numberRegex = Pattern.compile("[-+]?\\d+(\\.\\d+)?");
    /**
     * Matches hours of any length, a colon and minutes from 00 to 59: "1:30" matches, while "1:75"
     * and "1:5" do not.
     */
    private final static Pattern hourMinuteRegex = Pattern.compile("(\\d+):([0-5][0-9])");

    /**
     * Replaced by a fresh instance at the start of every importData call, so the results of one
     * call are not carried into the next.
     */
    private ImportResults importResults;
    /**
     * Holds only keys that resolved to a user, so an unknown key is looked up again and reported
     * again each time it appears.
     */
    private final HashMap<String, ApplicationUser> foundUsers = new HashMap<>();
    private final IssueManager issueManager;

    private BriledexTestsImporter(KeyGeneratorService keyGeneratorService, UserManager userManager, IssueManager issueManager) {
        this.keyGeneratorService = keyGeneratorService;
        this.userManager = userManager;
        this.issueManager = issueManager;
    }

    public static BriledexTestsImporter create(KeyGeneratorService keyGeneratorService,
                                             UserManager userManager,
                                             IssueManager issueManager) {
        return new BriledexTestsImporter(keyGeneratorService, userManager, issueManager);
    }

    public BriledexTestsImporter setImportConfiguration(ImportConfig importConfiguration) {
        this.importConfiguration = importConfiguration;
        return this;
    }

    public BriledexTestsImporter setActiveObjects(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
        return this;
    }

    public ImportResults importData(ProjectRoot projectRoot) {
        return importData(projectRoot, null);
    }

    public ImportResults importData(ProjectRoot projectRoot, TestCaseImport testCaseImport) {
        // The total is set and saved before any test case is created, and the imported count is
        // saved after each one, so the stored record shows how far the loop has got.
        if (testCaseImport != null) {
            testCaseImport.setTotalTestCases(projectRoot.testCases.size());
            testCaseImport.save();
        }

        importResults = new ImportResults();

        // With no destination folder id the folder builder receives null in place of a folder
        // entity.
        FolderEntity destinationFolder = importConfiguration.destinationFolderId == null ? null : activeObjects.get
                (FolderEntity.class,
                        importConfiguration.destinationFolderId);
        FoldersBuilder foldersBuilder = FoldersBuilder.create(importConfiguration.projectId,
                projectRoot.folders)
                .setActiveObject(activeObjects)
                .setDestinationFolder(destinationFolder)
                .createFolderIndexFromDatabase()
                .createFolderIndexFromXml();
        CustomFieldsBuilder customFieldsBuilder = CustomFieldsBuilder.create(activeObjects, importConfiguration);
        IssueLinksBuilder issueLinksBuilder = IssueLinksBuilder.create(activeObjects, issueManager, importConfiguration);
        ConfluencePageLinksBuilder confluencePageLinksBuilder = ConfluencePageLinksBuilder
                .create(activeObjects, importConfiguration);
        LabelsBuilder labelsBuilder = LabelsBuilder.create(activeObjects, importConfiguration);
        TestDataSetBuilder testDataSetBuilder = TestDataSetBuilder.create(activeObjects, importConfiguration);
        TestCaseParametersBuilder testCaseParametersBuilder = TestCaseParametersBuilder.create(activeObjects);
        TestScriptsBuilder testScriptsBuilder = TestScriptsBuilder.create(activeObjects);

        // One call asks for as many keys as there are test cases, and the loop takes one per
        // element in order, so the count passed here must equal the number of loop iterations.
        Iterator<String> keyIterator = Arrays.asList(
                keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_CASE, importConfiguration.projectId,
                        projectRoot.testCases.size())
        ).iterator();

        for (TestCaseElement testCaseElement : projectRoot.testCases) {

            // The entity is created up front so that the builders below can link their rows to it
            // before the final save.
            TestCaseEntity newTestCase = activeObjects.create(TestCaseEntity.class);
            newTestCase.setKey(keyIterator.next());
            newTestCase.setProjectId(importConfiguration.projectId);
            // Names are cut to at most 255 characters: a 300-character name keeps its first 255,
            // and a shorter name is kept whole.
            newTestCase.setName(testCaseElement.getName().substring(0, Math.min(testCaseElement.getName().length(), 255)));
            // This is set before the helpers below run, so any parsing errors they add to
            // importResults are recorded while this test case is current.
            importResults.setCurrentTestCase(newTestCase.getKey(), newTestCase.getName());
            // Yields null when the text is empty or matches neither accepted format; the latter
            // case also records a parsing error.
            newTestCase.setEstimatedTime(convertLongValue(testCaseElement.getEstimatedTime()));
            newTestCase.setObjective(testCaseElement.getObjective());
            newTestCase.setPrecondition(testCaseElement.getPrecondition());
            newTestCase.setArchived(false);
            newTestCase.setPriority(buildAndSavePriority(testCaseElement));
            // A folder path rejected by checkFolderValue reaches the folder builder as null.
            newTestCase.setFolder(foldersBuilder.getOrCreateFolder(checkFolderValue(testCaseElement)));
            newTestCase.setTestScript(testScriptsBuilder.build(testCaseElement).save().getTestScriptEntity());
            newTestCase.setStatus(buildAndSaveStatus(testCaseElement));
            newTestCase.setComponentId(getComponentId(testCaseElement));
            newTestCase.setOwner(parseUser(testCaseElement.getOwner()));
            // The parameter type is set only when given, and the text must equal a ParamType
            // constant name exactly for valueOf to accept it.
            if (testCaseElement.getParamType() != null) {
                newTestCase.setParamType(TestCaseEntity.ParamType.valueOf(testCaseElement.getParamType()));
            }

            // Each builder's build call resets its state for this element, so build must always
            // come right before save for the same test case.
            labelsBuilder.build(testCaseElement).save(newTestCase);

            testDataSetBuilder.build(testCaseElement).save(newTestCase);

            testCaseParametersBuilder.build(testCaseElement).save(newTestCase);

            issueLinksBuilder.build(testCaseElement, importResults).save(newTestCase);

            confluencePageLinksBuilder.build(testCaseElement).save(newTestCase);

            List<CustomFieldElement> customFields = testCaseElement.getCustomFields();
            List<FieldMappingElement> fieldMappings = importConfiguration.fieldMappings;
            customFieldsBuilder
                    .build(customFields, fieldMappings, importResults)
                    .save(newTestCase);

            // Creator, date and version flags are set after all builders have run, and the entity
            // is saved once before its create history is written.
            newTestCase.setCreatedBy(userKey);
            newTestCase.setCreatedOn(createdDate);
            newTestCase.setLatestVersion(true);
            newTestCase.setMajorVersion(1);
            newTestCase.save();
            handleChangeHistory(newTestCase, userKey, createdDate);

            importResults.countTestCase();

            if (testCaseImport != null) {
                testCaseImport.setImportedTestCases(importResults.getTestCaseCount());
                testCaseImport.save();
            }
        }

        return importResults;
    }

    /**
     * Returns the key itself, not the user, when the key resolves to a user; an unresolved key
     * records an INVALID_USER error and leaves the owner null.
     */
    private String parseUser(String userKey) {
        if (userKey == null || userKey.isEmpty()) {
            return null;
        }
        ApplicationUser user = foundUsers.containsKey(userKey) ? foundUsers.get(userKey) : userManager.getUserByKey
                (userKey);
        if (user == null) {
            importResults.addParsingError("owner", userKey,
                    ErrorMessage.INVALID_USER);
            return null;
        }
        if (!foundUsers.containsKey(userKey)) {
            foundUsers.put(userKey, user);
        }
        return userKey;
    }

    /**
     * Null or empty folders pass through unchanged. "a/b" is accepted, while "/a", "a/" and "a\b"
     * are each reported as INVALID_FOLDER and yield null.
     */
    private String checkFolderValue(TestCaseElement testCaseElement) {
        String folder = testCaseElement.getFolder();
        if (folder == null || folder.isEmpty()) {
            return folder;
        }
        if (folder.startsWith("/") || folder.endsWith("/") || folder.contains("\\")) {
            importResults.addParsingError("folder", folder, ErrorMessage.INVALID_FOLDER);
            return null;
        }
        return folder;
    }

    /**
     * Parses the estimate, with numeric text as the value itself and "hours:minutes" in
     * milliseconds; any other non-empty text records INVALID_TIME and returns null.
     */
    private Long convertLongValue(String estimatedTime) {
        if (estimatedTime == null || estimatedTime.isEmpty()) {
            return null;
        }
        if (numberRegex.matcher(estimatedTime).matches()) {
            return Double.valueOf(estimatedTime).longValue();
        }

        // "hours:minutes" is converted to milliseconds
        Matcher matcher = hourMinuteRegex.matcher(estimatedTime);
        if (matcher.matches()) {
            Integer hours = Integer.valueOf(matcher.group(1));
            Integer minutes = Integer.valueOf(matcher.group(2));
            // For "1:30" the result is (1*3600 + 30*60) * 1000 = 5,400,000 milliseconds.
            return new Long((hours * 60 * 60 + minutes * 60) * 1000);
        }
        importResults.addParsingError("estimatedTime", estimatedTime, ErrorMessage.INVALID_TIME);
        return null;
    }

    /**
     * Writes a CREATE history entry only when the entity's type carries SaveHistory, using the
     * source named in that annotation.
     */
    private void handleChangeHistory(TestCaseEntity testCaseEntity, String userKey, Date date) {
        if (!testCaseEntity.getEntityType().isAnnotationPresent(SaveHistory.class)) {
            return;
        }
        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(activeObjects,
                ChangeHistoryEntity.HistoryType.CREATE);
        SaveHistory annotation = testCaseEntity.getEntityType().getAnnotation(SaveHistory.class);
        changeHistoryHandler.saveChangeHistory(annotation.source(), userKey, testCaseEntity, date);
    }

    /**
     * Returns the match value of the component mapping whose name equals the element's component,
     * or null when there are no mappings or none matches.
     */
    private String getComponentId(TestCaseElement testCaseElement) {
        List<GenericDataElement> componentsConfig = importConfiguration.dataMappings.components;
        List<String> componentsConfigNames = BuilderUtils.getStringListBasedOnObjectAttribute(componentsConfig);
        if (componentsConfigNames.isEmpty()) {
            return null;
        }

        // The position found in the name list is used to index the config list, so the two lists
        // must be in the same order.
        int componentPosition = componentsConfigNames.indexOf(testCaseElement.getComponent());
        if (componentPosition < 0) {
            return null;
        }
        GenericDataElement componentConfig = componentsConfig.get(componentPosition);
        if (componentConfig == null) {
            return null;
        }
        return componentConfig.match;
    }

    /**
     * Maps the element's status through the status mappings to an option id in this project. An
     * unmapped status, or a mapped id with no row, falls back to the project's default status.
     */
    private OptionValueEntity buildAndSaveStatus(TestCaseElement testCaseElement) {
        List<GenericDataElement> statusesConfig = importConfiguration.dataMappings.statuses;
        List<String> statusConfigNames = BuilderUtils.getStringListBasedOnObjectAttribute(statusesConfig);
        int statusPosition = statusConfigNames.indexOf(testCaseElement.getStatus());
        if (statusPosition < 0) {
            return getDefaultTestCaseStatus();
        }
        GenericDataElement statusConfig = statusesConfig.get(statusPosition);
        // The mapping's match is parsed as an integer option id and looked up within the importing
        // project.
        OptionValueEntity[] foundStatuses = activeObjects.find(OptionValueEntity.class,
                Query.select()
                        .where("PROJECT_ID = ? AND ID = ?", importConfiguration.projectId, Integer.valueOf(statusConfig.match)));
        if (foundStatuses.length == 0) {
            return getDefaultTestCaseStatus();
        }
        return foundStatuses[0];
    }

    /**
     * With no priority mappings at all, the element's priority is looked up by name. Otherwise it
     * is mapped to an option id as status is, and misses at any step fall back to the default
     * priority.
     */
    private OptionValueEntity buildAndSavePriority(TestCaseElement testCaseElement) {
        List<GenericDataElement> prioritiesConfig = importConfiguration.dataMappings.priorities;
        if (prioritiesConfig.isEmpty()) {
            return getTestCasePriority(testCaseElement.getPriority());
        }
        List<String> priorityConfigNames = BuilderUtils.getStringListBasedOnObjectAttribute(prioritiesConfig);
        int priorityPosition = priorityConfigNames.indexOf(testCaseElement.getPriority());
        if (priorityPosition < 0) {
            return getDefaultTestCasePriority();
        }
        GenericDataElement priorityConfig = prioritiesConfig.get(priorityPosition);
        OptionValueEntity[] foundPriorities = activeObjects.find(OptionValueEntity.class,
                Query.select()
                        .where("PROJECT_ID = ? AND ID = ?", importConfiguration.projectId, Integer.valueOf(priorityConfig.match)));
        if (foundPriorities.length == 0) {
            return getDefaultTestCasePriority();
        }
        return foundPriorities[0];
    }

    /**
     * Finds a priority option in this project whose name equals the given text, restricted to the
     * priority group so a status with the same name cannot match.
     */
    private OptionValueEntity getTestCasePriority(String priorityName) {
        Query query = Query.select();
        query = query.where("PROJECT_ID = ? AND NAME = ? AND GROUP = ?", importConfiguration.projectId, priorityName,
                OptionValueEntity.Group.TEST_CASE_PRIORITY);
        OptionValueEntity[] priorities = activeObjects.find(OptionValueEntity.class, query);
        if (priorities.length == 0) {
            return getDefaultTestCasePriority();
        }
        return priorities[0];
    }

    private OptionValueEntity getDefaultTestCaseStatus() {
        if (defaultTestCaseStatus != null) {
            return defaultTestCaseStatus;
        }
        defaultTestCaseStatus = getDefaultOptionValueByGroup(OptionValueEntity.Group.TEST_CASE_STATUS);
        return defaultTestCaseStatus;
    }

    private OptionValueEntity getDefaultTestCasePriority() {
        if (defaultTestCasePriority != null) {
            return defaultTestCasePriority;
        }
        defaultTestCasePriority = getDefaultOptionValueByGroup(OptionValueEntity.Group.TEST_CASE_PRIORITY);
        return defaultTestCasePriority;
    }

    /**
     * Returns the first option flagged as default for the given group in the importing project.
     */
    private OptionValueEntity getDefaultOptionValueByGroup(OptionValueEntity.Group GROUP) {
        OptionValueEntity[] optionValueEntities = activeObjects.find(OptionValueEntity.class,
                Query.select().where(
                        "PROJECT_ID = ? AND GROUP = ? AND DEFAULT = ?",
                        importConfiguration.projectId,
                        GROUP,
                        true
                )
        );
        return optionValueEntities[0];
    }

    public BriledexTestsImporter setUserKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public BriledexTestsImporter setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        return this;
    }

}
