/*
 * Saves a container of automated executions as a new test cycle in a project, with one test result
 * per execution. save first resolves the project. It then either finds or creates, by name, test
 * cases for executions that lack a key, or drops those executions. Next it loads the referenced
 * test cases and rejects any missing keys. createTestRun resolves each execution's status, saves
 * the cycle and its history, adds results in container order and refreshes the cycle. Validation
 * problems come back as a valueless ServiceResult; on success the result holds the cycle's id, key
 * and URL.
 */
package com.zaldaria.tm4j.automation.service;

import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.customformat.CustomFormatExecution;
import com.zaldaria.tm4j.automation.customformat.CustomFormatTestCase;
import com.zaldaria.tm4j.automation.dto.AutomationDTO;
import com.zaldaria.tm4j.automation.dto.TestCycleAutomationDTO;
import com.zaldaria.tm4j.domain.testexecution.service.CITestResultCreateDTOBuilder;
import com.zaldaria.tm4j.domain.testexecution.service.TestResultCreateDTOFactory;
import com.zaldaria.tm4j.domain.testexecution.service.TestResultCreateService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.dao.OptionValueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.ActiveObjectsTestCaseService;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.DateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomFormatSaveService {

    /**
     * Every cycle created by this service gets this same fixed name.
     */
    private final static String TEST_RUN_NAME = "Automated Build";

    private ActiveObjects ao;
    private UserManager userManager;
    private TestCaseDAO testCaseDAO;
    private ActiveObjectsTestCaseService testCaseService;
    private KeyGeneratorService keyGeneratorService;
    private OptionValueDAO optionValueDAO;
    private TestResultCreateService testResultCreateService;
    private TestResultCreateDTOFactory testResultCreateDTOFactory;
    private ProjectDAO projectDAO;

    private JiraAuthenticationContext jiraAuthenticationContext;
    private TestRunRules testRunRules;
    private CommonServices commonServices;

    @Autowired
    public CustomFormatSaveService(
        @ComponentImport ActiveObjects ao,
        @ComponentImport("salUserManager") UserManager userManager,
        TestCaseDAO testCaseDAO,
        ActiveObjectsTestCaseService testCaseService,
        KeyGeneratorService keyGeneratorService,
        OptionValueDAO optionValueDAO,
        TestResultCreateService testResultCreateService,
        TestResultCreateDTOFactory testResultCreateDTOFactory,
        ProjectDAO projectDAO,
        JiraAuthenticationContext jiraAuthenticationContext,
        CommonServices commonServices
    ) {
        this.ao = ao;
        this.userManager = userManager;
        this.testCaseDAO = testCaseDAO;
        this.testCaseService = testCaseService;
        this.keyGeneratorService = keyGeneratorService;
        this.optionValueDAO = optionValueDAO;
        this.testResultCreateService = testResultCreateService;
        this.testResultCreateDTOFactory = testResultCreateDTOFactory;
        this.projectDAO = projectDAO;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.commonServices = commonServices;

        // Built from the injected ao and userManager rather than injected itself.
        this.testRunRules = new TestRunRules(ao, userManager);
    }

    public ServiceResult<AutomationDTO> save(
        String projectKey,
        CustomFormatContainer customFormatContainer,
        Boolean autoCreateTestCases
    ) {
        ValidationResult validationResult = new ValidationResult();

        Project project = loadProject(projectKey);
        // An unknown project key ends the call before anything is written.
        if (project == null) {
            validationResult.addNotFoundProjectMessage(projectKey);
            return new ServiceResult<>(validationResult);
        }

        // autoCreateTestCases is a boxed Boolean, so a null value throws NullPointerException on
        // unboxing here.
        if (autoCreateTestCases) {
            List<CustomFormatExecution> onlyExecutionsWithoutTestCaseKeyInformation =
                filterOnlyExecutionsWithoutTestCaseKeyInformation(customFormatContainer);

            for (CustomFormatExecution customFormatExecution : onlyExecutionsWithoutTestCaseKeyInformation) {
                // Looks for a test case with the execution's name in the project and creates one
                // when none is found, so a new test case may be written before later validation
                // fails.
                String testCaseKey = findOrCreateTestCaseForExecution(customFormatExecution, project.getId());

                if (customFormatExecution.getTestCase() == null) {
                    // An execution with no test case object gets an empty one so the key has
                    // somewhere to go.
                    customFormatExecution.setTestCase(new CustomFormatTestCase());
                }
                customFormatExecution.getTestCase().setKey(testCaseKey);
            }
        } else {
            // Without auto-creation, unkeyed executions are removed from the container itself, so
            // later steps and the result indexes see only keyed ones.
            customFormatContainer.setExecutions(filterOnlyExecutionsWithTestCaseKeyInformation(customFormatContainer));
        }

        // Computed after the branch; in the auto-create branch this list includes executions that
        // were keyed from the start as well as those keyed above.
        List<CustomFormatExecution> onlyExecutionsWithTestCaseKeyInformation =
            filterOnlyExecutionsWithTestCaseKeyInformation(customFormatContainer);
        // Reached with an empty container, or when no execution carries a key and auto-creation is
        // off.
        if (onlyExecutionsWithTestCaseKeyInformation.isEmpty()) {
            validationResult.addCouldNotFindAnyMappedTestCases();
            return new ServiceResult<>(validationResult);
        }

        List<String> testCaseKeys = customFormatContainer.getTestCaseKeys();

        // The lookup receives only the keys, not the project id.
        TestCaseEntity[] foundTestCasesArray = testCaseDAO.getTestCasesByKey(testCaseKeys);
        List<TestCaseEntity> testCases = Arrays.asList(foundTestCasesArray);

        // Any missing key adds an error, and the save stops before a cycle is created.
        validateTestCases(testCases, testCaseKeys, validationResult);
        if (validationResult.hasError()) {
            return new ServiceResult<>(validationResult);
        }

        TestRunEntity testRunEntity = createTestRun(project, customFormatContainer, testCases);

        AutomationDTO automationDTO = buildAutomationDTO(testRunEntity);
        return new ServiceResult<>(new ValidationResult(), automationDTO);
    }

    private TestRunEntity createTestRun(
        Project project,
        CustomFormatContainer customFormatContainer,
        List<TestCaseEntity> testCases) {

        List<OptionValueEntity> resultStatuses = loadTestResultStatuses(project, customFormatContainer);
        // executionStatuses is index-aligned with getExecutions(), and the loop below relies on
        // that alignment.
        List<OptionValueEntity> executionStatuses = customFormatContainer.getExecutions().stream()
            .map(customFormatExecution -> getTM4JStatusForTestCaseExecutionResult(resultStatuses, customFormatExecution))
            .collect(Collectors.toList());
        // The logged-in user's key serves as creator, owner and history author of the cycle.
        String currentUserKey = jiraAuthenticationContext.getLoggedInUser().getKey();

        // The cycle's test case count is the number of test case entities found, not the number of
        // executions.
        TestRunEntity testRun = createTestRun(project, currentUserKey, testCases.size());

        addHistory(testRun, currentUserKey);

        // The index is each result's slot in the cycle. Execution i gets status
        // executionStatuses[i] and item index i, so three executions produce slots 0, 1 and 2.
        IntStream.range(0, customFormatContainer.getExecutions().size())
            .forEach(testRunItemIndex -> {
                CustomFormatExecution customFormatExecution = customFormatContainer.getExecutions().get(testRunItemIndex);

                OptionValueEntity resultStatus = executionStatuses.get(testRunItemIndex);
                // Throws NoSuchElementException if no found entity has this key; validateTestCases
                // runs earlier to report missing keys.
                TestCaseEntity testCase = getTM4JTestCaseForTestCaseExecutionResult(testCases, customFormatExecution);

                createTestResult(testCase, testRun, testRunItemIndex, resultStatus);
            });
        // Called once, after every result has been created, rather than after each result.
        testRunRules.updateUnnormalizedFields(testRun, true);
        return testRun;
    }

    private AutomationDTO buildAutomationDTO(TestRunEntity testRunEntity) {
        // The URL comes from CommonServices for the saved cycle's key.
        String url = commonServices.getTestCycleUrl(testRunEntity.getKey());
        AutomationDTO automationDTO = new AutomationDTO();
        TestCycleAutomationDTO testRunDTO = new TestCycleAutomationDTO();
        testRunDTO.setId(testRunEntity.getID());
        testRunDTO.setKey(testRunEntity.getKey());
        testRunDTO.setUrl(url);
        automationDTO.setTestCycle(testRunDTO);
        return automationDTO;
    }

    private void addHistory(TestRunEntity testRun, String currentUserKey) {
        // Records a CREATE history entry for the new cycle under the current user.
        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(ao, ChangeHistoryEntity.HistoryType.CREATE);
        changeHistoryHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_RUN, currentUserKey, testRun);
    }

    private TestCaseEntity getTM4JTestCaseForTestCaseExecutionResult(List<TestCaseEntity> testCases, CustomFormatExecution customFormatExecution) {
        // Matches by exact key and takes the first match; throws NoSuchElementException when there
        // is none.
        return testCases.stream()
            .filter(tc -> tc.getKey().equals(customFormatExecution.getTestCaseKey()))
            .findFirst()
            .get();
    }

    /**
     * Each execution's status name must be among the loaded statuses, otherwise get() throws
     * NoSuchElementException. Statuses are resolved before the cycle is created.
     */
    private OptionValueEntity getTM4JStatusForTestCaseExecutionResult(List<OptionValueEntity> resultStatuses, CustomFormatExecution customFormatExecution) {
        return resultStatuses.stream()
            .filter(status -> status.getName().equals(customFormatExecution.getTM4JStatusName()))
            .findFirst()
            .get();
    }

    private void createTestResult(
        TestCaseEntity testCase,
        TestRunEntity testRun,
        int testRunItemIndex,
        OptionValueEntity resultStatus
    ) {
        // Each result ties the test case, cycle, slot index and status into one CI create DTO.
        CITestResultCreateDTOBuilder dtoBuilder =
            testResultCreateDTOFactory.createCITestResultCreateDTOBuilder()
                .setTestCase(testCase)
                .setTestRun(testRun)
                .setTestRunItemIndex(testRunItemIndex)
                .setTestResultStatus(resultStatus);

        testResultCreateService.create(dtoBuilder.getDTO());
    }

    private List<OptionValueEntity> loadTestResultStatuses(Project project, CustomFormatContainer customFormatContainer) {
        // Names are made distinct so each is requested once; for example [Pass, Fail, Pass]
        // becomes [Pass, Fail]. The statuses are then loaded for the project.
        List<String> tm4jStatusNames = customFormatContainer.getExecutions().stream()
            .map(CustomFormatExecution::getTM4JStatusName)
            .distinct()
            .collect(Collectors.toList());

        return optionValueDAO.getTestResultStatusesByName(project.getId().intValue(), tm4jStatusNames);
    }

    private TestRunEntity createTestRun(Project project, String currentUserKey, int testCasesCount) {
        // The new cycle starts in the project's default done status.
        OptionValueEntity defaultTestRunDoneStatus = optionValueDAO.getDefaultTestRunDoneStatus(project.getId().intValue());

        TestRunEntity testRun = ao.create(TestRunEntity.class);
        testRun.setProjectId(project.getId().intValue());
        testRun.setCreatedOn(DateUtils.getCurrentUTCDate());
        testRun.setCreatedBy(currentUserKey);
        // Planned start and end both equal the creation time, so the planned span is zero.
        testRun.setPlannedStartDate(testRun.getCreatedOn());
        testRun.setPlannedEndDate(testRun.getCreatedOn());
        testRun.setOwner(currentUserKey);
        // Takes the next cycle key from the project's TEST_RUN key sequence.
        testRun.setKey(keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_RUN, project.getId().intValue()));
        testRun.setName(TEST_RUN_NAME);
        testRun.setStatus(defaultTestRunDoneStatus);
        testRun.setIssueCount(0);
        testRun.setTestCaseCount(testCasesCount);

        // Nothing is persisted until this save call.
        testRun.save();
        return testRun;
    }

    private void validateTestCases(List<TestCaseEntity> foundTestCases, List<String> testCaseKeys, ValidationResult validationResult) {
        // Missing keys are searched for only when fewer entities than keys came back. For example,
        // keys [A-1, A-2] with only A-1 found add one not-found message, for A-2.
        if (foundTestCases.size() < testCaseKeys.size()) {
            List<String> foundTestCaseKeys = foundTestCases.stream()
                .map(TestCaseEntity::getKey)
                .collect(Collectors.toList());

            testCaseKeys.stream()
                .filter(testCaseKey -> !foundTestCaseKeys.contains(testCaseKey))
                .forEach(validationResult::addNotFoundTestCaseMessage);
        }
    }

    private List<CustomFormatExecution> filterOnlyExecutionsWithTestCaseKeyInformation(CustomFormatContainer customFormatContainer) {
        return customFormatContainer.getExecutions()
            .stream()
            .filter(CustomFormatExecution::isMappedToTestCaseKey)
            .collect(Collectors.toList());
    }

    private List<CustomFormatExecution> filterOnlyExecutionsWithoutTestCaseKeyInformation(CustomFormatContainer customFormatContainer) {
        return customFormatContainer.getExecutions()
            .stream()
            .filter(CustomFormatExecution::isNotMappedToTestCaseKey)
            .collect(Collectors.toList());
    }

    private String findOrCreateTestCaseForExecution(CustomFormatExecution customFormatExecution, Long projectId) {
        // The name must match exactly within the project for an existing test case to be reused.
        TestCaseEntity testCaseForExecution = findTestCaseForExecution(customFormatExecution, projectId);
        if (testCaseForExecution != null) {
            return testCaseForExecution.getKey();
        }
        return createTestCaseForExecution(customFormatExecution, projectId);
    }

    private TestCaseEntity findTestCaseForExecution(CustomFormatExecution customFormatExecution, Long projectId) {
        return testCaseDAO.getTestCaseByName(customFormatExecution.getName(), projectId.intValue());
    }

    private String createTestCaseForExecution(CustomFormatExecution customFormatExecution, Long projectId) {
        Map<String, Object> testCaseFields = new HashMap<>();
        testCaseFields.put("name", customFormatExecution.getName());
        testCaseFields.put("projectId", projectId.intValue());
        // The new test case gets only a name and a project id; its key is read back from the
        // result map and cast to String.
        Map<String, Object> testCase = testCaseService.createTestCase(testCaseFields).getResult();
        return (String) testCase.get("key");
    }

    private Project loadProject(String projectKey) {
        return projectDAO.getProjectByKey(projectKey);
    }

}
