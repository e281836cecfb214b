/*
 * Exposes test case create, read, update, delete and search operations over Active Objects
 * entities, returning either mapped field maps or ServiceResult objects that carry a
 * ValidationResult. Reads look an entity up by key or id and hand it to a field mapper built from
 * a comma-style fields string. Updates register field validators on the incoming JsonModel,
 * validate, transform and then delegate the write to TestCaseService. Creation validates the DTO,
 * then builds the TestCaseEntity and its dependent rows (script, steps, labels, folder, issue
 * links, custom fields, parameters) in a fixed order before a final save.
 */
package com.briledex.testmanager.service.publicservice;

import com.zaldaria.tm4j.tql.helpers.TestCaseOrderByQueryString;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.DataSetDAO;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.DataSetEntity;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.rules.EntityMapperFactory;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.TestCaseService;
import com.briledex.testmanager.service.aokql.KqlQueryFactory;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.StepDTO;
import com.briledex.testmanager.service.model.TestCaseDTO;
import com.briledex.testmanager.service.model.TestDataVariableDTO;
import com.briledex.testmanager.service.tqlkqltranslator.KQLParser;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.utils.StepVarReplacement;
import com.briledex.testmanager.service.validation.DTOValidator;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.service.validation.fieldvalidator.AllowedFieldsValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.ComponentFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.CustomFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.FolderFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.IntegerFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.IssueLinksFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.LabelsFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.OptionValueFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.StringFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.TestDataFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.TestScriptFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.UserFieldValidator;
import com.briledex.testmanager.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
@ExportAsService
public class TestCasePublicService {

    private final ActiveObjects activeObjects;
    private final EntityMapperFactory entityMapperFactory;
    private final CommonServices commonServices;
    private final DTOValidator dtoValidator;
    private final KeyGeneratorService keyGeneratorService;
    private final FolderRules folderRules;
    private final KqlQueryFactory kqlQueryFactory;
    private final TestCaseService testCaseService;
    private final TestCaseDAO testCaseDAO;
    private final TraceLinksDAO traceLinksDAO;
    private final KQLSearchService kqlSearchService;
    /**
     * Used both by the parameters validator during updates and by creation to resolve data set
     * items.
     */
    private DataSetDAO dataSetDAO;

    /**
     * The two DAOs for test cases and trace links are built here from the injected ActiveObjects
     * rather than injected themselves, so they share the same persistence handle as the rest of
     * the class.
     */
    @Autowired
    public TestCasePublicService(@ComponentImport ActiveObjects activeObjects, EntityMapperFactory entityMapperFactory, CommonServices commonServices, DTOValidator dtoValidator, KeyGeneratorService keyGeneratorService, FolderRules folderRules, KqlQueryFactory kqlQueryFactory, TestCaseService testCaseService, KQLSearchService kqlSearchService,  DataSetDAO dataSetDAO) {
        this.activeObjects = activeObjects;
        this.entityMapperFactory = entityMapperFactory;
        this.commonServices = commonServices;
        this.dtoValidator = dtoValidator;
        this.keyGeneratorService = keyGeneratorService;
        this.folderRules = folderRules;
        this.kqlQueryFactory = kqlQueryFactory;
        this.testCaseService = testCaseService;
        this.testCaseDAO = new TestCaseDAO(activeObjects);
        this.traceLinksDAO = new TraceLinksDAO(activeObjects, null, null);
        this.kqlSearchService = kqlSearchService;
        this.dataSetDAO = dataSetDAO;
    }

    /**
     * The fields string is passed to the mapper factory, which decides which properties appear in
     * the returned map.
     */
    public Map<String, Object> getTestCase(String testCaseKey, String fields) {
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseByKey(testCaseKey,false);
        return entityMapperFactory.createTestCaseEntityMapper(fields).mapFields(testCaseEntity);
    }

