/*
 * Adds further trace links from an issue after an issue trace link has been created on a test run,
 * a test plan or a test result. Each public entry point reads the project's settings through
 * getSettings and gathers the related objects. It then hands each object to linkTestCase,
 * linkTestRun or linkTestPlan, which skip objects already linked directly, create the link with
 * the default type from TraceLinkTypeDAO, and pass it to save. save persists the link, records its
 * history and appends it to the list the entry point returns. An empty list means nothing was
 * added, and the triggering link is never in it.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.model.TraceLinkSettingsDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extends a new issue trace link to the objects around its target, as the project's trace link
 * settings ask. Each derived link joins the same issue to one more test case, run or plan, with
 * that object's default link type, and gets its ADDED history entry. An issue already linked to an
 * object is not linked to it again. The caller mirrors the returned links to the legacy records.
 */
@Component
@Transactional
public class TraceLinkAutomaticHandlerService {

    private final ActiveObjects ao;
    private final TraceLinkSettingsService traceLinkSettingsService;
    private final TraceLinkTypeDAO traceLinkTypeDAO;
    private final TraceLinkChangeHistoryService traceLinkChangeHistoryService;

    @Autowired
    public TraceLinkAutomaticHandlerService(@ComponentImport ActiveObjects ao, TraceLinkSettingsService traceLinkSettingsService,
            TraceLinkTypeDAO traceLinkTypeDAO, TraceLinkChangeHistoryService traceLinkChangeHistoryService) {
        this.ao = ao;
        this.traceLinkSettingsService = traceLinkSettingsService;
        this.traceLinkTypeDAO = traceLinkTypeDAO;
        this.traceLinkChangeHistoryService = traceLinkChangeHistoryService;
    }

    /**
     * The run's test cases and its test plan can follow the issue.
     */
    public List<TraceLinkEntity> afterCreateTraceLinkFromIssueToTestRun(TraceLinkEntity traceLink) {
        TestRunEntity testRun = traceLink.getTestRun();
        // The options are checked independently, so both kinds of link, one of them or neither may
        // be added.
        TraceLinkSettingsDTO settings = getSettings(testRun.getProjectId());
        List<TraceLinkEntity> traceLinks = new ArrayList<>();
        if (settings.isIssueTestRunAddTestCases()) {
            // Test cases already linked to the issue are skipped inside linkTestCase.
            for (TestCaseEntity testCase : getTestCases(testRun)) {
                linkTestCase(traceLink.getIssueId(), testCase, traceLinks);
            }
        }
        if (settings.isIssueTestRunAddTestPlans()) {
            // linkTestPlan ignores a run that has no plan.
            linkTestPlan(traceLink.getIssueId(), testRun.getTestPlan(), traceLinks);
        }
        return traceLinks;
    }

    /**
     * The plan's test runs can follow the issue.
     */
    public List<TraceLinkEntity> afterCreateTraceLinkFromIssueToTestPlan(TraceLinkEntity traceLink) {
        TestPlanEntity testPlan = traceLink.getTestPlan();
        List<TraceLinkEntity> traceLinks = new ArrayList<>();
        if (getSettings(testPlan.getProjectId()).isIssueTestPlanAddTestRuns()) {
            // Runs belong to their plan through the TEST_SET_ID column.
            for (TestRunEntity testRun : ao.find(TestRunEntity.class, Query.select().where("TEST_SET_ID = ?", testPlan.getID()))) {
                linkTestRun(traceLink.getIssueId(), testRun, traceLinks);
            }
        }
        return traceLinks;
    }

    /**
     * The issue was linked to a result or one of its step results. The result's test case, run
     * and the run's plan can follow the issue.
     */
    public List<TraceLinkEntity> afterCreateTraceLinkFromTestResultToIssue(TraceLinkEntity traceLink) {
        // Either getTestResult or getTestScriptResult must be non-null; a link on a step result
        // reaches its result through the script result.
        TestResultEntity testResult = traceLink.getTestResult() != null
                ? traceLink.getTestResult() : traceLink.getTestScriptResult().getTestResult();
        TestRunEntity testRun = testResult.getTestRun();
        // The project comes from the result's test case, because the run may be absent.
        TraceLinkSettingsDTO settings = getSettings(testResult.getTestCase().getProjectId());
        List<TraceLinkEntity> traceLinks = new ArrayList<>();
        if (settings.isResultAddTestCaseToIssue()) {
            linkTestCase(traceLink.getIssueId(), testResult.getTestCase(), traceLinks);
        }
        // A result without a run gets at most the test case link.
        if (settings.isResultAddTestRunToIssue() && testRun != null) {
            linkTestRun(traceLink.getIssueId(), testRun, traceLinks);
        }
        if (settings.isResultAddTestPlanToIssue() && testRun != null) {
            linkTestPlan(traceLink.getIssueId(), testRun.getTestPlan(), traceLinks);
        }
        return traceLinks;
    }

