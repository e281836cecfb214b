/*
 * Creates a test plan in three steps. First the validated DTO becomes a field map for
 * TestPlanService.createTestPlan. Then the custom field values are stored against the new entity,
 * and a follow-up update writes the issue and test run links. Both later steps need the plan's id,
 * so they come after creation. The project, status, folder, issue and run lookups go through
 * CommonServices, FolderRules and TestRunDAO.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.TestRunDAO;
import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.service.TestPlanService;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.TestPlanDTO;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.validation.DTOValidator;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Public creation of a test plan from a TestPlanDTO. The DTO is validated first, and nothing is
 * created when validation fails. On success the result carries only the new plan's key.
 */
@Component
@Transactional
@ExportAsService
public class TestPlanCreatePublicService {

    private final ActiveObjects activeObjects;
    private final DTOValidator dtoValidator;
    private final CommonServices commonServices;
    private final FolderRules folderRules;
    private final TestPlanService testPlanService;
    private final TestRunDAO testRunDAO;

    @Autowired
    public TestPlanCreatePublicService(@ComponentImport ActiveObjects activeObjects, DTOValidator dtoValidator,
                                       CommonServices commonServices, FolderRules folderRules,
                                       TestPlanService testPlanService, TestRunDAO testRunDAO) {
        this.activeObjects = activeObjects;
        this.dtoValidator = dtoValidator;
        this.commonServices = commonServices;
        this.folderRules = folderRules;
        this.testPlanService = testPlanService;
        this.testRunDAO = testRunDAO;
    }

    /**
     * On a validation failure the result carries only the errors. Exceptions from lookups,
     * creation or custom fields are not caught and reach the caller.
     */
    public ServiceResult createTestPlan(TestPlanDTO testPlanDTO) throws Exception {
        ValidationResult validationResult = dtoValidator.validate(testPlanDTO);
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }

        // projectKey is turned into the numeric id once and reused for the status, folder and
        // custom field lookups.
        Integer projectId = commonServices.getProjectId(testPlanDTO.projectKey);
        Map<String, Object> testPlanFields = new HashMap<>();
        testPlanFields.put("projectId", projectId);
        testPlanFields.put("name", testPlanDTO.name);
        // Optional values go into the map only when given, so absent keys are left to
        // TestPlanService.
        if (testPlanDTO.objective != null) {
            testPlanFields.put("objective", testPlanDTO.objective);
        }
        if (testPlanDTO.owner != null) {
            testPlanFields.put("owner", testPlanDTO.owner);
        }
        // Without a status the plan takes the project's default plan status.
        OptionValueEntity status = testPlanDTO.status != null
                ? commonServices.getOptionValue(OptionValueEntity.Group.TEST_PLAN_STATUS, testPlanDTO.status, projectId)
                : commonServices.getDefaultTestPlanStatus(projectId);
        // Only the option's id is passed, so the service receives statusId, not the status name.
        testPlanFields.put("statusId", status.getID());
        if (testPlanDTO.folder != null) {
            // The folder name is trimmed and looked up among the project's test set folders, and
            // only its id is stored.
            testPlanFields.put("folderId", folderRules.findFolder(testPlanDTO.folder.trim(), projectId, FolderEntity.FolderType.TEST_SET).getID());
        }
        if (testPlanDTO.labels != null && !testPlanDTO.labels.isEmpty()) {
            testPlanFields.put("labels", testPlanDTO.labels);
        }
        Map<String, Object> createdTestPlan = testPlanService.createTestPlan(testPlanFields);
        // The service returns a map, so the entity is loaded by the returned id for the custom
        // field values to point at.
        TestPlanEntity testPlan = activeObjects.get(TestPlanEntity.class, (Integer) createdTestPlan.get("id"));

        handleCustomFields(testPlanDTO, testPlan, projectId.longValue());
        handleTraceLinks(testPlanDTO, testPlan);
        return new ServiceResult(validationResult, new IdentityDTO((String) createdTestPlan.get("key")));
    }

    private void handleCustomFields(TestPlanDTO testPlanDTO, TestPlanEntity testPlan, Long projectId) throws Exception {
        // An empty map stores nothing. Each entry yields one value entity, which is tied to the
        // new plan and saved.
        for (Map.Entry<String, String> customFieldEntry : testPlanDTO.customFields.entrySet()) {
            // The category comes from the @CustomField annotation on the public customFields field.
            CustomField annotation = testPlanDTO.getClass().getField("customFields").getAnnotation(CustomField.class);
            CustomFieldValueEntity customFieldValue = CustomFieldUtil.handleCustomField(customFieldEntry.getKey(), customFieldEntry.getValue(),
                    annotation.category(), projectId, activeObjects);
            // The plan is set before save so the value row is stored with its link.
            customFieldValue.setTestPlan(testPlan);
            customFieldValue.save();
        }
    }

    /**
     * Issue and test run links are written through the plan update, whose rules turn each issue id
     * and run id into a trace link.
     */
    private void handleTraceLinks(TestPlanDTO testPlanDTO, TestPlanEntity testPlan) {
        Map<String, Object> testPlanFields = new HashMap<>();
        // Null and empty lists are both skipped, so no update runs when the DTO names no links.
        if (testPlanDTO.issueLinks != null && !testPlanDTO.issueLinks.isEmpty()) {
            testPlanFields.put("issueLinks", testPlanDTO.issueLinks.stream()
                    .map(issueKey -> traceLinkFields("issueId", commonServices.getIssueId(issueKey)))
                    .collect(Collectors.toList()));
        }
        if (testPlanDTO.testRunKeys != null && !testPlanDTO.testRunKeys.isEmpty()) {
            // Runs are loaded by key in one call, and each becomes a one-entry map holding its run
            // id.
            testPlanFields.put("testRuns", testRunDAO.loadTestRunsByKeys(testPlanDTO.testRunKeys).stream()
                    .map(testRun -> traceLinkFields("testRunId", testRun.getID()))
                    .collect(Collectors.toList()));
        }
        if (!testPlanFields.isEmpty()) {
            // The id is added only after the emptiness check, so it cannot make an otherwise empty
            // update run.
            testPlanFields.put("id", testPlan.getID());
            testPlanService.updateTestPlan(testPlanFields);
        }
    }

    /**
     * Example: ("issueId", 42) gives the map {issueId=42}, the shape each link takes in the update
     * fields.
     */
    private static Map<String, Object> traceLinkFields(String fieldName, Object value) {
        Map<String, Object> traceLink = new HashMap<>();
        traceLink.put(fieldName, value);
        return traceLink;
    }
}