    /**
     * Builds a validator per allowed field against the stored entity's project, validates the
     * JSON, and only then lets TestCaseService persist the changes; on failure nothing is written
     * and the ValidationResult carries the errors.
     */
    public ServiceResult updateTestCase(String testCaseKey, JsonModel testCaseJson) {
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseByKey(testCaseKey, false);
        // Any key outside this list is reported by the allowed-fields validator, so a new
        // updatable field must be added here as well as given its own validator below.
        testCaseJson.addFieldValidator(new AllowedFieldsValidator("name", "objective", "precondition", "status", "priority", "owner", "estimatedTime", "component", "labels", "folder", "issueLinks", "customFields", "testScript", "parameters"));
        testCaseJson.addFieldValidator(new StringFieldValidator("name", true));
        testCaseJson.addFieldValidator(new StringFieldValidator("objective"));
        testCaseJson.addFieldValidator(new StringFieldValidator("precondition"));
        testCaseJson.addFieldValidator(new OptionValueFieldValidator(this.activeObjects, "status", testCaseEntity.getProjectId(), OptionValueEntity.Group.TEST_CASE_STATUS, true));
        testCaseJson.addFieldValidator(new OptionValueFieldValidator(this.activeObjects, "priority", testCaseEntity.getProjectId(), OptionValueEntity.Group.TEST_CASE_PRIORITY, true));
        testCaseJson.addFieldValidator(new UserFieldValidator(this.commonServices, "owner"));
        testCaseJson.addFieldValidator(new IntegerFieldValidator("estimatedTime"));
        testCaseJson.addFieldValidator(new ComponentFieldValidator(this.commonServices, "component", testCaseEntity.getProjectId()));
        testCaseJson.addFieldValidator(new LabelsFieldValidator("labels"));
        testCaseJson.addFieldValidator(new FolderFieldValidator(this.commonServices, this.folderRules, "folder", testCaseEntity.getProjectId(), FolderEntity.FolderType.TEST_CASE));
        testCaseJson.addFieldValidator(new IssueLinksFieldValidator(this.commonServices, "issueLinks"));
        testCaseJson.addFieldValidator(new CustomFieldValidator(this.activeObjects, "customFields", testCaseEntity.getProjectId(), CustomFieldEntity.CustomFieldCategory.TEST_CASE));
        // The validator receives the current script and entity so it can check the submitted
        // script against what is already stored.
        testCaseJson.addFieldValidator(new TestScriptFieldValidator(this.activeObjects, "testScript", testCaseEntity.getTestScript(), testCaseEntity));
        testCaseJson.addFieldValidator(new TestDataFieldValidator(dataSetDAO, "parameters", testCaseEntity.getProjectId()));

        // Runs before validateFields, so whatever it adds from the entity's stored custom field
        // values is validated together with the submitted ones.
        CustomFieldUtil.mergeAbsentFields(testCaseEntity.getCustomFieldValues(), testCaseJson);
        ValidationResult validationResult = testCaseJson.validateFields();
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        // Transformation happens only after validation succeeded, so transformers can rely on
        // well-formed values.
        testCaseJson.transformFields();
        // The id is injected after validation so the allowed-fields check never sees it, yet
        // TestCaseService can still locate the row to update.
        testCaseJson.setFieldValue("id", testCaseEntity.getID());
        testCaseService.updateTestCase(testCaseJson.getData());

        return new ServiceResult(validationResult);
    }

    /**
     * Resolves the key to an id and reuses the bulk delete path with a one-element list.
     */
    public void deleteTestCase(String testCaseKey) {
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseByKey(testCaseKey, false);
        this.testCaseService.deleteTestCases(Collections.singletonList(testCaseEntity.getID()));
    }

    /**
     * Runs the KQL search to get matching ids in ascending id order, then loads and maps those ids
     * through getTestCases; search errors are returned as they came back, without loading
     * anything.
     */
    public ServiceResult searchTestCases(String kqlQuery, String fields, Integer startAt, Integer maxResults) {
        ServiceResult serviceResult = kqlSearchService.searchForTestCases(kqlQuery, new KQLParser(),
            startAt, maxResults, new TestCaseOrderByQueryString("id:asc"));

        if (serviceResult.getValidationResult().hasError()) {
            return serviceResult;
        } else {
            // On success the search result is a list of test case ids, which is why it is cast
            // before being expanded into field maps.
            return new ServiceResult(new ValidationResult(), getTestCases((List<Integer>) serviceResult.getResult(), fields));
        }
    }

