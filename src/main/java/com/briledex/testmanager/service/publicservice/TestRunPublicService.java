/*
 * Serves the public API for test runs: fetching one by key, searching with a small
 * projectKey/folder query language, creating a run with its items and results, adding or updating
 * results on an existing run, deleting runs and attaching files. Incoming DTOs are checked by
 * DTOValidator plus query-string checks, entities are written through ActiveObjects, and the
 * details of each result are filled in by TestResultPublicService. The code keeps one result per
 * test run item flagged LAST_TEST_RESULT: a new result clears the flag on the previous one, and
 * both item lookups and execution summaries read the flag back. After each write, TestRunRules and
 * TestCaseRules recompute the stored derived fields of the run and of the affected test cases, so
 * that step must come after the entity changes.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.briledex.testmanager.dao.FolderDAO;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.rules.EntityMapperFactory;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.TestRunService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.TestResultDTO;
import com.briledex.testmanager.service.model.TestRunDTO;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.DTOValidator;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.DateUtils;
import com.briledex.testmanager.utils.EntityUtils;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component, exported through ExportAsService so other plugins can use it, and marked
 * ActiveObjects Transactional.
 */
@Component
@Transactional
@ExportAsService
public class TestRunPublicService {

    private final DTOValidator dtoValidator;
    private final EntityMapperFactory entityMapperFactory;
    private final ActiveObjects activeObjects;
    private final TestResultPublicService testResultPublicService;
    private final KeyGeneratorService keyGeneratorService;
    private final CommonServices commonServices;
    private final UserManager userManager;
    private final FolderRules folderRules;
    private final TestRunService testRunService;
    /**
     * Built in the constructor from the injected ActiveObjects rather than injected itself; it
     * resolves test cases by key when items are created and by id or key when a result is added.
     */
    private final TestCaseDAO testCaseDAO;
    /**
     * Built with only ActiveObjects; createTestRun is the only caller, and it uses just the two
     * trace-link creation methods.
     */
    private final TraceLinksDAO traceLinksDAO;
    /**
     * Assigned once in the constructor and only read afterwards, by filterByFolder.
     */
    private FolderDAO folderDAO;
    /**
     * Shared instance used by the private createTestResult; the other methods build a fresh
     * TestCaseRules through createTestCaseRules.
     */
    private final TestCaseRules testCaseRules;

    @Autowired
    public TestRunPublicService(DTOValidator dtoValidator, EntityMapperFactory entityMapperFactory, @ComponentImport ActiveObjects activeObjects, TestResultPublicService testResultPublicService,
                                KeyGeneratorService keyGeneratorService, CommonServices commonServices, @ComponentImport("salUserManager") UserManager userManager, FolderRules folderRules,
                                TestRunService testRunService, FolderDAO folderDAO) {
        this.dtoValidator = dtoValidator;
        this.entityMapperFactory = entityMapperFactory;
        this.activeObjects = activeObjects;
        this.testResultPublicService = testResultPublicService;
        this.keyGeneratorService = keyGeneratorService;
        this.commonServices = commonServices;
        this.userManager = userManager;
        this.folderRules = folderRules;
        this.testRunService = testRunService;
        // The DAOs and rules objects built here use the same ActiveObjects instance as the rest of
        // the service, so they read and write the same entities.
        this.testCaseDAO = new TestCaseDAO(activeObjects);
        this.traceLinksDAO = new TraceLinksDAO(activeObjects, null, null);
        this.folderDAO = folderDAO;
        this.testCaseRules = new TestCaseRules(activeObjects);
    }

    /**
     * Looks the run up by its unique key, maps only the requested fields, and adds the execution
     * summary when the field filter asks for it.
     */
    public Map<String, Object> getTestRun(String testRunKey, String fields) {
        Query query = Query.select()
                .from(TestRunEntity.class)
                .where("KEY = ?", testRunKey);
        TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class, query);

        // An unknown key surfaces as NotFoundException, not as a validation result.
        if (testRunEntities.length == 0) {
            throw new NotFoundException("Test run not found with key " + testRunKey + ".");
        }

        TestRunEntity testRun = testRunEntities[0];
        // The mapper decides which keys the map holds; with a field list that excludes items,
        // "items" is absent and the legacy-field handling below is skipped.
        Map<String, Object> mappedTestRun = entityMapperFactory.createTestRunEntityMapper(fields).mapFields(testRun);
        TestResultRules testResultRules = new TestResultRules();
        List<Map<String, Object>> testRunItems = (List<Map<String, Object>>) mappedTestRun.get("items");
        if (testRunItems != null) {
            // Rewrites the legacy result fields inside each mapped item into their public API form
            // before the map is returned.
            testResultRules.handleListLegacyFieldsForPublicAPI(testRunItems);
        }

        if (shouldAddExecutionSummary(fields)) {
            // Wraps the single run and its map in one-element collections, because
            // addExecutionSummaryToTestRunList pairs runs and maps by index.
            addExecutionSummaryToTestRunList(new TestRunEntity[] {testRun}, new ArrayList<Map<String, Object>>() {{add(mappedTestRun);}});
        }