    private TraceLinkSettingsDTO getSettings(Integer projectId) {
        // A project without a settings row gets the default one, with every option off.
        traceLinkSettingsService.init(projectId);
        return traceLinkSettingsService.getTraceLinkSettings(projectId);
    }

    /**
     * The test cases of the run's items, one per item, taken from each item's last result.
     */
    private List<TestCaseEntity> getTestCases(TestRunEntity testRun) {
        TestResultEntity[] lastTestResults = ao.find(TestResultEntity.class,
                Query.select().where("TEST_RUN_ID = ? AND LAST_TEST_RESULT = ?", testRun.getID(), true));
        return Arrays.stream(lastTestResults)
                .map(TestResultEntity::getTestCase)
                .filter(testCase -> testCase != null)
                .distinct()
                .collect(Collectors.toList());
    }

    private void linkTestCase(String issueId, TestCaseEntity testCase, List<TraceLinkEntity> traceLinks) {
        // A null test case, possible when it comes from a result, adds nothing.
        if (testCase != null && !isLinked(issueId, "TEST_CASE_ID", testCase.getID())) {
            TraceLinkEntity traceLink = createTraceLink(issueId, traceLinkTypeDAO.getDefaultTypeForTestCase());
            traceLink.setTestCase(testCase);
            save(traceLink, traceLinks);
        }
    }

    private void linkTestRun(String issueId, TestRunEntity testRun, List<TraceLinkEntity> traceLinks) {
        // There is no null check here, because callers pass only runs found by query or already
        // checked for null.
        if (!isLinked(issueId, "TEST_RUN_ID", testRun.getID())) {
            TraceLinkEntity traceLink = createTraceLink(issueId, traceLinkTypeDAO.getDefaultTypeForTestRun());
            traceLink.setTestRun(testRun);
            save(traceLink, traceLinks);
        }
    }

    private void linkTestPlan(String issueId, TestPlanEntity testPlan, List<TraceLinkEntity> traceLinks) {
        if (testPlan != null && !isLinked(issueId, "TEST_PLAN_ID", testPlan.getID())) {
            TraceLinkEntity traceLink = createTraceLink(issueId, traceLinkTypeDAO.getDefaultTypeForTestPlan());
            traceLink.setTestPlan(testPlan);
            save(traceLink, traceLinks);
        }
    }

    /**
     * Only links of the issue to the object itself count, not links to one of its results.
     */
    private boolean isLinked(String issueId, String targetColumn, Integer targetId) {
        // targetColumn is always one of three fixed names from this class and is joined into the
        // SQL, while the ids are bound parameters. Example: an issue linked to test case 5 only
        // through a result counts 0 here, so a direct link is still added.
        return ao.count(TraceLinkEntity.class, Query.select().where(
                "ISSUE_ID = ? AND " + targetColumn + " = ? AND TEST_RESULT_ID IS NULL AND TEST_SCRIPT_RESULT_ID IS NULL",
                issueId, targetId)) > 0;
    }

    private TraceLinkEntity createTraceLink(String issueId, TraceLinkTypeEntity type) {
        // Only the issue and type are set here; the caller adds the target before save persists
        // it.
        TraceLinkEntity traceLink = ao.create(TraceLinkEntity.class);
        traceLink.setIssueId(issueId);
        traceLink.setType(type);
        return traceLink;
    }

    private void save(TraceLinkEntity traceLink, List<TraceLinkEntity> traceLinks) {
        // Every link created by this class passes through here, so each gets one history entry and
        // appears in the returned list.
        traceLink.save();
        traceLinkChangeHistoryService.addHistoryToCreatedTraceLink(traceLink);
        traceLinks.add(traceLink);
    }
}