    /**
     * Loads the given ids in one query and maps every found row; an empty id list returns an empty
     * list straight away because an empty IN clause would not be valid SQL.
     */
    public List<Map<String, Object>> getTestCases(List<Integer> testCasesIds, String fields) {
        if (testCasesIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The IN list gets one placeholder per id and ARCHIVED one more, so the parameter array
        // built from the same list must line up with both; for ids [4, 9] the clause reads ID IN
        // (?,?) AND ARCHIVED = ? with three values.
        Query query = Query.select().where(
            "ID IN (" + QueryUtils.queryPlaceholder(testCasesIds) + ") "
                + "AND ARCHIVED = ?",
            QueryUtils.toParameterArray(testCasesIds, false));
        TestCaseEntity[] testCases = activeObjects.find(TestCaseEntity.class, query);

        return entityMapperFactory.createTestCaseEntityMapper(fields).mapAll(testCases);
    }

    /**
     * Validation of the DTO runs first; on success the response carries only the generated key of
     * the new test case, not its full fields.
     */
    public ServiceResult createTestCase(TestCaseDTO testCaseDTO) throws Exception {
        ValidationResult validationResult = dtoValidator.validate(testCaseDTO);

        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }

        TestCaseEntity testCaseEntity = createTestCaseEntity(testCaseDTO);
        return new ServiceResult(validationResult, new IdentityDTO(testCaseEntity.getKey()));
    }

    /**
     * Step order matters: project id is resolved before the key because keys are generated per
     * project, optional fields are set before fillAutomaticFields so defaults only fill gaps, and
     * everything ends with a single save of the test case row.
     */
    private TestCaseEntity createTestCaseEntity(TestCaseDTO testCaseDTO) throws Exception {
        TestCaseEntity createdTestCaseEntity = activeObjects.create(TestCaseEntity.class);
        Integer projectId = commonServices.getProjectId(testCaseDTO.projectKey);
        // The next key for the project is taken before any other field is set, so a failure later
        // in creation has already consumed a key value.
        createdTestCaseEntity.setKey(keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_CASE, projectId));
        createdTestCaseEntity.setProjectId(projectId);
        createdTestCaseEntity.setName(testCaseDTO.name);
        createdTestCaseEntity.setArchived(false);
        if (testCaseDTO.objective != null) {
            createdTestCaseEntity.setObjective(testCaseDTO.objective);
        }
        if (testCaseDTO.precondition != null) {
            createdTestCaseEntity.setPrecondition(testCaseDTO.precondition);
        }
        if (testCaseDTO.status != null) {
            createdTestCaseEntity.setStatus(commonServices.getOptionValue(OptionValueEntity.Group.TEST_CASE_STATUS, testCaseDTO.status, projectId));
        }
        if (testCaseDTO.priority != null) {
            createdTestCaseEntity.setPriority(commonServices.getOptionValue(OptionValueEntity.Group.TEST_CASE_PRIORITY, testCaseDTO.priority, projectId));
        }
        if (testCaseDTO.component != null) {
            createdTestCaseEntity.setComponentId(commonServices.getComponent(projectId, testCaseDTO.component));
        }
        if (testCaseDTO.owner != null) {
            createdTestCaseEntity.setOwner(testCaseDTO.owner);
        }
        if (testCaseDTO.estimatedTime != null) {
            createdTestCaseEntity.setEstimatedTime(testCaseDTO.estimatedTime);
        }
        // The script and its steps are created before parameters, because handleParameters
        // rewrites the steps of a step-by-step script.
        createTestScript(testCaseDTO, createdTestCaseEntity);
        createLabels(testCaseDTO, createdTestCaseEntity);
        handleFolders(testCaseDTO, createdTestCaseEntity);
        handleIssueLinks(testCaseDTO, createdTestCaseEntity);
        // Auditable fields are stamped with the current UTC time at creation.
        commonServices.handleAuditableFields(createdTestCaseEntity, DateUtils.getCurrentUTCDate());
        fillAutomaticFields(createdTestCaseEntity);
        // Runs after the optional fields, default status and priority, labels, folder and issue
        // links are set, so the history handler receives an already filled entity; custom fields
        // and parameters are added afterwards.
        handleChangeHistory(createdTestCaseEntity);
        // testCaseDTO.customFields must not be null here, because its entry set is iterated
        // without a check.
        handleCustomFields(testCaseDTO, createdTestCaseEntity, projectId.longValue());
        // Only a DTO with parameters marks the test case as using test data; without them the
        // parameter type is left as the entity's default.
        if(testCaseDTO.parameters!= null) {
            createdTestCaseEntity.setParamType(TestCaseEntity.ParamType.TEST_DATA);
            handleParameters(testCaseDTO, createdTestCaseEntity);
        }
        handleVersion(createdTestCaseEntity);
        createdTestCaseEntity.save();

