/*
 * Reads and writes trace link rows through Active Objects. Each row ties a test case, run, plan,
 * result or script result to a web URL, a Confluence page, an issue or another test entity, and
 * carries a link type. Lookups select rows by owner id plus the target column that is non-null,
 * and Confluence rows are passed on to ConfluencePageTraceLinkService for decoration. Create and
 * delete methods mirror issue links, Confluence page links and test runs. The type a row is
 * created with (coverage, blocks or related, fetched by system key) is also part of each delete
 * query, so creation and deletion must choose the type from the same fields.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.ConfluencePageTraceLinkService;

import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TraceLinksDAO {

    private final ActiveObjects activeObjects;

    private final ConfluencePageTraceLinkService confluencePageTraceLinkService;

    private final TestCaseDAO testCaseDAO;

    private final TraceLinkTypeDAO traceLinkTypeDAO;

    @Autowired
    public TraceLinksDAO(
            @ComponentImport ActiveObjects activeObjects,
            ConfluencePageTraceLinkService confluencePageTraceLinkService,
            TestCaseDAO testCaseDAO) {
        this.activeObjects = activeObjects;
        this.confluencePageTraceLinkService = confluencePageTraceLinkService;
        this.testCaseDAO = testCaseDAO;
        // The type DAO is built here on the same ActiveObjects instance rather than injected, so
        // type lookups share this DAO's persistence access.
        this.traceLinkTypeDAO = new TraceLinkTypeDAO(this.activeObjects);
    }

    // Test plans

    public TraceLinkEntity[] getTestPlanLinksForTestRun(Integer testRunId) {
        // Joins each link to its test plan so that links to archived plans are left out; with
        // testRunId 7, a row for run 7 pointing to plan 3 is returned only while plan 3 has
        // ARCHIVED false.
        Query query = Query.select()
                .alias(TraceLinkEntity.class, "traceLink")
                .alias(TestPlanEntity.class, "testPlan")
                .join(TestPlanEntity.class, "testPlan.ID = traceLink.TEST_PLAN_ID")
                .where("traceLink.TEST_RUN_ID = ? AND traceLink.TEST_PLAN_ID IS NOT NULL AND testPlan" +
                                ".ARCHIVED = ?",
                        testRunId,
                        false);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    // Web links

    public TraceLinkEntity[] getWebLinksForTestCase(Integer testCaseId) {
        // Which target column is non-null decides the kind of link: a set URL marks a web link,
        // and the run, page and issue lookups below use their own columns the same way.
        Query query = Query.select()
                .where("TEST_CASE_ID = ? AND URL IS NOT NULL", testCaseId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    public TraceLinkEntity[] getWebLinksForTestRun(Integer testRunId) {
        Query query = Query.select()
                .where("TEST_RUN_ID = ? AND URL IS NOT NULL", testRunId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    public TraceLinkEntity[] getWebLinksForTestPlan(Integer testPlanId) {
        Query query = Query.select()
                .where("TEST_PLAN_ID = ? AND URL IS NOT NULL", testPlanId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    // Test runs

    public TraceLinkEntity[] getTestRunLinksForTestPlan(Integer testPlanId) {
        // Selects plan-side rows that point to a run, which is the shape of row
        // createTraceLinkByTestRunWithTestPlan writes.
        Query query = Query.select()
                .where("TEST_PLAN_ID = ? AND TEST_RUN_ID IS NOT NULL", testPlanId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    // Confluence pages

    public List<Map<String, Object>> getConfluencePageLinksForTestCase(Integer testCaseId, String callbackUrl) {
        // The query only narrows to rows with a page id; the raw rows and the callback URL go to
        // the service, which builds the returned maps.
        Query query = Query.select()
                .where("TEST_CASE_ID = ? AND CONFLUENCE_PAGE_ID IS NOT NULL", testCaseId);
        TraceLinkEntity[] traceLinks = activeObjects.find(TraceLinkEntity.class, query);
        return confluencePageTraceLinkService.decorateTraceLinks(traceLinks, callbackUrl);
    }

    public List<Map<String, Object>> getConfluencePageLinksForTestRun(Integer testRunId, String callbackUrl) {
        Query query = Query.select()
                .where("TEST_RUN_ID = ? AND CONFLUENCE_PAGE_ID IS NOT NULL", testRunId);
        TraceLinkEntity[] traceLinks = activeObjects.find(TraceLinkEntity.class, query);
        return confluencePageTraceLinkService.decorateTraceLinks(traceLinks, callbackUrl);
    }

    public Object getConfluencePageLinksForTestPlan(Integer testPlanId, String callbackUrl) {
        Query query = Query.select()
                .where("TEST_PLAN_ID = ? AND CONFLUENCE_PAGE_ID IS NOT NULL", testPlanId);
        TraceLinkEntity[] traceLinks = activeObjects.find(TraceLinkEntity.class, query);
        return confluencePageTraceLinkService.decorateTraceLinks(traceLinks, callbackUrl);
    }

    // Issues

    public TraceLinkEntity[] getIssueLinksForTestCase(Integer testCaseId) {
        Query query = Query.select()
                .where("TEST_CASE_ID = ? AND ISSUE_ID IS NOT NULL", testCaseId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    public TraceLinkEntity[] getIssueLinksForTestRun(Integer testRunId) {
        Query query = Query.select().where("TEST_RUN_ID = ? AND ISSUE_ID IS NOT NULL", testRunId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    public TraceLinkEntity[] getIssueLinksForTestPlan(Integer testPlanId) {
        Query query = Query.select().where("TEST_PLAN_ID = ? AND ISSUE_ID IS NOT NULL", testPlanId);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

    /**
     * Creates a trace link for each of the given issue links.
     */
    public void createAllTraceLinksForIssueLinks(IssueLinkEntity[] issueLinkEntities) {
        // Each issue link gives exactly one new row, even if an identical row already exists.
        for (IssueLinkEntity issueLinkEntity : issueLinkEntities) {
            createTraceLinkByIssueLink(issueLinkEntity);
        }
    }

    /**
     * Each issue link is removed by its own query; an issue link with none of test case, test
     * result or script result set matches no branch and deletes nothing.
     */
    public void deleteAllTraceLinksForIssueLinks(IssueLinkEntity[] issueLinkEntities) {
        for (IssueLinkEntity issueLinkEntity : issueLinkEntities) {
            deleteTraceLinkByIssueLink(issueLinkEntity);
        }
    }

    public void deleteAllTraceLinksForConfluencePageLinks(ConfluencePageLinkEntity[] confluencePageLinkEntities) {
        for (ConfluencePageLinkEntity confluencePageLinkEntity : confluencePageLinkEntities) {
            deleteTraceLinkByConfluencePageLink(confluencePageLinkEntity);
        }
    }

    /**
     * Matches the page id, test case and coverage type that createTraceLinkByConfluencePageLink
     * writes; the app id is not part of the match, and every matching row is deleted at once, so
     * duplicates go together.
     */
    private void deleteTraceLinkByConfluencePageLink(ConfluencePageLinkEntity confluencePageLinkEntity) {
        Query query = Query.select()
                .where("CONFLUENCE_PAGE_ID = ? AND TEST_CASE_ID = ? AND TYPE_ID = ?",
                        confluencePageLinkEntity.getPageId(),
                        confluencePageLinkEntity.getTestCase().getID(),
                        getCoverageTraceLinkType().getID());
        TraceLinkEntity[] traceLinkEntities = activeObjects.find(TraceLinkEntity.class, query);
        activeObjects.delete(traceLinkEntities);
    }

    /**
     * Counterpart of deleteAllTraceLinksForConfluencePageLinks: each page link yields one coverage
     * row.
     */
    public void createAllTraceLinksForConfluencePageLinks(ConfluencePageLinkEntity[] confluencePageLinkEntities) {
        for (ConfluencePageLinkEntity confluencePageLinkEntity : confluencePageLinkEntities) {
            createTraceLinkByConfluencePageLink(confluencePageLinkEntity);
        }
    }

    /**
     * Creates trace links for test runs that have links to issues.
     */
    public void createAllTraceLinksForTestRunsWithIssues(TestRunEntity[] testRunEntities) {
        for (TestRunEntity testRunEntity : testRunEntities) {
            createTraceLinkByTestRunWithIssue(testRunEntity);
        }
    }

    /**
     * Creates trace links for test runs that have links to test plans.
     */
    public void createAllTraceLinksForTestRunsWithTestPlans(TestRunEntity[] testRunEntities) {
        for (TestRunEntity testRunEntity : testRunEntities) {
            createTraceLinkByTestRunWithTestPlan(testRunEntity);
        }
    }

    /**
     * Runs without an issue id are skipped; otherwise one related-type row links the run to that
     * issue. Nothing checks for an existing link, so calling this twice for the same run writes
     * two rows.
     */
    public void createTraceLinkByTestRunWithIssue(TestRunEntity testRunEntity) {
        if (testRunEntity.getIssueId() == null) {
            return;
        }
        TraceLinkTypeEntity type = getRelatedTraceLinkType();
        // An empty DBParam array inserts a row with no preset values; the setters below fill it
        // and save() writes them.
        TraceLinkEntity traceLinkEntity = activeObjects.create(TraceLinkEntity.class, new DBParam[0]);
        traceLinkEntity.setTestRun(testRunEntity);
        traceLinkEntity.setIssueId(testRunEntity.getIssueId());
        traceLinkEntity.setType(type);
        traceLinkEntity.save();
    }

    /**
     * Runs without a test plan are skipped; otherwise one related-type row links the run to its
     * plan, the row that getTestRunLinksForTestPlan and getTestPlanLinksForTestRun later find.
     */
    public void createTraceLinkByTestRunWithTestPlan(TestRunEntity testRunEntity) {
        if (testRunEntity.getTestPlan() == null) {
            return;
        }
        TraceLinkTypeEntity type = getRelatedTraceLinkType();
        TraceLinkEntity traceLinkEntity = activeObjects.create(TraceLinkEntity.class, new DBParam[0]);
        traceLinkEntity.setTestRun(testRunEntity);
        traceLinkEntity.setTestPlan(testRunEntity.getTestPlan());
        traceLinkEntity.setType(type);
        traceLinkEntity.save();

    }

    /**
     * Writes a coverage-type row holding the page link's test case, page id and app id.
     */
    private void createTraceLinkByConfluencePageLink(ConfluencePageLinkEntity confluencePageLinkEntity) {
        TraceLinkTypeEntity type = getCoverageTraceLinkType();
        TraceLinkEntity traceLinkEntity = activeObjects.create(TraceLinkEntity.class, new DBParam[0]);
        traceLinkEntity.setTestCase(confluencePageLinkEntity.getTestCase());
        traceLinkEntity.setConfluencePageId(confluencePageLinkEntity.getPageId());
        traceLinkEntity.setConfluenceAppId(confluencePageLinkEntity.getAppId());
        traceLinkEntity.setType(type);
        traceLinkEntity.save();
    }

    /**
     * All three possible owners are copied from the issue link, so whichever of test case, result
     * or script result is set ends up on the row. The type comes from the same fields via
     * getTraceLinkTypeByIssueLink and is null if none of them is set.
     */
    private void createTraceLinkByIssueLink(IssueLinkEntity issueLinkEntity) {
        TraceLinkEntity traceLinkEntity = activeObjects.create(TraceLinkEntity.class, new DBParam[0]);
        traceLinkEntity.setTestCase(issueLinkEntity.getTestCase());
        traceLinkEntity.setTestResult(issueLinkEntity.getTestResult());
        traceLinkEntity.setTestScriptResult(issueLinkEntity.getTestScriptResult());
        traceLinkEntity.setIssueId(issueLinkEntity.getIssueId());
        traceLinkEntity.setType(getTraceLinkTypeByIssueLink(issueLinkEntity));
        traceLinkEntity.save();
    }

    /**
     * The checks run in the same order as in getTraceLinkTypeByIssueLink, so the delete query uses
     * the type chosen at creation; a link with both a test case and a test result is matched on
     * test case and coverage.
     */
    private void deleteTraceLinkByIssueLink(IssueLinkEntity issueLinkEntity) {
        if (issueLinkEntity.getTestCase() != null) {
            deleteTestCaseCoverageTraceLinkForIssueLink(issueLinkEntity);
        } else if (issueLinkEntity.getTestResult() != null) {
            deleteTestResultBlocksTraceLinkForIssueLink(issueLinkEntity);
        } else if (issueLinkEntity.getTestScriptResult() != null) {
            deleteTestScriptResultBlocksTraceLinkForIssueLink(issueLinkEntity);
        }
    }

    /**
     * Deletes every row with this issue id, test case id and coverage type.
     */
    private void deleteTestCaseCoverageTraceLinkForIssueLink(IssueLinkEntity issueLinkEntity) {
        Query query = Query.select()
                .where("ISSUE_ID = ? AND TEST_CASE_ID = ? AND TYPE_ID = ?",
                        issueLinkEntity.getIssueId(),
                        issueLinkEntity.getTestCase().getID(),
                        getTraceLinkTypeByIssueLink(issueLinkEntity).getID());
        TraceLinkEntity[] traceLinkEntities = activeObjects.find(TraceLinkEntity.class, query);
        activeObjects.delete(traceLinkEntities);
    }

    /**
     * Deletes every row with this issue id, test result id and blocks type.
     */
    private void deleteTestResultBlocksTraceLinkForIssueLink(IssueLinkEntity issueLinkEntity) {
        Query query = Query.select()
                .where("ISSUE_ID = ? AND TEST_RESULT_ID = ? AND TYPE_ID = ?",
                        issueLinkEntity.getIssueId(),
                        issueLinkEntity.getTestResult().getID(),
                        getTraceLinkTypeByIssueLink(issueLinkEntity).getID());
        TraceLinkEntity[] traceLinkEntities = activeObjects.find(TraceLinkEntity.class, query);
        activeObjects.delete(traceLinkEntities);
    }

    /**
     * Deletes every row with this issue id, test script result id and blocks type.
     */
    private void deleteTestScriptResultBlocksTraceLinkForIssueLink(IssueLinkEntity issueLinkEntity) {
        Query query = Query.select()
                .where("ISSUE_ID = ? AND TEST_SCRIPT_RESULT_ID = ? AND TYPE_ID = ?",
                        issueLinkEntity.getIssueId(),
                        issueLinkEntity.getTestScriptResult().getID(),
                        getTraceLinkTypeByIssueLink(issueLinkEntity).getID());
        TraceLinkEntity[] traceLinkEntities = activeObjects.find(TraceLinkEntity.class, query);
        activeObjects.delete(traceLinkEntities);
    }

    /**
     * A test case wins over results: a test case gives coverage, a test result or script result
     * gives blocks, and none gives null.
     */
    private TraceLinkTypeEntity getTraceLinkTypeByIssueLink(IssueLinkEntity issueLinkEntity) {
        if (issueLinkEntity.getTestCase() != null) {
            return getCoverageTraceLinkType();
        } else if (issueLinkEntity.getTestResult() != null || issueLinkEntity.getTestScriptResult() != null) {
            return getBlocksTraceLinkType(); // SystemKey.BLOCKS
        }
        return null;
    }

    /**
     * Each of these three getters looks up the type row by its system key on every call; nothing
     * is cached here.
     */
    public TraceLinkTypeEntity getBlocksTraceLinkType() {
        return traceLinkTypeDAO.getBySystemKey(TraceLinkTypeEntity.SystemKey.BLOCKS);
    }

    public TraceLinkTypeEntity getCoverageTraceLinkType() {
        return traceLinkTypeDAO.getBySystemKey(TraceLinkTypeEntity.SystemKey.COVERAGE);
    }

    public TraceLinkTypeEntity getRelatedTraceLinkType() {
        return traceLinkTypeDAO.getBySystemKey(TraceLinkTypeEntity.SystemKey.RELATED);
    }

    /**
     * Joins the type table so callers can filter by system key instead of type id; for example,
     * BLOCKS with a test case id returns only that case's issue rows of the blocks type.
     */
    public TraceLinkEntity[] getIssueTraceLinksForTestCaseAndType(
            Integer testCaseId, TraceLinkTypeEntity.SystemKey systemKey) {
        Query query = Query.select()
                .alias(TraceLinkEntity.class, "traceLink")
                .alias(TraceLinkTypeEntity.class, "traceLinkType")
                .join(TraceLinkTypeEntity.class, "traceLink.TYPE_ID = traceLinkType.ID")
                .where("TEST_CASE_ID = ? AND ISSUE_ID IS NOT NULL AND traceLinkType.SYSTEM_KEY = ?",
                        testCaseId,
                        systemKey);
        return activeObjects.find(TraceLinkEntity.class, query);
    }

}
