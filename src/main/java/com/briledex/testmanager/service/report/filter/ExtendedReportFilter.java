/*
 * Narrows the data a test report reads according to a FilterParameter, which selects one of three
 * scopes: test cases in a list of folders, test cases linked to the issues a saved Jira filter
 * returns, or, for any other type, the delegate's own default scope. Each public method checks the
 * parameter type and, when it needs to, builds an Active Objects Query with aliases, joins and IN
 * clauses. It then passes that query and a streaming callback to TestResultReportFilter, and the
 * callback gathers rows into a map, multimap or set that the method creates locally. Saved-filter
 * branches run the Jira search through getIssues and runSearch on each call, as currentUser. Apart
 * from the five constructor-injected fields, no state is kept between calls.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.report.FilterParameter;
import com.briledex.testmanager.service.report.FilterParameter.Type;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.utils.CompatibilityUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import static com.briledex.testmanager.service.utils.QueryUtils.addAlias;
import static com.briledex.testmanager.service.utils.QueryUtils.addInClause;
import static com.briledex.testmanager.service.utils.QueryUtils.addJoin;
import static com.briledex.testmanager.service.utils.QueryUtils.addWhere;

public class ExtendedReportFilter {

    /**
     * The only path to the database here: this class builds queries and callbacks, and the
     * delegate executes them.
     */
    private final TestResultReportFilter testResultReportFilter;
    /**
     * Its type picks the branch in each method. getValueList supplies folder IDs for FOLDER,
     * getValue is parsed as a Long saved-filter ID for ISSUE_SAVED_FILTER, and getLastTestResult
     * switches the issue-based result queries to latest-only.
     */
    private final FilterParameter filterParameter;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    /**
     * Used both to build the service context that loads the saved filter and as the user the issue
     * search runs as.
     */
    private final ApplicationUser currentUser;

    public ExtendedReportFilter(TestResultReportFilter testResultReportFilter, FilterParameter filterParameter,
                                SearchRequestService searchRequestService, SearchService searchService,
                                ApplicationUser currentUser) {
        this.testResultReportFilter = testResultReportFilter;
        this.filterParameter = filterParameter;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.currentUser = currentUser;
    }

    /**
     * Owners of the test cases in scope; for FOLDER this means non-archived, latest-version test
     * cases in the listed folders. Every other type, including ISSUE_SAVED_FILTER, falls through
     * to the delegate's no-argument method.
     */
    public Collection<String> getUserKeys() {
        if (filterParameter.getType().equals(Type.FOLDER)) {
            List<Integer> folderIdList = filterParameter.getValueList();
            // Only ID and OWNER are selected, which keeps the row narrow. The true argument adds
            // the LATEST_VERSION condition.
            Query query = getTestCaseQueryByFolderIds("ID,OWNER", folderIdList, true);
            return testResultReportFilter.getTestCaseOwners(query);
        } else {
            return testResultReportFilter.getTestCaseOwners();
        }
    }

    /**
     * Follows the same pattern as getUserKeys, selecting COMPONENT_ID in place of OWNER.
     */
    public Collection<String> getComponentIds() {
        if (filterParameter.getType().equals(Type.FOLDER)) {
            List<Integer> folderIdList = filterParameter.getValueList();
            Query query = getTestCaseQueryByFolderIds("ID,COMPONENT_ID", folderIdList, true);
            return testResultReportFilter.getComponentIds(query);
        } else {
            return testResultReportFilter.getComponentIds();
        }
    }

    /**
     * In the FOLDER case, two queries are built for the delegate, one for relationship rows and
     * one for label rows. Both are limited to non-archived test cases in the listed folders, and
     * unlike getUserKeys neither adds a LATEST_VERSION condition.
     */
    public HashMultimap<Integer, String> getLabelsByTestCase() {
        if (filterParameter.getType().equals(Type.FOLDER)) {
            Query testCaseToLabelRelationshipQuery = Query.select("ID,TEST_CASE_ID,LABEL_ID")
                    .from(TestCaseToLabelRelationship.class)
                    .alias(TestCaseEntity.class, "testCase")
                    .alias(TestCaseToLabelRelationship.class, "relationship")
                    .join(TestCaseEntity.class, "testCase.ID = relationship.TEST_CASE_ID")
                    .where("testCase.ARCHIVED = ?", false);
            // addInClause returns the query it extends, so the result is assigned back before use.
            testCaseToLabelRelationshipQuery = QueryUtils.addInClause(testCaseToLabelRelationshipQuery, "testCase.FOLDER_ID", filterParameter.getValueList());

            // The label is reached through the relationship row to its test case, so only labels
            // attached to a test case in the listed folders match the folder and archive
            // conditions.
            Query labelQuery = Query.select("ID,NAME")
                    .from(LabelEntity.class)
                    .alias(TestCaseEntity.class, "testCase")
                    .alias(TestCaseToLabelRelationship.class, "relationship")
                    .alias(LabelEntity.class, "label")
                    .join(TestCaseToLabelRelationship.class, "relationship.LABEL_ID = label.ID")
                    .join(TestCaseEntity.class, "testCase.ID = relationship.TEST_CASE_ID")
                    .where("testCase.ARCHIVED = ?", false);
            labelQuery = QueryUtils.addInClause(labelQuery, "testCase.FOLDER_ID", filterParameter.getValueList());

            return testResultReportFilter.getLabelsByTestCase(testCaseToLabelRelationshipQuery, labelQuery);
        } else {
            return testResultReportFilter.getLabelsByTestCase();
        }
    }

    /**
     * Passes straight through to the delegate; the filter parameter is not consulted.
     */
    public void iterateOverTestResults(String fields, EntityStreamCallback<TestResultEntity, Integer> callback) {
        testResultReportFilter.iterateOverTestResults(fields, callback);
    }

    /**
     * Streams test cases to the callback in one of three scopes. For FOLDER it uses the listed
     * folders. For ISSUE_SAVED_FILTER it uses test cases linked to the filter's issues. Otherwise
     * the delegate's own scope applies. filterByLatestVersion is unboxed in the query helpers, so
     * it must not be null on the first two paths.
     */
    public void iterateOverTestCases(String fields, EntityStreamCallback<TestCaseEntity, Integer> callback, Boolean filterByLatestVersion) {
        if (filterParameter.getType().equals(Type.FOLDER)) {
            List<Integer> folderIdList = filterParameter.getValueList();
            Query query = getTestCaseQueryByFolderIds(fields, folderIdList, filterByLatestVersion);
            testResultReportFilter.iterateOverTestCases(query, callback);
        } else if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            // Long.valueOf throws NumberFormatException when the parameter value is not a decimal
            // number. The Jira search runs right here.
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            // When the filter returns no issues, no query is built and the callback never receives
            // a row.
            if (!issueIds.isEmpty()) {
                Query testCaseQuery = getTestCaseQueryByIssueIds(fields, issueIds, filterByLatestVersion);
                testResultReportFilter.iterateOverTestCases(testCaseQuery, callback);
            }
        } else {
            testResultReportFilter.iterateOverTestCases(fields, callback, filterByLatestVersion);
        }
    }

    public void iterateOverTestRunItems(String fields, EntityStreamCallback<TestRunItemEntity, Integer> callback) {
        testResultReportFilter.iterateOverTestRunItems(fields, callback);
    }

    /**
     * Selects test cases joined to their issue links, keeps only non-archived ones, optionally
     * keeps only latest versions, and limits the link's ISSUE_ID to the given list.
     */
    private Query getTestCaseQueryByIssueIds(String fields, List<String> issueIds, Boolean filterByLatestVersion) {
        Query query = Query.select(fields)
                .from(TestCaseEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(IssueLinkEntity.class, "issueLink")
                .join(IssueLinkEntity.class, "testCase.ID = issueLink.TEST_CASE_ID")
                .where("testCase.ARCHIVED = ?", false);

        if (filterByLatestVersion) {
            addWhere(query, "testCase.LATEST_VERSION = ?", true);
        }

        return addInClauseForIssueIds(query, issueIds);
    }

    /**
     * Returns covered issues keyed by test case key in three scopes: links of test cases in the
     * listed folders, links to the saved filter's issues, or the delegate's default.
     */
    public HashMultimap<String, String> getCoveredIssuesByTestCaseKey() {
        if (filterParameter.getType().equals(Type.FOLDER)) {
            Query query = getIssueLinkQuery();
            return testResultReportFilter.getCoveredIssuesByTestCaseKey(query);
        } else if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<Issue> issues = getIssues(Long.valueOf(filterParameter.getValue()));
            // An empty search result returns a new empty multimap, so the delegate is not called.
            if (issues.isEmpty()) {
                return HashMultimap.<String, String>create();
            }
            List<String> issueIds = getIds(issues);
            // A distinct select over issue links whose test case is not archived.
            // addInClauseForIssueIds relies on the "issueLink" alias declared here.
            Query query = Query.select("ID,TEST_CASE_ID,ISSUE_ID").distinct()
                    .alias(IssueLinkEntity.class, "issueLink")
                    .alias(TestCaseEntity.class, "testCase")
                    .join(TestCaseEntity.class, "testCase.ID = issueLink.TEST_CASE_ID")
                    .where("testCase.ARCHIVED = ?", false);
            return testResultReportFilter.getCoveredIssuesByTestCaseKey(addInClauseForIssueIds(query, issueIds));
        } else {
            return testResultReportFilter.getCoveredIssuesByTestCaseKey();
        }
    }

    /**
     * Groups test results by their test case's key. TEST_CASE_ID is appended when it is missing so
     * that getTestCase() can be resolved in the callback, for example "ID,EXECUTION_DATE" becomes
     * "ID,EXECUTION_DATE,TEST_CASE_ID". Only ISSUE_SAVED_FILTER is narrowed here; FOLDER uses the
     * delegate's default.
     */
    public Multimap<String, TestResultEntity> getTestResultsByTestCaseKey(String fields) {
        // The check is a plain substring test on the comma-separated field list.
        if (!fields.contains("TEST_CASE_ID")) {
            fields += ",TEST_CASE_ID";
        }

        // HashMultimap drops a repeated key and entity pair, so each result is stored at most once
        // per key, judged by equals.
        final Multimap<String, TestResultEntity> testResultsByTestCaseId = HashMultimap.create();
        EntityStreamCallback<TestResultEntity, Integer> callback = new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                testResultsByTestCaseId.put(testResultEntity.getTestCase().getKey(), testResultEntity);
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverTestResults(getTestResultsCoveredByIssuesQuery(fields, issueIds), callback);
            }
        } else {
            testResultReportFilter.iterateOverTestResults(fields, callback);
        }

        return testResultsByTestCaseId;
    }


    /**
     * Keeps one result per test case ID and exposes its status ID. The first row read for a test
     * case is stored whatever its date. A later row with no execution date is ignored, and a later
     * dated row replaces the stored one if that one is undated or strictly earlier. For example,
     * rows A (no date), B (day 2) and C (day 1) store A, then B, and C is dropped. On equal dates
     * the row read first is kept.
     */
    public Map<Integer, Integer> getlastTestResultStatusIdByTestCase() {
        final Map<Integer, TestResultEntity> lastTestResultByTestCaseId = new HashMap<Integer, TestResultEntity>();
        EntityStreamCallback<TestResultEntity, Integer> callback = new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                int testCaseId = testResultEntity.getTestCase().getID();
                if (!lastTestResultByTestCaseId.containsKey(testCaseId)) {
                    lastTestResultByTestCaseId.put(testCaseId, testResultEntity);
                } else {
                    // Returning early keeps an undated result from ever replacing a stored one,
                    // including an undated stored one.
                    if (testResultEntity.getExecutionDate() == null) {
                        return;
                    }

                    TestResultEntity previousTestResult = lastTestResultByTestCaseId.get(testCaseId);
                    if (previousTestResult.getExecutionDate() == null ||
                            previousTestResult.getExecutionDate().before(testResultEntity.getExecutionDate())) {
                        lastTestResultByTestCaseId.put(testCaseId, testResultEntity);
                    }
                }
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                // The four fields here are exactly what the callback and the status lookup below
                // read.
                testResultReportFilter.iterateOverTestResults(getTestResultsCoveredByIssuesQuery("ID,EXECUTION_DATE,TEST_CASE_ID,TEST_RESULT_STATUS_ID", issueIds), callback);
            }
        } else {
            testResultReportFilter.iterateOverTestResults("ID,EXECUTION_DATE,TEST_CASE_ID,TEST_RESULT_STATUS_ID", callback);
        }

        // transformEntries returns a live view rather than a copy, so transformEntry runs on each
        // read. A result with no status maps to a null value.
        return Maps.transformEntries(lastTestResultByTestCaseId, new Maps.EntryTransformer<Integer, TestResultEntity, Integer>() {
            @Override
            public Integer transformEntry(Integer key, TestResultEntity value) {
                OptionValueEntity testResultStatus = value.getTestResultStatus();
                return testResultStatus != null ? testResultStatus.getID(): null;
            }
        });
    }

    /**
     * Collects issue IDs covered by the scope. For FOLDER these come from issue links of test
     * cases in the folders, and for other non-saved-filter types from the delegate's test-case
     * issue links.
     */
    public Set<String> getCoveredIssueIds() {
        final HashSet<String> issueIds = new HashSet<String>();

        EntityStreamCallback<IssueLinkEntity, Integer> callback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issueIds.add(issueLinkEntity.getIssueId());
            }
        };

        if (filterParameter.getType().equals(Type.FOLDER)) {
            testResultReportFilter.iterateOverIssueLinks(getIssueLinkQuery(), callback);
        } else if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            // For a saved filter the set is the filter's issues themselves, whether or not any
            // test case links to them.
            issueIds.addAll(getIssueIds(Long.valueOf(filterParameter.getValue())));
        } else {
            testResultReportFilter.iterateOverTestCaseIssueLinks("ID,ISSUE_ID", callback);
        }

        // A set, so an issue linked from several test cases appears once.
        return issueIds;
    }

    /**
     * Merges two kinds of issue links into one multimap keyed by test result ID: links made on the
     * test result itself, and links made on one of its script results, which are attributed to the
     * parent test result. The same issue arriving by both routes is stored once.
     */
    public HashMultimap<Integer, String> getIssuesByTestResultId() {
        final HashMultimap<Integer, String> issuesByTestResultId = HashMultimap.create();
        EntityStreamCallback<IssueLinkEntity, Integer> testResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestResultId.put(issueLinkEntity.getTestResult().getID(), issueLinkEntity.getIssueId());
            }
        };

        EntityStreamCallback<IssueLinkEntity, Integer> testScriptResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                // Goes up from the script result to its test result so that both callbacks fill
                // the same key space.
                issuesByTestResultId.put(issueLinkEntity.getTestScriptResult().getTestResult().getID(), issueLinkEntity.getIssueId());
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            // With no issues from the filter, neither query runs and the map stays empty.
            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverIssueLinks(getTestResultsImpactedByIssuesQuery("ID,ISSUE_ID,TEST_RESULT_ID", issueIds), testResultCallback);
                testResultReportFilter.iterateOverIssueLinks(getTestScriptResultsImpactedByIssuesQuery("ID,ISSUE_ID,TEST_SCRIPT_RESULT_ID", issueIds), testScriptResultCallback);
            }
        } else {
            testResultReportFilter.iterateOverTestResultIssueLinks("ID,ISSUE_ID,TEST_RESULT_ID", testResultCallback);
            testResultReportFilter.iterateOverTestScriptResultIssueLinks("ID,ISSUE_ID,TEST_SCRIPT_RESULT_ID", testScriptResultCallback);
        }

        return issuesByTestResultId;
    }

    /**
     * Same as getIssuesByTestResultId but reads only links made directly on test results.
     */
    public HashMultimap<Integer, String> getIssuesByTestResultIdWithoutTestScriptResults() {
        final HashMultimap<Integer, String> issuesByTestResultId = HashMultimap.create();
        EntityStreamCallback<IssueLinkEntity, Integer> testResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestResultId.put(issueLinkEntity.getTestResult().getID(), issueLinkEntity.getIssueId());
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverIssueLinks(getTestResultsImpactedByIssuesQuery("ID,ISSUE_ID,TEST_RESULT_ID", issueIds), testResultCallback);
            }
        } else {
            testResultReportFilter.iterateOverTestResultIssueLinks("ID,ISSUE_ID,TEST_RESULT_ID", testResultCallback);
        }

        return issuesByTestResultId;
    }

    /**
     * Keyed by script result ID, not by the owning test result, so it is not interchangeable with
     * getIssuesByTestResultId.
     */
    public HashMultimap<Integer, String> getIssuesByTestScriptResultId() {
        final HashMultimap<Integer, String> issuesByTestScriptResultId = HashMultimap.create();
        EntityStreamCallback<IssueLinkEntity, Integer> testScriptResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestScriptResultId.put(issueLinkEntity.getTestScriptResult().getID(), issueLinkEntity.getIssueId());
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverIssueLinks(getTestScriptResultsImpactedByIssuesQuery("ID,ISSUE_ID,TEST_SCRIPT_RESULT_ID", issueIds), testScriptResultCallback);
            }
        } else {
            testResultReportFilter.iterateOverTestScriptResultIssueLinks("ID,ISSUE_ID,TEST_SCRIPT_RESULT_ID", testScriptResultCallback);
        }

        return issuesByTestScriptResultId;
    }

    /**
     * Groups attachments by the test result they belong to. For a saved filter, only results of
     * test cases linked to its issues are read, narrowed to the latest if getLastTestResult is
     * true.
     */
    public HashMultimap<Integer, AttachmentEntity> getAttachmentsByTestResultId() {
        final HashMultimap<Integer, AttachmentEntity> attachmentsByTestResultId = HashMultimap.create();
        EntityStreamCallback<AttachmentEntity, Integer> attachmentCallback = new EntityStreamCallback<AttachmentEntity, Integer>() {
            @Override
            public void onRowRead(AttachmentEntity attachmentEntity) {
                attachmentsByTestResultId.put(attachmentEntity.getTestResult().getID(), attachmentEntity);
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverAttachments(getTestResultAttachmentsImpactedByIssuesQuery("ID,NAME,TEST_RESULT_ID", issueIds), attachmentCallback);
            }
        } else {
            testResultReportFilter.iterateOverTestResultAttachments("ID,NAME,TEST_RESULT_ID", attachmentCallback);
        }

        return attachmentsByTestResultId;
    }

    /**
     * Keys are script result IDs, taken from getTestScriptResult() in the callback, despite the
     * local name.
     */
    public HashMultimap<Integer, AttachmentEntity> getAttachmentsByTestScriptResultId() {
        final HashMultimap<Integer, AttachmentEntity> attachmentsByTestResultId = HashMultimap.create();
        EntityStreamCallback<AttachmentEntity, Integer> attachmentCallback = new EntityStreamCallback<AttachmentEntity, Integer>() {
            @Override
            public void onRowRead(AttachmentEntity attachmentEntity) {
                attachmentsByTestResultId.put(attachmentEntity.getTestScriptResult().getID(), attachmentEntity);
            }
        };

        if (filterParameter.getType().equals(Type.ISSUE_SAVED_FILTER)) {
            List<String> issueIds = getIssueIds(Long.valueOf(filterParameter.getValue()));

            if (!issueIds.isEmpty()) {
                testResultReportFilter.iterateOverAttachments(getTestScriptResultAttachmentsImpactedByIssuesQuery("ID,NAME,TEST_SCRIPT_RESULT_ID", issueIds), attachmentCallback);
            }
        } else {
            testResultReportFilter.iterateOverTestScriptResultAttachments("ID,NAME,TEST_SCRIPT_RESULT_ID", attachmentCallback);
        }

        return attachmentsByTestResultId;
    }

    /**
     * Groups test runs by their ISSUE_ID, limited to the issues getCoveredIssueIds reports for the
     * current scope, and appends ISSUE_ID to the fields when it is missing. For a saved filter
     * this runs the Jira search once inside getCoveredIssueIds.
     */
    public Multimap<String, TestRunEntity> getTestRunsByIssueId(String fields) {
        if (!fields.contains("ISSUE_ID")) {
            fields += ",ISSUE_ID";
        }

        Set<String> coveredIssueIds = this.getCoveredIssueIds();
        // An empty set returns early, so no IN clause is ever built with zero values.
        if (coveredIssueIds.isEmpty()) {
            return HashMultimap.<String, TestRunEntity>create();
        }

        Query query = Query.select(fields)
                .from(TestRunEntity.class)
                .alias(TestRunEntity.class, "testRun");
        // The set is copied into a list because addInClause takes a List.
        query = QueryUtils.addInClause(query, "testRun.ISSUE_ID", new ArrayList<String>(coveredIssueIds));

        final HashMultimap<String, TestRunEntity> testRunsByIssueId = HashMultimap.create();
        testResultReportFilter.iterateOverTestRuns(query, new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                testRunsByIssueId.put(testRunEntity.getIssueId(), testRunEntity);
            }
        });

        return testRunsByIssueId;
    }

    /**
     * Ignores the filter parameter and maps every run the delegate streams by its ID, so a
     * repeated ID keeps the last row read.
     */
    public HashMap<Integer, TestRunEntity> getTestRunsById(String fields) {
        final HashMap<Integer, TestRunEntity> testRunsById = new HashMap<Integer, TestRunEntity>();

        testResultReportFilter.iterateOverTestRuns(fields, new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRunEntity) {
                testRunsById.put(testRunEntity.getID(), testRunEntity);
            }
        });

        return testRunsById;
    }

    /**
     * Selects issue links joined through the script result to its test result. The shared clause
     * builder then adds the "testResult" conditions, which need the alias declared here.
     */
    private Query getTestScriptResultsImpactedByIssuesQuery(String fields, List<String> issueIds) {
        Query query = Query.select(fields);

        query = addAlias(query, IssueLinkEntity.class, "issueLink");
        query = addAlias(query, TestResultEntity.class, "testResult");
        query = addAlias(query, TestScriptResultEntity.class, "testScriptResult");

        query = addJoin(query, TestScriptResultEntity.class, "issueLink.TEST_SCRIPT_RESULT_ID = testScriptResult.ID");
        query = addJoin(query, TestResultEntity.class, "testScriptResult.TEST_RESULT_ID = testResult.ID");

        return appendLastTestResultAndIssueLinkClauses(query, issueIds);
    }


    /**
     * Selects issue links made directly on test results, joined to those results so the shared
     * clause builder can refer to "testResult".
     */
    private Query getTestResultsImpactedByIssuesQuery(String fields, List<String> issueIds) {
        Query query = Query.select(fields);

        query = addAlias(query, IssueLinkEntity.class, "issueLink");
        query = addAlias(query, TestResultEntity.class, "testResult");

        query = addJoin(query, TestResultEntity.class, "issueLink.TEST_RESULT_ID = testResult.ID");

        return appendLastTestResultAndIssueLinkClauses(query, issueIds);
    }

    /**
     * Selects attachments held by a test result, which feeds getAttachmentsByTestResultId.
     */
    private Query getTestResultAttachmentsImpactedByIssuesQuery(String fields, List<String> issueIds) {
        Query query = Query.select(fields);

        query = addAlias(query, AttachmentEntity.class, "attachment");
        query = addAlias(query, TestResultEntity.class, "testResult");

        query = addJoin(query, TestResultEntity.class, "attachment.TEST_RESULT_ID = testResult.ID");

        return appendLastTestResultAndIssueLinkClauses(query, issueIds);
    }

    /**
     * Selects attachments held by a script result and chains them through to its test result for
     * the shared clauses.
     */
    private Query getTestScriptResultAttachmentsImpactedByIssuesQuery(String fields, List<String> issueIds) {
        Query query = Query.select(fields);

        query = addAlias(query, AttachmentEntity.class, "attachment");
        query = addAlias(query, TestResultEntity.class, "testResult");
        query = addAlias(query, TestScriptResultEntity.class, "testScriptResult");

        query = addJoin(query, TestScriptResultEntity.class, "attachment.TEST_SCRIPT_RESULT_ID = testScriptResult.ID");
        query = addJoin(query, TestResultEntity.class, "testScriptResult.TEST_RESULT_ID = testResult.ID");

        return appendLastTestResultAndIssueLinkClauses(query, issueIds);
    }

    /**
     * Wraps a query that has a "testResult" alias so it keeps only results whose test case is
     * linked to one of the given issues. The subquery lists TEST_CASE_ID of results whose test
     * case has an issue link in issueIds, and the outer query joins it as "groupedtt" on the test
     * case. In latest-only mode the subquery is grouped by test case and the join also requires
     * EXECUTION_DATE to equal groupedtt.MaxDateTime, so only results at a test case's latest date
     * survive, and any ties at that date are all kept.
     */
    private Query appendLastTestResultAndIssueLinkClauses(Query query, List<String> issueIds) {

        Query subquery = Query.select("TEST_CASE_ID").from(TestResultEntity.class)
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .alias(IssueLinkEntity.class, "issueLink")
                .join(TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID")
                .join(IssueLinkEntity.class, "issueLink.TEST_CASE_ID = testCase.ID");
        // The issue restriction lives only in the subquery; the outer query gets no ISSUE_ID
        // condition of its own.
        subquery = addInClause(subquery, "issueLink.ISSUE_ID", issueIds);

        SteroidedQuery steroidedQuery = new SteroidedQuery(query);

        // A null parameter counts as false, which means all linked results.
        if (filterParameter.getLastTestResult() != null && filterParameter.getLastTestResult()) {
            // we are looking for only the last test result, we must filter out older test results
            steroidedQuery.setMaxField("testResult.EXECUTION_DATE", "MaxDateTime");
            steroidedQuery.setJoin(new SteroidedQuery(subquery).groupByWithAlias("testResult", "TEST_CASE_ID"), "groupedtt",
                    "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID", "testResult.EXECUTION_DATE = groupedtt.MaxDateTime");
        } else {
            // we want all test results that are linked to an issue
            steroidedQuery.setJoin(new SteroidedQuery(subquery), "groupedtt",
                    "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID", null /* no condition */);
        }

        return steroidedQuery;
    }

    /**
     * Builds the result query for getTestResultsByTestCaseKey and
     * getlastTestResultStatusIdByTestCase. Results are joined to their test case and its issue
     * links, with ISSUE_ID limited to the list on the outer query. The same result can match once
     * per linked issue in the list.
     */
    private Query getTestResultsCoveredByIssuesQuery(String fields, List<String> issueIds) {
        Query query = Query.select(fields);

        query = addAlias(query, TestResultEntity.class, "testResult");
        query = addAlias(query, TestCaseEntity.class, "testCase");
        query = addAlias(query, IssueLinkEntity.class, "issueLink");

        query = addJoin(query, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
        query = addJoin(query, IssueLinkEntity.class, "issueLink.TEST_CASE_ID = testCase.ID");

        query = addInClause(query, "issueLink.ISSUE_ID", issueIds);

        // In latest-only mode the grouped subquery covers every non-archived test case. The issue
        // limit comes from the outer IN clause, and the date join then keeps results at each test
        // case's latest execution date.
        if (filterParameter.getLastTestResult() != null && filterParameter.getLastTestResult()) {
            Query subquery = Query.select("TEST_CASE_ID").from(TestResultEntity.class);

            subquery = addAlias(subquery, TestResultEntity.class, "testResult");
            subquery = addAlias(subquery, TestCaseEntity.class, "testCase");

            subquery = addJoin(subquery, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
            subquery = addWhere(subquery, "testCase.ARCHIVED = ?", false);

            SteroidedQuery groupedQuery = new SteroidedQuery(subquery.group("TEST_CASE_ID"));

            // keep only the test result with the latest execution date per test case
            SteroidedQuery steroidedQuery = new SteroidedQuery(query);
            steroidedQuery.setMaxField("testResult.EXECUTION_DATE", "MaxDateTime");
            steroidedQuery.setJoin(groupedQuery, "groupedtt", "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID",
                    "testResult.EXECUTION_DATE = groupedtt.MaxDateTime");

            return steroidedQuery;
        } else {
            return query;
        }
    }

    /**
     * Requires the query to declare the "issueLink" alias, which every caller does.
     */
    private Query addInClauseForIssueIds(Query query, List<String> issueIds) {
        return addInClause(query, "issueLink.ISSUE_ID", issueIds);
    }

    /**
     * Distinct links of non-archived test cases in the listed folders. Used by both FOLDER
     * branches, so they see the same link set.
     */
    private Query getIssueLinkQuery() {
        Query query = Query.select("ID,TEST_CASE_ID,ISSUE_ID").distinct()
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "testCase.ID = issueLink.TEST_CASE_ID")
                .where("testCase.ARCHIVED = ?", false);
        return addInClause(query, "testCase.FOLDER_ID", filterParameter.getValueList());
    }

    /**
     * Selects the given fields from non-archived test cases in the listed folders, declaring only
     * the "testCase" alias. With filterByLatestVersion true, it keeps only rows flagged as the
     * latest version.
     */
    private Query getTestCaseQueryByFolderIds(String fields, List<Integer> folderIdList, Boolean filterByLatestVersion) {
        Query query = Query.select(fields).alias(TestCaseEntity.class, "testCase")
                .where("testCase.ARCHIVED = ?", false);

        if (filterByLatestVersion) {
            addWhere(query, "testCase.LATEST_VERSION = ?", true);
        }
        return addInClause(query, "testCase.FOLDER_ID", folderIdList);
    }

    /**
     * Each call runs a full Jira search, and the public methods call it independently, so one
     * report can search several times.
     */
    private List<String> getIssueIds(Long savedFilterId) {
        return getIds(getIssues(savedFilterId));
    }

    /**
     * Lists.transform returns a lazy view, so each element is converted on access. For example, an
     * issue ID of 10001 becomes "10001", matching the string ISSUE_ID used in the IN clauses.
     */
    private List<String> getIds(List<Issue> issues) {
        return Lists.transform(issues, new Function<Issue, String>() {
            @Override
            public String apply(@Nullable Issue input) {
                return (input.getId().toString());
            }
        });
    }

    /**
     * Loads the saved filter as currentUser and returns every issue it matches. A SearchException
     * is rethrown unchecked with the filter's name.
     */
    private List<Issue> getIssues(Long savedFilterId) {
        // Build the service context for the current user
        JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(currentUser);

        // Search for the filter using the filter ID
        SearchRequest filter = searchRequestService.getFilter(jiraServiceContext, savedFilterId);
        try {
            SearchResults searchResults = runSearch(filter);

            return CompatibilityUtils.getIssues(searchResults);
        } catch (SearchException e) {
            throw new RuntimeException("Error searching for issues using saved filter: " + filter.getName(), e);
        }
    }

    /**
     * Finds whichever search(user, query, pager) method SearchService exposes at runtime, trying
     * the one that takes a crowd User first and the ApplicationUser one second. If neither exists
     * it throws a RuntimeException. The unlimited pager returns all matches in a single page.
     */
    private SearchResults runSearch(SearchRequest filter) throws SearchException {
        Method beforeJira7Method = null;
        Method afterJira7Method = null;

        try {
            // When this lookup succeeds, afterJira7Method stays null and the branch below picks
            // the older call.
            beforeJira7Method = SearchService.class.getMethod("search", User.class, com.atlassian.query.Query.class, PagerFilter.class);
        } catch (NoSuchMethodException e) {
            try {
                afterJira7Method = SearchService.class.getMethod("search", ApplicationUser.class, com.atlassian.query.Query.class, PagerFilter.class);
            } catch (NoSuchMethodException e1) {
                throw new RuntimeException("Error searching for issues using saved filter: incompatible API for searching for issues.", e1);
            }
        }

        try {
            if (beforeJira7Method != null) {
                // The older signature wants the crowd User, so the directory user is taken from
                // currentUser.
                return (SearchResults) beforeJira7Method.invoke(searchService, currentUser.getDirectoryUser(), filter.getQuery(),
                        PagerFilter.getUnlimitedFilter());
            } else {
                return (SearchResults) afterJira7Method.invoke(searchService, currentUser, filter.getQuery(),
                        PagerFilter.getUnlimitedFilter());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Error searching for issues using saved filter: incompatible API for searching for issues.", e);
        }
    }
}