        return createdTestCaseEntity;
    }

    /**
     * Creates one TestDataEntity per entry row and, inside it, one TestDataEntryEntity per
     * declared variable; for variables [user, pass] and two rows this gives two parameter rows and
     * four entry rows indexed 0, 1, 0, 1.
     */
    private void handleParameters(TestCaseDTO testCaseDTO, TestCaseEntity createdTestCase) {
        testCaseDTO.parameters.entries.forEach(entry -> {
            TestDataEntity testCaseParameter = createTestCaseParameter(createdTestCase);

            testCaseDTO.parameters.variables.forEach(variable -> {
                TestDataEntryEntity testCaseParameterEntry = createTestCaseParameterEntry(testCaseDTO, testCaseParameter, variable);
                setTestCaseParameterEntryValue(createdTestCase, entry, variable, testCaseParameterEntry);
                testCaseParameterEntry.save();
            });
        });

        // Only step-by-step scripts have step text to rewrite; plain text and BDD scripts are left
        // as they are.
        if(createdTestCase.getTestScript() instanceof StepByStepScriptEntity) {
            insertSpanTagInSteps(createdTestCase);
        }
    }

    /**
     * A DATA_SET variable stores a reference to a data set item named by the row's value, creating
     * the data set or item in the project when missing; any other type stores the row's raw
     * string, which is null when the row has no value for that variable name.
     */
    private void setTestCaseParameterEntryValue(TestCaseEntity createdTestCase, Map<String, String> entry, TestDataVariableDTO variable, TestDataEntryEntity testCaseParameterEntry) {
        if(variable.type.equals(TestDataEntryEntity.Type.DATA_SET.toString())) {
            DataSetEntity dataSet = dataSetDAO.loadOrCreateDataSetByProject(variable.dataSet, createdTestCase.getProjectId());
            DataSetItemEntity dataSetItem = dataSetDAO.loadOrCreateDataSetItemForDataSet(dataSet, entry.get(variable.name));
            testCaseParameterEntry.setDataSetItem(dataSetItem);
        } else {
            testCaseParameterEntry.setValue(entry.get(variable.name));
        }
    }

    private TestDataEntryEntity createTestCaseParameterEntry(TestCaseDTO testCaseDTO, TestDataEntity testCaseParameter, TestDataVariableDTO variable) {
        TestDataEntryEntity testCaseParameterEntry = activeObjects.create(TestDataEntryEntity.class);
        // The index is the variable's position in the declared variables list, found with indexOf,
        // so equal variable objects would share the first matching index.
        testCaseParameterEntry.setIndex(testCaseDTO.parameters.variables.indexOf(variable));
        testCaseParameterEntry.setName(variable.name);
        testCaseParameterEntry.setTestCaseParameter(testCaseParameter);
        return testCaseParameterEntry;
    }

    private TestDataEntity createTestCaseParameter(TestCaseEntity createdTestCase) {
        TestDataEntity testCaseParameter = activeObjects.create(TestDataEntity.class);
        testCaseParameter.setTestCase(createdTestCase);
        // The parameter row is saved before its entries are created so they can reference it.
        testCaseParameter.save();
        return testCaseParameter;
    }

    /**
     * Passes each step's description, expected result and test data through StepVarReplacement and
     * saves every step individually, since they are separate rows from the test case.
     */
    private void insertSpanTagInSteps(TestCaseEntity createdTestCase) {
        StepByStepScriptEntity testScript = (StepByStepScriptEntity) createdTestCase.getTestScript();
        Arrays.stream(testScript.getSteps()).forEach(
            step -> {
                step.setDescription(StepVarReplacement.insertAtWhoSpanTagInContent(step.getDescription()));
                step.setExpectedResult(StepVarReplacement.insertAtWhoSpanTagInContent(step.getExpectedResult()));
                step.setTestData(StepVarReplacement.insertAtWhoSpanTagInContent(step.getTestData()));
                step.save();
            } );
    }

    /**
     * A newly created test case always starts as major version 1 and is marked as the latest
     * version.
     */
    private void handleVersion(TestCaseEntity createdTestCaseEntity) {
        createdTestCaseEntity.setMajorVersion(1);
        createdTestCaseEntity.setLatestVersion(true);
    }

    /**
     * The custom field category comes from the CustomField annotation on the DTO's customFields
     * field, read by reflection for each entry; a missing field throws, which is why the method
     * declares Exception.
     */
    private void handleCustomFields(TestCaseDTO testCaseDTO, TestCaseEntity createdTestCaseEntity, Long projectId) throws Exception {
        for (Map.Entry<String, String> customFieldEntry : testCaseDTO.customFields.entrySet()) {
            CustomField annotation = testCaseDTO.getClass().getField("customFields").getAnnotation(CustomField.class);
            // Each key and value pair becomes a CustomFieldValueEntity scoped to the project and
            // category, then linked to the new test case.
            CustomFieldValueEntity customFieldValue = CustomFieldUtil.handleCustomField(customFieldEntry.getKey(), customFieldEntry.getValue(),
                annotation.category(), projectId, activeObjects);

            customFieldValue.setTestCase(createdTestCaseEntity);
            customFieldValue.save();
        }
    }

    /**
     * Each issue key is resolved to an issue id and stored as a saved link row; trace links are
     * then created once for the whole batch, after every link exists.
     */
    private void handleIssueLinks(TestCaseDTO testCaseDTO, TestCaseEntity createdTestCaseEntity) {
        if (testCaseDTO.issueLinks == null || testCaseDTO.issueLinks.isEmpty()) {
            return;
        }

        List<IssueLinkEntity> issueLinkEntities = new ArrayList<>();
        for (String issueKey : testCaseDTO.issueLinks) {
            String issueId = this.commonServices.getIssueId(issueKey);
            IssueLinkEntity issueLinkEntity = this.activeObjects.create(IssueLinkEntity.class);
            issueLinkEntity.setTestCase(createdTestCaseEntity);
            issueLinkEntity.setIssueId(issueId);
            issueLinkEntity.save();
            issueLinkEntities.add(issueLinkEntity);
        }
        traceLinksDAO.createAllTraceLinksForIssueLinks(issueLinkEntities.toArray(new IssueLinkEntity[0]));
    }

    /**
     * The folder path is trimmed before lookup, so surrounding whitespace in the request does not
     * prevent a match within the project's test case folders.
     */
    private void handleFolders(TestCaseDTO testCaseDTO, TestCaseEntity testCaseEntity) {
        if (testCaseDTO.folder == null) return;
        testCaseEntity.setFolder(this.folderRules.findFolder(testCaseDTO.folder.trim(), testCaseEntity.getProjectId(), FolderEntity.FolderType.TEST_CASE));
    }


    /**
     * History is recorded only when the entity type carries the SaveHistory annotation, using that
     * annotation's source and the current remote user as the author of a CREATE entry.
     */
    private void handleChangeHistory(TestCaseEntity testCaseEntity) {

        if (!testCaseEntity.getEntityType().isAnnotationPresent(SaveHistory.class)) {
            return;
        }
        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.CREATE);
        SaveHistory annotation = testCaseEntity.getEntityType().getAnnotation(SaveHistory.class);
        changeHistoryHandler.saveChangeHistory(annotation.source(), commonServices.getRemoteUserKey(), testCaseEntity);

    }

    /**
     * A label repeated in the request reuses the same LabelEntity, but linkLabelToTestCase runs
     * again, so the test case gets one relationship row per occurrence.
     */
    private void createLabels(TestCaseDTO testCaseDTO, TestCaseEntity testCaseEntity) {
        if (testCaseDTO.labels == null || testCaseDTO.labels.isEmpty()) return;
        Integer projectId = testCaseEntity.getProjectId();
        for (String label : testCaseDTO.labels) {
            LabelEntity labelEntity = getOrCreateLabel(projectId, label);
            linkLabelToTestCase(testCaseEntity, labelEntity);
        }
    }

    private void linkLabelToTestCase(TestCaseEntity testCaseEntity, LabelEntity labelEntity) {
        TestCaseToLabelRelationship relationship = activeObjects.create(TestCaseToLabelRelationship.class);
        relationship.setTestCase(testCaseEntity);
        relationship.setLabel(labelEntity);
        relationship.save();
    }

    /**
     * Label names are normalised by replacing each space with an underscore before lookup, so
     * "smoke test" and "smoke_test" resolve to the same project label; the first match is reused,
     * otherwise a new label is saved.
     */
    private LabelEntity getOrCreateLabel(Integer projectId, String label) {
        label = label.replaceAll(" ", "_");
        LabelEntity[] labelEntities = activeObjects.find(LabelEntity.class, Query.select().where(
            "PROJECT_ID = ? AND NAME = ?", projectId, label));
        if (labelEntities.length > 0) {
            return labelEntities[0];
        }
        LabelEntity labelEntity = activeObjects.create(LabelEntity.class);
        labelEntity.setName(label);
        labelEntity.setProjectId(projectId);
        labelEntity.save();
        return labelEntity;
    }

    /**
     * With no script in the request an empty plain text script is attached; otherwise the type
     * string is compared with the enum names PLAIN_TEXT and BDD, and any other value, null
     * included, falls through to a step-by-step script.
     */
    private void createTestScript(TestCaseDTO testCaseDTO, TestCaseEntity testCaseEntity) {
        if(testCaseDTO.testScript == null) {
            testCaseEntity.setTestScript(activeObjects.create(PlainTextScriptEntity.class));
            return;
        }
        if (TestScriptEntity.Type.PLAIN_TEXT.name().equals(testCaseDTO.testScript.type)) {
            PlainTextScriptEntity plainTextScriptEntity = activeObjects.create(PlainTextScriptEntity.class);
            plainTextScriptEntity.setText(testCaseDTO.testScript.text);
            plainTextScriptEntity.save();
            testCaseEntity.setTestScript(plainTextScriptEntity);
        } else if (TestScriptEntity.Type.BDD.name().equals(testCaseDTO.testScript.type)) {
            BDDScriptEntity bddScript = activeObjects.create(BDDScriptEntity.class);
            bddScript.setText(testCaseDTO.testScript.text);
            bddScript.save();
            testCaseEntity.setTestScript(bddScript);
        } else {
            StepByStepScriptEntity stepByStepScriptEntity = activeObjects.create(StepByStepScriptEntity.class);
            testCaseEntity.setTestScript(stepByStepScriptEntity);
            // A step-by-step script with an empty step list still gets one blank step at index 0;
            // the steps list itself must be non-null for this branch.
            if (testCaseDTO.testScript.steps.isEmpty()) {
                StepEntity stepEntity = activeObjects.create(StepEntity.class);
                stepEntity.setIndex(0);
                stepEntity.setStepByStepScript(stepByStepScriptEntity);
                stepEntity.save();
            }
            for (int i = 0; i < testCaseDTO.testScript.steps.size(); i++) {
                StepDTO step = testCaseDTO.testScript.steps.get(i);
                StepEntity stepEntity = activeObjects.create(StepEntity.class);
                stepEntity.setDescription(step.description);
                stepEntity.setTestData(step.testData);
                stepEntity.setExpectedResult(step.expectedResult);
                // A step that names a test case key is linked to that test case.
                if (step.testCaseKey != null) {
                    stepEntity.setTestCase(this.testCaseDAO.getTestCaseByKey(step.testCaseKey, false));
                }
                // Step indexes follow the order of the request list, starting at 0.
                stepEntity.setIndex(i);
                stepEntity.setStepByStepScript(stepByStepScriptEntity);
                stepEntity.save();
            }
        }
    }

    /**
     * Fills status and priority with the project's defaults only when the request left them unset,
     * which is why it runs after the optional fields are copied from the DTO.
     */
    private void fillAutomaticFields(TestCaseEntity testCaseEntity) {
        if (testCaseEntity.getStatus() == null) {
            testCaseEntity.setStatus(commonServices.getDefaultTestCaseStatus(testCaseEntity.getProjectId()));
        }
        if (testCaseEntity.getPriority() == null) {
            testCaseEntity.setPriority(commonServices.getDefaultTestCasePriority(testCaseEntity.getProjectId()));
        }
    }

}