        return mappedTestRun;
    }

    /**
     * Service method that creates a new Test Result. If a Test Run Item already exists for the Test Run (with the
     * same caseKey, user and environment), the new result is added to it; otherwise a new Test Run Item is created.
     */
    public ServiceResult createTestResult(TestResultDTO testResultDTO, String testRunKey, String testCaseKey, String userKey, String environment) throws Exception {

        // Throws NotFoundException for an unknown run key before any validation runs.
        TestRunEntity testRunEntity = getTestRunEntity(testRunKey);
        // Besides checking, this writes the path's testCaseKey and the run's projectKey into the
        // DTO, which the item query and the result creation below rely on.
        ValidationResult validationResult = validatePreconditions(testResultDTO, testRunKey, testCaseKey, userKey, environment, testRunEntity);
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        // The query string's environment and user, when given, apply to the result made, so the
        // item lookups below find it.
        if (environment != null) {
            testResultDTO.environment = environment;
        }
        if (userKey != null) {
            testResultDTO.userKey = userKey;
        }
        // Set by either branch; its test case is used for the recalculation after the branch.
        TestResultEntity testResultEntity = null;
        //search for existing Test Run Item according to environment and user parameters
        if (hasTestRunItems(testRunEntity, testResultDTO, environment, userKey)) {
            //Create new Test Result for selected Test Run Item
            TestRunItemEntity firstTestRunItem = getFirstTestRunItem(testRunEntity, testResultDTO, environment, userKey);
            // The latest result of the matching item supplies the test case id, so the new result
            // keeps the same test case as the item's earlier results.
            TestResultEntity lastTestResult = getLastTestResult(firstTestRunItem);
            testResultDTO.testCaseId = lastTestResult.getTestCase().getID();
            // Clears the last-result flag on the previous result and adds the new one as the
            // item's latest.
            testResultEntity = createTestResult(firstTestRunItem, testResultDTO);
        } else {
            //Create new Test Run Item and associate new Test Result with it
            TestRunDTO testRunDTO = new TestRunDTO();
            // Reuses the run-creation path with a one-item DTO so the new item and its result are
            // built exactly as during createTestRun.
            testRunDTO.items = Collections.singletonList(testResultDTO);
            createTestRunItems(testRunDTO, testRunEntity, DateUtils.getCurrentUTCDate());

            // Queries again with the same parameters to find the item that was just created, since
            // createTestRunItems does not return it; index 0 takes the first row returned, as no
            // order is given.
            TestRunItemEntity firstTestRunItem = getFirstTestRunItem(testRunEntity, testResultDTO, environment, userKey);
            testResultEntity = getLastTestResult(firstTestRunItem);
            // Links the new result to the item's run and item and flags it as the latest before
            // saving.
            testResultEntity.setTestRun(firstTestRunItem.getTestRun());
            testResultEntity.setTestRunItem(firstTestRunItem);
            testResultEntity.setLastTestResult(true);
            testResultEntity.save();
        }
        // Recomputes the run's derived fields from its updated results; runs after both branches
        // so either kind of change is reflected.
        createTestRunRules().updateUnnormalizedFields(testRunEntity, false);
        // The test case's derived fields, such as its last result status, are refreshed from the
        // result just stored.
        createTestCaseRules().updateUnnormalizedFields(testResultEntity.getTestCase());
        // Returns the numeric ID of the result, unlike createTestRun, which returns the run key.
        return new ServiceResult(validationResult, new IdentityDTO(testResultEntity.getID()));
    }

    /**
     * Service method that updates the last Test Result of the existing Test Run Item (with the same caseKey, user and
     * environment). If no such Test Run Item exists, returns a validation error message.
     */
    public ServiceResult<IdentityDTO> updateLastTestResult(TestResultDTO testResultDTO, String testRunKey, String testCaseKey, String userKey, String environment) throws Exception {

        // Throws NotFoundException for an unknown run key; other problems come back as validation
        // messages.
        TestRunEntity testRunEntity = getTestRunEntity(testRunKey);
        // Fails with a message when no item matches, so the array lookups below always have at
        // least one row.
        ValidationResult validationResult = validatePreconditionsAndExistingTestRunItem(testResultDTO, testRunKey, testCaseKey, userKey, environment, testRunEntity);
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        TestRunItemEntity[] testRunItems = getTestRunItems(testRunEntity, testResultDTO, environment, userKey);
        // The first matching item's flagged result is the one updated; with several matching
        // items, the others are left alone.
        TestResultEntity testResult = getLastTestResult(testRunItems[0]);
        // Carries the existing test case id into the DTO so the update keeps the result on its
        // test case.
        testResultDTO.testCaseId = testResult.getTestCase().getID();
        // The update is applied in place by ID, so the result keeps its ID and its last-result
        // flag.
        testResultPublicService.updateTestResult(testResult.getID(), testResultDTO);

        createTestRunRules().updateUnnormalizedFields(testRunEntity, false);
        // Refreshes the derived fields of the result's test case after the update.
        createTestCaseRules().updateUnnormalizedFields(testResult.getTestCase());
        return new ServiceResult(validationResult, new IdentityDTO(testResult.getID()));
    }

    /**
     * Check if {@link TestResultDTO} contains valid parameters and if the test run already has a Test Run Item for the DTO parameters
     * @return ValidationResult object containing validation errors. If no errors were found, ValidationResult.hasError will return false.
     */
    private ValidationResult validatePreconditionsAndExistingTestRunItem(TestResultDTO testResultDTO, String testRunKey, String testCaseKey, String userKey, String environment, TestRunEntity testRunEntity) {

        // Runs the item lookup only when the DTO and query-string checks passed, so at most the
        // first group of errors is reported.
        ValidationResult validationResult = validatePreconditions(testResultDTO, testRunKey, testCaseKey, userKey, environment, testRunEntity);
        if (validationResult.hasError()) {
            return validationResult;
        }
        if (!hasTestRunItems(testRunEntity, testResultDTO, environment, userKey)) {
            // The message is added to the same result object, so callers see it through hasError
            // like any other error.
            validationResult.addCustomMessage("No test execution found on test run " + testRunKey + " for the informed parameters.");
        }
        return validationResult;
    }

    public ServiceResult createTestRun(TestRunDTO testRunDTO) throws Exception {

        // Fills each item's projectKey before validation; on errors nothing has been written yet.
        ValidationResult validationResult = validatePreconditions(testRunDTO);
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }

        // Creates the run, its items and their results, and custom fields in one pass; see
        // createTestRunEntity for the order.
        TestRunEntity createdTestRunEntity = createTestRunEntity(testRunDTO);
        // The rules receive the run fetched again by its ID instead of the in-memory instance used
        // while creating it.
        createTestRunRules().updateUnnormalizedFieldsSkippingStatusIfNull(activeObjects.get(TestRunEntity.class, createdTestRunEntity.getID()), true);
        // Each test case used by the new results gets its derived fields refreshed.
        updateTestCaseLastResultStatus(createdTestRunEntity);
        // Trace links to the run's issue and test plan are created after the run is saved, so they
        // can refer to its ID and key.
        traceLinksDAO.createTraceLinkByTestRunWithIssue(createdTestRunEntity);
        traceLinksDAO.createTraceLinkByTestRunWithTestPlan(createdTestRunEntity);
        // Returns the generated run key rather than the numeric ID.
        return new ServiceResult(validationResult, new IdentityDTO(createdTestRunEntity.getKey()));
    }

    /**
     * Walks every result of the new run; a test case used by several results is recalculated once
     * per result.
     */
    private void updateTestCaseLastResultStatus(TestRunEntity createdTestRunEntity) {
        TestCaseRules testCaseRules = createTestCaseRules();
        for (TestResultEntity result : createdTestRunEntity.getTestResults()) {
            testCaseRules.updateUnnormalizedFields(result.getTestCase());
        }
    }

    private TestCaseRules createTestCaseRules() {
        return new TestCaseRules(activeObjects);
    }

    /**
     * Searches test runs matching the query. Fields will be handled using {@link EntityMapperFactory}.
     *
     * @param kqlQuery Query filtering by projectKey and folder. Cannot be empty.
     * @param fields Comma separated list of fields to return
     * @return A list of test runs represented with only query fields.
     */
    public ServiceResult search(String kqlQuery, String fields, Integer startAt, Integer maxResults) {
        // Shared by the query checks and the folder lookup; any error stops the search before the
        // database query.
        ValidationResult validationResult = new ValidationResult();
        if (!validateQueryParameters(kqlQuery, validationResult)) {
            return new ServiceResult(validationResult);
        }

        // With no projectKey clause this is an empty array, which adds no project filter below.
        String[] projectKeys = parseProjectKey(kqlQuery);
        String folder = parseFolder(kqlQuery);
        List<Long> projectKeyIds = getProjectIds(projectKeys);
        // Offset defaults to 0, newest start date first, and the page size comes from
        // PublicServiceHelper.getLimit.
        Query aoQuery = Query.select()
                .from(TestRunEntity.class)
                .alias(TestRunEntity.class, "testRun")
                .offset(startAt == null ? 0 : startAt)
                .order("START_DATE DESC")
                .limit(PublicServiceHelper.getLimit(maxResults));

        if (!projectKeyIds.isEmpty()) {
            // The ids are bound as parameters, so the placeholder text must hold one marker per
            // id.
            aoQuery = aoQuery.where("testRun.PROJECT_ID IN (" + QueryUtils.queryPlaceholder(projectKeyIds) + ")", projectKeyIds.toArray());
        }

        if (folder != null) {
            // Appends its folder condition to aoQuery in place and reports a missing or malformed
            // folder through validationResult.
            filterByFolder(folder, aoQuery, projectKeyIds.toArray(new Long[projectKeyIds.size()]), validationResult);
            if (validationResult.hasError()) {
                return new ServiceResult(validationResult);
            }
        }

        TestRunEntity[] testRuns = activeObjects.find(TestRunEntity.class, aoQuery);
        // The mapped list must follow the order of testRuns, because the execution summary pairs
        // testRuns[i] with result.get(i).
        List<Map<String, Object>> result = entityMapperFactory.createTestRunEntityMapper(fields).mapAll(testRuns);
        TestResultRules testResultRules = new TestResultRules();
        // Applies the same legacy-field handling as getTestRun to every run in the page.
        result.forEach(mappedTestRun -> {
            List<Map<String, Object>> testRunItems = (List<Map<String, Object>>) mappedTestRun.get("items");
            if (testRunItems != null) {
                testResultRules.handleListLegacyFieldsForPublicAPI(testRunItems);
            }
        });
        if (shouldAddExecutionSummary(fields)) {
            addExecutionSummaryToTestRunList(testRuns, result);
        }

        // Runs are returned as maps holding only the requested fields, plus executionSummary when
        // it applies.
        return new ServiceResult(validationResult, result);
    }

    /**
     * Converts each project key to its project ID through CommonServices, in the order the keys
     * were given.
     */
    private List<Long> getProjectIds(String[] projectKeys) {
        ArrayList<Long> projectKeyIds = new ArrayList<>();
        for (String pKey : projectKeys) {
            projectKeyIds.add(commonServices.getProjectId(pKey).longValue());
        }
        return projectKeyIds;
    }

    /**
     * For each testRun, get the last Test Result of all Test Run Items and create a summary for execution status. Response format:
     *
     * <pre>
     * "executionSummary" : {
     *    "FAIL":1,"PASS":8,"UNEXECUTED":1
     *   }
     * </pre>
     */
    private void addExecutionSummaryToTestRunList(TestRunEntity[] testRuns,
                                                  List<Map<String, Object>> testRunSearchResult) {
        // With no runs nothing is queried and no map gets an executionSummary key.
        List<Integer> testRunIds = EntityUtils.extractIds(testRuns);
        if (!testRunIds.isEmpty()) {
            // One query fetches the flagged last results of every run in the page, instead of one
            // query per run.
            TestResultEntity[] lastResults = lastTestResultsForTestRun(testRunIds);

            for (int i = 0; i < testRuns.length; i++) {
                TestRunEntity testRun = testRuns[i];
                Map<String, Object> mappedTestRun = testRunSearchResult.get(i);
                // Scans the whole lastResults array for each run, keeping only the rows of that
                // run.
                buildExecutionSummary(lastResults, testRun, mappedTestRun);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void buildExecutionSummary(TestResultEntity[] lastResults, TestRunEntity testRun, Map<String, Object> mappedTestRun) {
        // Keyed by status name; statuses with no results are absent rather than 0.
        Map<String, Integer> testRunSummary = new HashMap<>();

        for (TestResultEntity lastTestResult : lastResults) {
            // Keeps only the results that belong to the run being summarised.
            if (lastTestResult.getTestRun().equals(testRun)) {
                String status = lastTestResult.getTestResultStatus().getName();
                // A status seen for the first time starts at 0; e.g. PASS, PASS, FAIL gives
                // {"PASS":2,"FAIL":1}.
                Integer summary = testRunSummary.get(status) != null ? testRunSummary.get(status) : 0;
                testRunSummary.put(status, ++summary);
            }
        }
        mappedTestRun.put("executionSummary", testRunSummary);
    }

    /**
     * AO Query to get just the last test results for the informed testRuns. Generates a query similar to:
     *
     * <pre>
     * SELECT * FROM TEST_RESULT WHERE TEST_RUN_ID IN (1, 2) AND LAST_TEST_RESULT = '1'
     * </pre>
     */
    private TestResultEntity[] lastTestResultsForTestRun(List<Integer> testRunIds) {
        Query query =
                Query.select()
                        .where("TEST_RUN_ID IN (" + Joiner.on(",").join(testRunIds) + ") AND LAST_TEST_RESULT = ?",
                                true);
        TestResultEntity[] lastResults = activeObjects.find(TestResultEntity.class, query);
        return lastResults;
    }

    private boolean shouldAddExecutionSummary(String fields) {
        // Null or blank means every field, so the summary is included; otherwise a substring test
        // is used, e.g. "key,executionSummary" adds it and "key,name" does not.
        return fields == null || fields.trim().isEmpty() || fields.contains("executionSummary");
    }

    private boolean validateQueryParameters(String kqlQuery, ValidationResult validationResult) {
        // An empty query is rejected here, so at least one clause is required.
        if (kqlQuery == null || kqlQuery.isEmpty()) {
            validationResult.addCustomMessage("The query parameter 'query' is required.");
            return false;
        } else {
            //Accept classic format filtering (projectKey = "KEY" AND folder = "/Root folder/children")
            //or IN format filtering (projectKey IN ("KEY", "KEY2") AND folder = "/Root folder/children")
            //AND statement is optional
            String queryRegex = "(projectKey\\s*=\\s*\"\\w+\")?" +
                    "(projectKey\\s+IN\\s+\\(\\s*\"\\w+\"(,\\s*\"\\w+\")*\\))?" +
                    "\\s*" +
                    "((AND)?\\s*folder\\s*=\\s*\"[^\"]*\")?";
            // matches() requires the whole string to fit, so any other field or text fails; e.g.
            // projectKey IN ("A", "B") AND folder = "/Root/Sub" passes, name = "x" does not, and
            // keys may contain only letters, digits and underscores.
            Pattern patternProjectKeyOrFolder = Pattern.compile(queryRegex);
            Matcher matcherProjectKeyOrFolder = patternProjectKeyOrFolder.matcher(kqlQuery);
            if (!matcherProjectKeyOrFolder.matches()) {
                validationResult.addCustomMessage("Invalid query: only 'projectKey' and 'folder' fields are allowed. E.g: projectKey = \"ABC\" AND folder = \"/Root folder/Child folder\".");
                return false;
            }
        }
        return true;
    }

    private TestRunRules createTestRunRules() {
        // A new rules object is built for each call.
        return new TestRunRules(activeObjects, userManager);
    }

    private ValidationResult validatePreconditions(TestRunDTO testRunDTO) {
        // Copies the run's projectKey into every item so the item checks run against the run's
        // project.
        for (TestResultDTO item : testRunDTO.items) {
            item.projectKey = testRunDTO.projectKey;
        }

        return dtoValidator.validate(testRunDTO);
    }

    private TestRunEntity createTestRunEntity(TestRunDTO testRunDTO) throws Exception {
        // The entity gets its ID here; the optional setters below run before the single save at
        // the end.
        TestRunEntity createdTestRunEntity = activeObjects.create(TestRunEntity.class);
        Integer projectId = commonServices.getProjectId(testRunDTO.projectKey);

        // The key comes from the per-project sequence for test runs.
        createdTestRunEntity.setKey(keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_RUN, projectId));
        createdTestRunEntity.setProjectId(projectId);
        createdTestRunEntity.setName(testRunDTO.name);

        if (testRunDTO.owner != null) {
            createdTestRunEntity.setOwner(testRunDTO.owner);
        }
        if (testRunDTO.description != null) {
            createdTestRunEntity.setDescription(testRunDTO.description);
        }
        if (testRunDTO.iteration != null) {
            // Iteration, status and version are resolved by name within the run's project.
            createdTestRunEntity.setIteration(commonServices.getOptionValue(OptionValueEntity.Group.ITERATION, testRunDTO.iteration, projectId));
        }
        if (testRunDTO.status != null) {
            createdTestRunEntity.setStatus(commonServices.getOptionValue(OptionValueEntity.Group.TEST_RUN_STATUS, testRunDTO.status, projectId));
        }
        if (testRunDTO.version != null) {
            createdTestRunEntity.setProjectVersionId(commonServices.getVersion(projectId, testRunDTO.version));
        }
        if (testRunDTO.plannedStartDate != null) {
            createdTestRunEntity.setPlannedStartDate(testRunDTO.plannedStartDate);
        }
        if (testRunDTO.plannedEndDate != null) {
            createdTestRunEntity.setPlannedEndDate(testRunDTO.plannedEndDate);
        }
        if (testRunDTO.testPlanKey != null) {
            createdTestRunEntity.setTestPlan(commonServices.getTestPlan(testRunDTO.testPlanKey));
        }
        if (testRunDTO.issueKey != null) {
            createdTestRunEntity.setIssueId(commonServices.getIssueId(testRunDTO.issueKey));
        }
        // Needs the project ID set above, because the folder is looked up within that project.
        handleFolders(testRunDTO, createdTestRunEntity);

        // One timestamp is shared by the audit fields, every created result and the default
        // planned start date.
        Date currentDate = DateUtils.getCurrentUTCDate();
        commonServices.handleAuditableFields(createdTestRunEntity, currentDate);

        // Items are created after the run exists, because each item and result is linked to it.
        createTestRunItems(testRunDTO, createdTestRunEntity, currentDate);

        // Runs after the optional dates are set: no dates gives start and end equal to now, and a
        // start alone is copied into the end.
        fillAutomaticFields(createdTestRunEntity, currentDate);

        // Custom fields are attached last; the save below then stores the run with all fields set.
        handleTestRunCustomFields(testRunDTO, createdTestRunEntity, projectId.longValue());

        createdTestRunEntity.save();
        return createdTestRunEntity;
    }

    private void handleTestRunCustomFields(TestRunDTO testRunDTO, TestRunEntity createdTestRunEntity, Long projectId) throws Exception {

        // An empty map attaches no custom field values.
        for (Map.Entry<String, String> customFieldEntry : testRunDTO.customFields.entrySet()) {
            // The category comes from the CustomField annotation on the DTO's public customFields
            // field, read by reflection; getField throws if that field is missing.
            CustomField annotation = testRunDTO.getClass().getField("customFields").getAnnotation(CustomField.class);
            // Each name and value is turned into a CustomFieldValueEntity for the project, then
            // linked to the run and saved.
            CustomFieldValueEntity customFieldValue = CustomFieldUtil.handleCustomField(customFieldEntry.getKey(), customFieldEntry.getValue(), annotation.category(), projectId, activeObjects);
            customFieldValue.setTestRun(createdTestRunEntity);
            customFieldValue.save();
        }
    }

    /**
     * Same as handleTestRunCustomFields, but the values are linked to a test result and the
     * category comes from TestResultDTO's annotation.
     */
    private void handleTestResultCustomFields(TestResultDTO testResultDTO, TestResultEntity createdTestResultEntity, Long projectId) throws Exception {

        for (Map.Entry<String, String> customFieldEntry : testResultDTO.customFields.entrySet()) {
            CustomField annotation = testResultDTO.getClass().getField("customFields").getAnnotation(CustomField.class);
            CustomFieldValueEntity customFieldValue = CustomFieldUtil.handleCustomField(customFieldEntry.getKey(), customFieldEntry.getValue(), annotation.category(), projectId, activeObjects);
            customFieldValue.setTestResult(createdTestResultEntity);
            customFieldValue.save();
        }
    }

    private void handleFolders(TestRunDTO testRunDTO, TestRunEntity testRunEntity) {
        // Without a folder path the run is left with no folder set.
        if (testRunDTO.folder == null) {
            return;
        }
        // The trimmed path is resolved among the project's test-run folders.
        testRunEntity.setFolder(folderRules.findFolder(testRunDTO.folder.trim(), testRunEntity.getProjectId(), FolderEntity.FolderType.TEST_RUN));
    }

    private void createTestRunItems(TestRunDTO testRunDTO, TestRunEntity testRunEntity, Date currentDate) throws Exception {
        // With no items nothing is created, not even an empty item.
        if (testRunDTO.items.isEmpty()) {
            return;
        }
        // Test cases for all items are loaded in one query and indexed by key.
        HashMap<String, TestCaseEntity> testCasesByKey = getTestCasesByKey(testRunDTO.items);
        HashMap<String, OptionValueEntity> environmentsByName = commonServices.getOptionValuesByName(OptionValueEntity.Group.ENVIRONMENT, testRunEntity.getProjectId());
        HashMap<String, OptionValueEntity> testResultStatusesByName = commonServices.getOptionValuesByName(OptionValueEntity.Group.TEST_RESULT_STATUS, testRunEntity.getProjectId());
        // HashMap accepts a null key, so an item without a status resolves to the project's
        // default result status.
        testResultStatusesByName.put(null, commonServices.getDefaultTestResultStatus(testRunEntity.getProjectId())); // null Result Status will map to Default
        for (int i = 0; i < testRunDTO.items.size(); i++) {
            TestResultDTO item = testRunDTO.items.get(i);
            // Each DTO item gets its own new test run item, with an index equal to its position in
            // the list.
            TestRunItemEntity testRunItemEntity = activeObjects.create(TestRunItemEntity.class);
            testRunItemEntity.setTestRun(testRunEntity);
            testRunItemEntity.setIndex(i);
            // The item is saved before its result is created, so the result can refer to it.
            testRunItemEntity.save();

            TestCaseEntity testCase = testCasesByKey.get(item.testCaseKey);
            TestResultEntity testResultEntity = testResultPublicService.createTestResult(testCase, testRunEntity);
            handleTestResultCustomFields(item, testResultEntity, testRunEntity.getProjectId().longValue());
            // Status and environment names are resolved through the maps built above; an
            // environment name not in the map resolves to null.
            TestResultEntity updatedTestResultEntity = testResultPublicService.updateTestResult(testResultEntity, item, currentDate, testCase, testResultStatusesByName.get(item.status), environmentsByName.get(item.environment));
            updatedTestResultEntity.setTestRunItem(testRunItemEntity);
            // A new item holds exactly one result, so that result is its latest.
            updatedTestResultEntity.setLastTestResult(true);
            updatedTestResultEntity.save();
        }
    }

    private HashMap<String, TestCaseEntity> getTestCasesByKey(List<TestResultDTO> items) {
        if (items.isEmpty()) {
            return new HashMap<>();
        }
        // Lists.transform gives a lazy view that reads each item's testCaseKey when the DAO
        // iterates it.
        List<String> testCaseKeys = Lists.transform(items, new Function<TestResultDTO, String>() {
            @Override
            public String apply(@Nullable TestResultDTO item) {
                return item.testCaseKey;
            }
        });
        HashMap<String, TestCaseEntity> index = new HashMap<>();

        TestCaseEntity[] testCaseEntities = testCaseDAO.getTestCasesByKey(testCaseKeys);
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            // Keyed by the entity's own key; duplicate keys among the items collapse into one
            // entry.
            index.put(testCaseEntity.getKey(), testCaseEntity);
        }
        return index;
    }

    private void fillAutomaticFields(TestRunEntity testRunEntity, Date defaultDate) {
        // Defaults apply only to unset dates, so values taken from the DTO are kept.
        if (testRunEntity.getPlannedStartDate() == null) {
            testRunEntity.setPlannedStartDate(defaultDate);
        }
        if (testRunEntity.getPlannedEndDate() == null) {
            testRunEntity.setPlannedEndDate(testRunEntity.getPlannedStartDate());
        }
    }

    private ValidationResult validatePreconditions(TestResultDTO testResultDTO, String testRunKey, String testCaseKey, String userKey, String environment, TestRunEntity testRunEntity) {
        // The path's test case key and the run's project key override whatever the body held, so
        // the DTO is checked against the run's project.
        testResultDTO.testCaseKey = testCaseKey;
        testResultDTO.projectKey = commonServices.getProjectKey(testRunEntity.getProjectId());
        ValidationResult validationResult = dtoValidator.validate(testResultDTO);
        // The query-string errors are merged into the DTO validation result, so all problems come
        // back together.
        validationResult.addAll(Arrays.asList(validateParameters(testResultDTO.projectKey, testRunEntity.getProjectId(), userKey, environment)));
        return validationResult;
    }

    private ValidationResult validateParameters(String projectKey, Integer projectId, String userKey, String environment) {
        ValidationResult validationResult = new ValidationResult();

        // Null and empty values are both skipped; a non-empty environment must be an existing
        // environment option of the run's project.
        if (environment != null && !environment.isEmpty() && commonServices.getOptionValue(OptionValueEntity.Group.ENVIRONMENT, environment, projectId) == null) {
            validationResult.addInexistentValueMessage("environment (query string)", environment, projectKey);
        }
        // A non-empty userKey must resolve to an existing user.
        if (userKey != null && !userKey.isEmpty() && commonServices.getUser(userKey) == null) {
            validationResult.addInexistentUserMessage("userKey (query string)", userKey);
        }
        return validationResult;
    }

    private TestResultEntity createTestResult(TestRunItemEntity testRunItemEntity, TestResultDTO testResultDTO) throws Exception {
        // Precondition: the item has a result flagged as latest; it loses the flag before the new
        // result takes it.
        TestResultEntity[] testResultEntities = activeObjects.find(TestResultEntity.class, Query.select().where("TEST_RUN_ITEM_ID = ? AND LAST_TEST_RESULT = ?", testRunItemEntity.getID(), true));
        testResultEntities[0].setLastTestResult(false);
        testResultEntities[0].save();

        // Resolved from the testCaseId the caller copied into the DTO, or otherwise from its key.
        TestCaseEntity testCase = testCaseDAO.getTestCaseByIdOrKey(testResultDTO);
        TestResultEntity testResultEntity = testResultPublicService.createTestResult(testCase, testRunItemEntity.getTestRun());
        // Copies the DTO's values into the new result before it is linked and flagged.
        testResultPublicService.updateTestResult(testResultEntity, testResultDTO);
        testResultEntity.save();
        // The test case's derived fields are recalculated here; createTestResult(TestResultDTO,
        // ...) does it again after this returns.
        testCaseRules.updateUnnormalizedFields(testResultEntity.getTestCase());
        testResultEntity.setTestRun(testRunItemEntity.getTestRun());
        testResultEntity.setTestRunItem(testRunItemEntity);
        // The new result becomes the item's only flagged result.
        testResultEntity.setLastTestResult(true);
        testResultEntity.save();
        return testResultEntity;
    }

    private boolean hasTestRunItems(TestRunEntity testRunEntity, TestResultDTO testResultDTO, String environment, String userKey) {
        // Uses the same query as getTestRunItems, so an existence check that passes means the
        // fetch finds at least one row.
        return activeObjects.count(TestRunItemEntity.class, getTestRunItemsQuery(testRunEntity, testResultDTO, environment, userKey)) > 0;
    }

    private TestResultEntity getLastTestResult(TestRunItemEntity testRunItem) {
        // Takes the first flagged result of the item; the array is empty if the item has none.
        return activeObjects.find(TestResultEntity.class,
                Query.select().where("LAST_TEST_RESULT = ? AND TEST_RUN_ITEM_ID = ?", true, testRunItem.getID()))[0];
    }

    private TestRunItemEntity[] getTestRunItems(TestRunEntity testRunEntity, TestResultDTO testResultDTO, String environment, String userKey) {
        return activeObjects.find(TestRunItemEntity.class, getTestRunItemsQuery(testRunEntity, testResultDTO, environment, userKey));
    }

    private TestRunItemEntity getFirstTestRunItem(TestRunEntity testRunEntity, TestResultDTO testResultDTO, String environment, String userKey) {
        // Index 0 is the first row returned; callers check hasTestRunItems before calling this.
        return getTestRunItems(testRunEntity, testResultDTO, environment, userKey)[0];
    }

    private Query getTestRunItemsQuery(TestRunEntity testRunEntity, TestResultDTO testResultDTO, String environment, String userKey) {
        // Returns null when environment is null or names no option of the project, and then no
        // environment filter is added.
        OptionValueEntity environmentEntity = commonServices.getOptionValue(OptionValueEntity.Group.ENVIRONMENT, environment, testRunEntity.getProjectId());

        Query query =
                Query.select()
                        .alias(TestRunItemEntity.class, "testRunItem")
                        .alias(TestResultEntity.class, "testResult")
                        .alias(TestCaseEntity.class, "testCase")
                        .join(TestResultEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID")
                        .join(TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID")
                        .where("testRunItem.TEST_RUN_ID = ? AND testCase.KEY = ?", testRunEntity.getID(), testResultDTO.testCaseKey);
        if (userKey != null) {
            // Only a null userKey leaves out the user filter; an empty string is still added as a
            // condition.
            QueryUtils.addWhere(query, "testResult.USER_KEY = ?", userKey);
        }
        if (environmentEntity != null) {
            QueryUtils.addWhere(query, "testResult.ENVIRONMENT_ID = ?", environmentEntity.getID());
        }
        return query;
    }

    private TestRunEntity getTestRunEntity(String testRunKey) {
        // The key is expected to be unique, so only the first row is used.
        TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class, Query.select().where("KEY = ?", testRunKey));
        if (testRunEntities.length == 0) {
            throw new NotFoundException("No test run found with key " + testRunKey);
        }
        return testRunEntities[0];
    }

    private void filterByFolder(String folder, Query aoQuery, Long[] projectIds, ValidationResult validationResult) {
        // "/" is treated as the root and adds no condition at all.
        if ("/".equals(folder)) {
            //"/" means no filtering, just use default query (all Root folder entities, plus folderId equals to null entities).
            return;
        }
        // A relative path is reported as an error, and the caller stops the search.
        if (!folder.startsWith("/")) {
            validationResult.addCustomMessage("Field folder should start with a slash. E.g: \"/Root folder/Child folder\".");
            return;
        }
        // The test-run folder the whole path names, in any of the given projects, with all its
        // descendants.
        List<Integer> allChildrenFolderIds = folderDAO.getFolderIds(folder, Arrays.asList(projectIds), TQLConstants.FolderType.TEST_RUN, true);
        // A path that names no folder is an error rather than an empty page.
        if (allChildrenFolderIds.isEmpty()) {
            validationResult.addCustomMessage("Value(s) not found for field folder: " + folder);
        } else {
            // The folder IDs are integers joined into the SQL text, so no parameters are passed.
            String folderIdsString = Joiner.on(",").join(allChildrenFolderIds);
            QueryUtils.addWhere(aoQuery, "testRun.FOLDER_ID IN (" + folderIdsString + ")", null);
        }
    }

    private String[] parseProjectKey(String kqlQuery) {
        // The equals form wins; the IN form is tried only when it is absent, e.g. projectKey IN
        // ("A", "B") gives ["A", "B"].
        String projectKeyEquals = parseProjectKeyEquals(kqlQuery);
        if (projectKeyEquals != null) {
            return new String[]{ projectKeyEquals };
        } else {
            return parseProjectKeyIN(kqlQuery);
        }
    }

    private String parseProjectKeyEquals(String kqlQuery) {
        // Only spaces are accepted around "=" here.
        return parseParam(kqlQuery, "projectKey *= *\"(\\w+)\"");
    }

    private String[] parseProjectKeyIN(String kqlQuery) {
        // Group 1 captures the quoted list between the parentheses; no IN clause gives an empty
        // array.
        String inValues = parseParam(kqlQuery, "projectKey\\s+IN\\s+\\(\\s*(\"\\w+\"\\s*(,\\s*\"\\w+\")*\\s*)\\)");
        if (inValues == null) {
            return new String[0];
        }
        // Quotes and all whitespace are stripped before splitting, e.g. "A", "B" becomes A,B and
        // then [A, B].
        String[] listValues = inValues.replaceAll("\"", "").replaceAll("\\s", "").split(",");
        return listValues;
    }

    private String parseFolder(String kqlQuery) {
        // At least one character is required between the quotes, so folder = "" parses to null and
        // adds no folder filter.
        return parseParam(kqlQuery, "folder *= *\"([^\"]+)\"");
    }

    private String parseParam(String kqlQuery, String statementRegex) {
        if (kqlQuery == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(statementRegex);
        Matcher matcher = pattern.matcher(kqlQuery);
        // find() takes the first match anywhere in the query; group 1 is the captured value.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public void deleteTestRun(String testRunKey) {
        // Throws NotFoundException for an unknown key; the deletion itself is done by
        // TestRunService with a one-element ID list.
        TestRunEntity testRunEntity = getTestRunEntity(testRunKey);
        List<Integer> ids = Collections.singletonList(testRunEntity.getID());
        testRunService.deleteTestRun(ids);
    }

    public ServiceResult createTestResults(String testRunKey, List<TestResultDTO> testResultsDTO, String userKey, String environment) throws Exception {
        // An empty list is refused before the run is looked up.
        if (testResultsDTO.isEmpty()) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addCustomMessage("Should be informed at least 1 test result");
            return new ServiceResult(validationResult);
        }

        List<ServiceResult> results = new ArrayList<>();
        for (TestResultDTO testResultDTO : testResultsDTO) {
            // Each DTO uses its own testCaseKey, while the user and environment from the query
            // string apply to all of them.
            ServiceResult serviceResult = createTestResult(testResultDTO, testRunKey, testResultDTO.testCaseKey, userKey, environment);
            results.add(serviceResult);
        }

        List<IdentityDTO> identities = new ArrayList<IdentityDTO>();
        // All results are created before any error is checked, and this method does not remove
        // results already created when a later DTO fails; the first error found is returned.
        for (ServiceResult serviceResult : results) {
            if (serviceResult.getValidationResult().hasError()) {
                return serviceResult;
            }
            identities.add((IdentityDTO) serviceResult.getResult());
        }

        // On success the IDs come back in the order of the input DTOs.
        return new ServiceResult(new ValidationResult(), identities);
    }

    public Map<String, Object> attachFileToTestRun(String testRunKey, AttachmentWriter attachmentWriter, String id) {
        // Delegates the attachment entirely to TestRunService.
        return testRunService.attachFileToTestRun(testRunKey, attachmentWriter, id);
    }

}
