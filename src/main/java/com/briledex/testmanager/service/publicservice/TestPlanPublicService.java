/*
 * Serves the public test plan API by key. Every entry point first resolves the key to a
 * non-archived entity through getTestPlanEntity, so an unknown or archived key ends in
 * NotFoundException before anything else runs. Reads map entities through a mapper from
 * EntityMapperFactory, limited to the requested fields. Updates register field validators on the
 * JSON model, validate, transform and then hand the data map to TestPlanService.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.TestRunDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.rules.EntityMapperFactory;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.TestPlanService;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.service.validation.fieldvalidator.AllowedFieldsValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.CustomFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.FolderFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.IssueLinksFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.LabelsFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.OptionValueFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.StringFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.TestRunsFieldValidator;
import com.briledex.testmanager.service.validation.fieldvalidator.UserFieldValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Public read, update and delete of test plans by key. Archived plans count as deleted and are
 * not found. Writes go through TestPlanService.
 */
@Component
@Transactional
@ExportAsService
public class TestPlanPublicService {

    private final ActiveObjects activeObjects;
    private final EntityMapperFactory entityMapperFactory;
    private final CommonServices commonServices;
    private final FolderRules folderRules;
    private final TestPlanService testPlanService;
    private final TestRunDAO testRunDAO;

    @Autowired
    public TestPlanPublicService(@ComponentImport ActiveObjects activeObjects, EntityMapperFactory entityMapperFactory,
                                 CommonServices commonServices, FolderRules folderRules, TestPlanService testPlanService,
                                 TestRunDAO testRunDAO) {
        this.activeObjects = activeObjects;
        this.entityMapperFactory = entityMapperFactory;
        this.commonServices = commonServices;
        this.folderRules = folderRules;
        this.testPlanService = testPlanService;
        this.testRunDAO = testRunDAO;
    }

    public Map<String, Object> getTestPlan(String testPlanKey, String fields) {
        TestPlanEntity testPlan = getTestPlanEntity(testPlanKey);
        // The mapper is built from the same one-plan array it then maps, with fields naming what
        // to include.
        return entityMapperFactory.createTestPlanEntityMapper(fields, new TestPlanEntity[]{testPlan}).mapFields(testPlan);
    }

    /**
     * The plans come back in the order of the given ids, leaving out archived ones.
     */
    public List<Map<String, Object>> getTestPlans(List<Integer> testPlanIds, String fields) {
        // An empty list returns a new empty list without running a query.
        if (testPlanIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Archived or unknown ids yield no entity, so the result can be shorter than the id list.
        TestPlanEntity[] testPlans = QueryUtils.findUsingPartitionWithWhereClause(activeObjects, TestPlanEntity.class,
                "ID", testPlanIds, Query.select(), "ARCHIVED = ?", false);
        // Each plan is ranked by the position of its id in the list, so ids [7, 3, 9] bring the
        // plans back as 7, 3, 9. A repeated id is ranked by its first position, and its plan
        // appears once.
        Arrays.sort(testPlans, Comparator.comparingInt(testPlan -> testPlanIds.indexOf(testPlan.getID())));
        return entityMapperFactory.createTestPlanEntityMapper(fields, testPlans).mapAll(testPlans);
    }

    /**
     * Fields take the names the plan is read with. status, folder, issueLinks and testRuns (run
     * keys) are given by name or key; the issue and run lists replace the plan's links.
     */
    public ServiceResult updateTestPlan(String testPlanKey, JsonModel testPlanJson) {
        // Resolving the plan first gives its project, which every project-scoped validator below
        // needs.
        TestPlanEntity testPlan = getTestPlanEntity(testPlanKey);
        Integer projectId = testPlan.getProjectId();
        // Fields outside this list fail validation; the validators are only registered here and
        // run in validateFields.
        testPlanJson.addFieldValidator(new AllowedFieldsValidator("name", "objective", "status", "owner", "labels", "folder", "issueLinks", "customFields", "testRuns"));
        testPlanJson.addFieldValidator(new StringFieldValidator("name", true));
        testPlanJson.addFieldValidator(new StringFieldValidator("objective"));
        testPlanJson.addFieldValidator(new OptionValueFieldValidator(activeObjects, "status", projectId, OptionValueEntity.Group.TEST_PLAN_STATUS, true));
        testPlanJson.addFieldValidator(new UserFieldValidator(commonServices, "owner"));
        testPlanJson.addFieldValidator(new LabelsFieldValidator("labels"));
        testPlanJson.addFieldValidator(new FolderFieldValidator(commonServices, folderRules, "folder", projectId, FolderEntity.FolderType.TEST_SET));
        testPlanJson.addFieldValidator(new IssueLinksFieldValidator(commonServices, "issueLinks"));
        // Custom fields are checked against the project's test plan custom fields.
        testPlanJson.addFieldValidator(new CustomFieldValidator(activeObjects, "customFields", projectId, CustomFieldEntity.CustomFieldCategory.TEST_PLAN));
        testPlanJson.addFieldValidator(new TestRunsFieldValidator(testRunDAO, "testRuns"));

        // As for test cases, custom fields left out of the request keep their stored values.
        CustomFieldUtil.mergeAbsentFields(testPlan.getCustomFieldValues(), testPlanJson);
        ValidationResult validationResult = testPlanJson.validateFields();
        // On error nothing is written, and the result carries only the validation findings.
        if (validationResult.hasError()) {
            return new ServiceResult(validationResult);
        }
        // transformFields is called only after validation passes and before getData, so the
        // service receives the transformed values.
        testPlanJson.transformFields();
        // id is not among the allowed fields, so it is added after validation; it tells the
        // service which plan to update.
        testPlanJson.setFieldValue("id", testPlan.getID());
        testPlanService.updateTestPlan(testPlanJson.getData());
        return new ServiceResult(validationResult);
    }

    /**
     * Archives the plan, as the private API does.
     */
    public void deleteTestPlan(String testPlanKey) {
        TestPlanEntity testPlan = getTestPlanEntity(testPlanKey);
        // The service takes a list of ids, so the single id is wrapped in a one-element list.
        testPlanService.deleteTestPlans(Collections.singletonList(testPlan.getID()));
    }

    private TestPlanEntity getTestPlanEntity(String testPlanKey) {
        // The key match and ARCHIVED = false are checked in one query, so an archived plan with
        // this key is handled like a missing one.
        TestPlanEntity[] testPlans = activeObjects.find(TestPlanEntity.class,
                Query.select().where("KEY = ? AND ARCHIVED = ?", testPlanKey, false));
        if (testPlans.length == 0) {
            throw new NotFoundException("Test plan not found with key " + testPlanKey + ".");
        }
        // If more than one row matched, the first one returned is used.
        return testPlans[0];
    }
}
