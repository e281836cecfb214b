/*
 * Builds the ordered list of spreadsheet columns for an execution export from query rows that
 * carry each execution together with its test cycle, test case and their status, priority,
 * environment and iteration names. For each of the three entity groups it first bulk-loads the
 * lookup data all rows share (projects, Jira versions, components, folder trees, labels, trace
 * links and custom field values) and then pairs a header with a formatter that holds that data,
 * keyed by entity id. Custom field columns come from the values actually found for the rows, not
 * from a fixed list. Columns run in this order: execution, execution custom fields, cycle, cycle
 * custom fields, case, case custom fields.
 */
package com.briledex.testmanager.service.reports.export;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.CustomFieldValueDAO;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.FolderTree;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.briledex.testmanager.service.reports.export.fieldFormatters.ComponentFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.ConfluencePageFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.CustomFieldFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.DateFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.DefaultFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.ExecutionTypeFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.FolderFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.IssueCountFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.IssueFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.LabelsFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.ProjectFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.RichTextFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.TimeFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.VersionFieldFormatter;
import com.briledex.testmanager.service.reports.export.fieldFormatters.WebLinkFieldFormatter;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

@Component
public class TestResultsXLSColumnsBuilder {

    /**
     * Group labels passed as the alias of every column; only the test case label is public, the
     * other three are private.
     */
    public static final String TEST_CASE_ALIAS = "Test Case";
    private static final String TEST_RUN_ALIAS = "Test Cycle";
    private static final String TEST_RESULT_ALIAS = "Execution";
    private static final String JIRA_ALIAS = "Jira";

    /**
     * Runs the Querydsl queries in this class and is also handed to each FolderTree and each
     * CustomFieldFieldFormatter.
     */
    private final DatabaseAccessor databaseAccessor;
    private CustomFieldValueDAO customFieldValueDAO;
    private ProjectDAO projectDAO;
    private IssueDAO issueDAO;
    private VersionManager versionManager;
    private ProjectComponentManager projectComponentManager;
    private ConfluenceAppLink confluenceAppLink;

    @Autowired
    public TestResultsXLSColumnsBuilder(DatabaseAccessor databaseAccessor, CustomFieldValueDAO customFieldValueDAO,
                                        ProjectDAO projectDAO, IssueDAO issueDAO,
                                        @ComponentImport VersionManager versionManager,
                                        @ComponentImport ProjectComponentManager projectComponentManager,
                                        ConfluenceAppLink confluenceAppLink) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldValueDAO = customFieldValueDAO;
        this.projectDAO = projectDAO;
        this.issueDAO = issueDAO;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.confluenceAppLink = confluenceAppLink;
    }

    /**
     * Each row must carry a non-null execution id, test case id and test case project id, because
     * these are converted through toString with no null check; a row's cycle id, cycle project and
     * cycle version may be null and are filtered out. Each group builder extracts its own id lists
     * and runs its own queries.
     */
    public List<XLSColumn> buildColumns(List<Tuple> testResults) {
        // Double-brace initialisation creates an anonymous ArrayList subclass; the order of the
        // addAll calls is the left-to-right column order of the sheet.
        List<XLSColumn> result = new ArrayList<XLSColumn>() {{
            addAll(buildTestResultColumns(testResults));
            addAll(buildTestResultCustomFieldColumns(testResults));
            addAll(buildTestRunColumns(testResults));
            addAll(buildTestRunCustomFieldColumns(testResults));
            addAll(buildTestCaseColumns(testResults));
            addAll(buildTestCaseCustomFieldColumns(testResults));
        }};
        return result;
    }

    private List<XLSColumn> buildTestResultColumns(List<Tuple> testResults) {
        // One map keyed by execution id feeds both the Linked Issues and the Count of Linked
        // Issues columns, so the two columns always come from the same query result.
        Map<Integer, List<Tuple>> issuesReportedGroupedByTestResult = getIssuesReportedGroupedByTestResult(
                testResults.stream()
                        .map(t -> Integer.valueOf(t.get(TEST_RESULT.id()).toString()))
                        .collect(Collectors.toList())
        );
        // Projects are loaded for cycle and case project ids together, even though the Project
        // column formats the test case project id.
        List<Project> projects = projectDAO.getProjectsByIds(getProjectIds(testResults));
        // Versions are resolved once for all rows, and the version formatter then matches each
        // row's version id against this collection.
        Collection<Version> versions = loadTestResultVersions(testResults);

        return Arrays.asList(
                new XLSColumn(JIRA_ALIAS, "Project", new ProjectFieldFormatter(TEST_CASE.projectId(), projects)),
                new XLSColumn(TEST_RESULT_ALIAS, "Assigned To", new DefaultFieldFormatter(TEST_RESULT.assignedTo())),
                new XLSColumn(TEST_RESULT_ALIAS, "Executed By", new DefaultFieldFormatter(TEST_RESULT.userKey())),
                new XLSColumn(TEST_RESULT_ALIAS, "Type", new ExecutionTypeFieldFormatter(TEST_RESULT.automated())),
                new XLSColumn(TEST_RESULT_ALIAS, "Planned Start Date", new DateFieldFormatter(TEST_RESULT.plannedStartDate())),
                new XLSColumn(TEST_RESULT_ALIAS, "Planned End Date", new DateFieldFormatter(TEST_RESULT.plannedEndDate())),
                new XLSColumn(TEST_RESULT_ALIAS, "Actual Start Date", new DateFieldFormatter(TEST_RESULT.actualStartDate())),
                new XLSColumn(TEST_RESULT_ALIAS, "Actual End Date", new DateFieldFormatter(TEST_RESULT.executionDate())),
                new XLSColumn(TEST_RESULT_ALIAS, "Actual", new TimeFieldFormatter(TEST_RESULT.executionTime())),
                new XLSColumn(TEST_RESULT_ALIAS, "Estimated", new TimeFieldFormatter(TEST_RESULT.estimatedTime())),
                new XLSColumn(TEST_RESULT_ALIAS, "Result", new DefaultFieldFormatter(TEST_RESULT_STATUS.name())),
                new XLSColumn(TEST_RESULT_ALIAS, "Environment", new DefaultFieldFormatter(ENVIRONMENT.name())),
                new XLSColumn(TEST_RESULT_ALIAS, "Version", new VersionFieldFormatter(TEST_RESULT.jiraVersionId(), versions)),
                new XLSColumn(TEST_RESULT_ALIAS, "Iteration", new DefaultFieldFormatter(TEST_RESULT_ITERATION.name())),
                new XLSColumn(TEST_RESULT_ALIAS, "Linked Issues", new IssueFieldFormatter(issueDAO, issuesReportedGroupedByTestResult, TEST_RESULT.id())),
                new XLSColumn(TEST_RESULT_ALIAS, "Count of Linked Issues", new IssueCountFieldFormatter(issuesReportedGroupedByTestResult, TEST_RESULT.id()))
        );
    }

    private List<XLSColumn> buildTestRunColumns(List<Tuple> testResults) {
        // Cycle versions and folders are loaded only for ids that appear in these rows, not for
        // the whole project.
        Collection<Version> versions = loadTestRunVersions(testResults);
        FolderTree folderTree = loadFolderTree(testResults, TEST_RUN.folderId());
        return Arrays.asList(
                new XLSColumn(TEST_RUN_ALIAS, "Key", new DefaultFieldFormatter(TEST_RUN.key())),
                new XLSColumn(TEST_RUN_ALIAS, "Name", new DefaultFieldFormatter(TEST_RUN.name())),
                new XLSColumn(TEST_RUN_ALIAS, "Description", new RichTextFieldFormatter(TEST_RUN.description())),
                new XLSColumn(TEST_RUN_ALIAS, "Folder", new FolderFieldFormatter(TEST_RUN.folderId(), folderTree)),
                new XLSColumn(TEST_RUN_ALIAS, "Status", new DefaultFieldFormatter(TEST_RUN_STATUS.name())),
                new XLSColumn(TEST_RUN_ALIAS, "Version", new VersionFieldFormatter(TEST_RUN.versionId(), versions)),
                new XLSColumn(TEST_RUN_ALIAS, "Iteration", new DefaultFieldFormatter(ITERATION.name())),
                new XLSColumn(TEST_RUN_ALIAS, "Owner", new DefaultFieldFormatter(TEST_RUN.owner())),
                new XLSColumn(TEST_RUN_ALIAS, "Planned Start Date", new DateFieldFormatter(TEST_RUN.plannedStartDate())),
                new XLSColumn(TEST_RUN_ALIAS, "Planned End Date", new DateFieldFormatter(TEST_RUN.plannedEndDate()))
        );
    }

    private List<XLSColumn> buildTestCaseColumns(List<Tuple> testResults) {
        // All lookup data for the test case columns is fetched before any column is created, so
        // each formatter receives finished maps and lists.
        List<ProjectComponent> components = loadComponents(testResults);
        FolderTree folderTree = loadFolderTree(testResults, TEST_CASE.folderId());
        Map<Integer, List<Tuple>> labelsByTestCase = loadLabelsGroupedByTestCase(testResults);
        Map<Integer, List<Tuple>> issueTraceLinks = loadIssueTraceLinksGroupedByTestCase(testResults);
        Map<Integer, List<Tuple>> webLinkTraceLinks = loadWebLinkTraceLinksGroupedByTestCase(testResults);
        Map<Integer, List<Tuple>> confluenceTraceLinks = confluencePageTraceLinksGroupedByTestCase(testResults);

        return Arrays.asList(
                new XLSColumn(TEST_CASE_ALIAS, "Key", new DefaultFieldFormatter(TEST_CASE.key())),
                new XLSColumn(TEST_CASE_ALIAS, "Name", new DefaultFieldFormatter(TEST_CASE.name())),
                new XLSColumn(TEST_CASE_ALIAS, "Component", new ComponentFieldFormatter(TEST_CASE.componentId(), components)),
                new XLSColumn(TEST_CASE_ALIAS, "Owner", new DefaultFieldFormatter(TEST_CASE.owner())),
                new XLSColumn(TEST_CASE_ALIAS, "Created By", new DefaultFieldFormatter(TEST_CASE.createdBy())),
                new XLSColumn(TEST_CASE_ALIAS, "Created On", new DateFieldFormatter(TEST_CASE.createdOn())),
                new XLSColumn(TEST_CASE_ALIAS, "Version", new DefaultFieldFormatter(TEST_CASE.majorVersion())),
                new XLSColumn(TEST_CASE_ALIAS, "Estimated", new TimeFieldFormatter(TEST_CASE.estimated())),
                new XLSColumn(TEST_CASE_ALIAS, "Objective", new RichTextFieldFormatter(TEST_CASE.objective())),
                new XLSColumn(TEST_CASE_ALIAS, "Precondition", new RichTextFieldFormatter(TEST_CASE.precondition())),
                new XLSColumn(TEST_CASE_ALIAS, "Status", new DefaultFieldFormatter(TEST_CASE_STATUS.name())),
                new XLSColumn(TEST_CASE_ALIAS, "Folder", new FolderFieldFormatter(TEST_CASE.folderId(), folderTree)),
                new XLSColumn(TEST_CASE_ALIAS, "Labels", new LabelsFieldFormatter(TEST_CASE.id(), labelsByTestCase)),
                new XLSColumn(TEST_CASE_ALIAS, "Priority", new DefaultFieldFormatter(TEST_CASE_PRIORITY.name())),
                new XLSColumn(TEST_CASE_ALIAS, "Traceability.Issue", new IssueFieldFormatter(issueDAO, issueTraceLinks, TEST_CASE.id())),
                new XLSColumn(TEST_CASE_ALIAS, "Traceability.Weblink", new WebLinkFieldFormatter(webLinkTraceLinks, TEST_CASE.id())),
                new XLSColumn(TEST_CASE_ALIAS, "Traceability.Confluence", new ConfluencePageFieldFormatter(confluenceAppLink, confluenceTraceLinks, TEST_CASE.id()))
        );
    }

    /**
     * Several executions can share one test case, so the id list can hold repeats; the IN clause
     * accepts them.
     */
    private Map<Integer, List<Tuple>> loadLabelsGroupedByTestCase(List<Tuple> testResults) {
        List<Integer> testCaseIds = testResults.stream()
                .map(testResult -> Integer.valueOf(testResult.get(TEST_CASE.id()).toString()))
                .collect(Collectors.toList());
        List<Tuple> testCaseLabels = databaseAccessor.run(connection -> connection.select(TEST_CASE_LABEL.testCaseId(), LABEL.name())
                .from(TEST_CASE_LABEL)
                .where(TEST_CASE_LABEL.testCaseId().in(testCaseIds))
                .innerJoin(TEST_CASE_LABEL.label(), LABEL)
                .fetch());

        // Example: label rows (7, "smoke"), (7, "ui"), (9, "api") give {7: [smoke, ui], 9: [api]};
        // test cases with no label get no key at all.
        return testCaseLabels.stream()
                .collect(Collectors.groupingBy(e ->
                        Integer.valueOf(e.get(TEST_CASE_LABEL.testCaseId()).toString())
                ));
    }

    /**
     * Keeps only trace links whose issue id is set; the web link and Confluence loaders below
     * query the same table, each keeping rows with its own column set.
     */
    private Map<Integer, List<Tuple>> loadIssueTraceLinksGroupedByTestCase(List<Tuple> testResults) {
        List<Integer> testCaseIds = testResults.stream()
                .map(testResult -> Integer.valueOf(testResult.get(TEST_CASE.id()).toString()))
                .collect(Collectors.toList());
        // Each tuple holds the test case id and the linked issue id, and the issue formatter
        // resolves that id through IssueDAO.
        List<Tuple> traceLinks = databaseAccessor.run(connection -> connection.select(TRACE_LINK.testCaseId(), TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.testCaseId().in(testCaseIds).and(TRACE_LINK.issueId().isNotNull()))
                .fetch());

        return traceLinks.stream()
                .collect(Collectors.groupingBy(e ->
                        Integer.valueOf(e.get(TRACE_LINK.testCaseId()).toString())
                ));
    }

    /**
     * Keeps only trace links whose URL is set, grouped by test case id like the other loaders.
     */
    private Map<Integer, List<Tuple>> loadWebLinkTraceLinksGroupedByTestCase(List<Tuple> testResults) {
        List<Integer> testCaseIds = testResults.stream()
                .map(testResult -> Integer.valueOf(testResult.get(TEST_CASE.id()).toString()))
                .collect(Collectors.toList());
        List<Tuple> traceLinks = databaseAccessor.run(connection -> connection.select(TRACE_LINK.testCaseId(), TRACE_LINK.url())
                .from(TRACE_LINK)
                .where(TRACE_LINK.testCaseId().in(testCaseIds).and(TRACE_LINK.url().isNotNull()))
                .fetch());

        return traceLinks.stream()
                .collect(Collectors.groupingBy(e ->
                        Integer.valueOf(e.get(TRACE_LINK.testCaseId()).toString())
                ));
    }

    /**
     * Keeps only trace links whose Confluence page id is set; the formatter is given
     * ConfluenceAppLink along with these ids.
     */
    private Map<Integer, List<Tuple>> confluencePageTraceLinksGroupedByTestCase(List<Tuple> testResults) {
        List<Integer> testCaseIds = testResults.stream()
                .map(testResult -> Integer.valueOf(testResult.get(TEST_CASE.id()).toString()))
                .collect(Collectors.toList());
        List<Tuple> traceLinks = databaseAccessor.run(connection -> connection.select(TRACE_LINK.testCaseId(), TRACE_LINK.confluencePageId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.testCaseId().in(testCaseIds).and(TRACE_LINK.confluencePageId().isNotNull()))
                .fetch());

        return traceLinks.stream()
                .collect(Collectors.groupingBy(e ->
                        Integer.valueOf(e.get(TRACE_LINK.testCaseId()).toString())
                ));
    }

    /**
     * Executions with no test cycle carry a null cycle id and are dropped here; every distinct
     * custom field name found becomes one column, and every one of those columns shares the same
     * grouped value map.
     */
    public List<XLSColumn> buildTestRunCustomFieldColumns(List<Tuple> testResults) {
        List<Integer> testRunIds = testResults.stream()
                .map(t -> t.get(TEST_RUN.id()) != null ? Integer.valueOf(t.get(TEST_RUN.id()).toString()) : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Map<Integer, List<Tuple>> customFieldValuesGroupedByTestRun = customFieldValueDAO.loadGroupedByTestRun(testRunIds);
        List<String> customFieldNames = extractCustomFieldNames(customFieldValuesGroupedByTestRun);

        return customFieldNames.stream()
                .map(customFieldName -> new XLSColumn(TEST_RUN_ALIAS, customFieldName, new CustomFieldFieldFormatter(databaseAccessor, TEST_RUN.id(), customFieldName, customFieldValuesGroupedByTestRun)))
                .collect(Collectors.toList());
    }

    /**
     * Same scheme as the cycle variant, but the test case id is always present in a row, so no
     * null filtering is done.
     */
    public List<XLSColumn> buildTestCaseCustomFieldColumns(List<Tuple> testResults) {
        Map<Integer, List<Tuple>> customFieldValuesGroupedByTestCase = customFieldValueDAO.loadGroupedByTestCase(
                testResults.stream()
                        .map(t -> Integer.valueOf(t.get(TEST_CASE.id()).toString()))
                        .collect(Collectors.toList())
        );
        List<String> customFieldNames = extractCustomFieldNames(customFieldValuesGroupedByTestCase);

        return customFieldNames.stream()
                .map(customFieldName -> new XLSColumn(TEST_CASE_ALIAS, customFieldName, new CustomFieldFieldFormatter(databaseAccessor, TEST_CASE.id(), customFieldName, customFieldValuesGroupedByTestCase)))
                .collect(Collectors.toList());
    }

    /**
     * Same scheme keyed by execution id; the formatter gets TEST_RESULT.id() to find each row's
     * key in the shared map.
     */
    public List<XLSColumn> buildTestResultCustomFieldColumns(List<Tuple> testResults) {
        Map<Integer, List<Tuple>> customFieldValuesGroupedByTestResult = customFieldValueDAO.loadGroupedByTestResult(
                testResults.stream()
                        .map(t -> Integer.valueOf(t.get(TEST_RESULT.id()).toString()))
                        .collect(Collectors.toList())
        );
        List<String> customFieldNames = extractCustomFieldNames(customFieldValuesGroupedByTestResult);

        return customFieldNames.stream()
                .map(customFieldName -> new XLSColumn(TEST_RESULT_ALIAS, customFieldName, new CustomFieldFieldFormatter(databaseAccessor, TEST_RESULT.id(), customFieldName, customFieldValuesGroupedByTestResult)))
                .collect(Collectors.toList());
    }

    /**
     * Merges cycle and case project ids into one distinct list, e.g. cycle projects [10] and case
     * projects [10, 12] give [10, 12].
     */
    private List<Long> getProjectIds(List<Tuple> testResults) {
        // Cycle project ids are optional, since an execution may lack a cycle.
        List<Long> testRunProjects = testResults.stream()
                .map(testResult -> testResult.get(TEST_RUN.projectId()) != null ? Long.valueOf(testResult.get(TEST_RUN.projectId()).toString()) : null)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        // The test case project id is converted before the null filter runs, so a null here fails
        // in toString rather than being filtered.
        List<Long> testCaseProjects = testResults.stream()
                .map(testResult -> Long.valueOf(testResult.get(TEST_CASE.projectId()).toString()))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        // Cycle ids are added first, so distinct keeps that order when an id appears in both
        // lists.
        return new ArrayList<Long>() {{
            addAll(testRunProjects);
            addAll(testCaseProjects);
        }}.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The two where calls are combined with AND by Querydsl, so only links that have an issue and
     * belong to one of these executions are returned; executions with no linked issue have no key
     * in the map.
     */
    private Map<Integer, List<Tuple>> getIssuesReportedGroupedByTestResult(List<Integer> testResultIds) {
        List<Tuple> issuesReported = databaseAccessor.run(connection -> connection.select(TRACE_LINK.issueId(), TRACE_LINK.testResultId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId().isNotNull())
                .where(TRACE_LINK.testResultId().in(testResultIds))
                .fetch());

        return issuesReported.stream()
                .collect(Collectors.groupingBy(ir -> Integer.valueOf(ir.get(TRACE_LINK.testResultId()).toString())));
    }

    /**
     * Rows without a cycle version are skipped; repeated ids are passed on unchanged to
     * VersionManager.getVersions.
     */
    private Collection<Version> loadTestRunVersions(List<Tuple> testResults) {
        List<Long> versionIds = testResults.stream()
                .map(testResult -> testResult.get(TEST_RUN.versionId()))
                .filter(Objects::nonNull)
                .map(versionId -> Long.valueOf(versionId))
                .collect(Collectors.toList());

        return versionManager.getVersions(versionIds);
    }

    /**
     * Collects the execution's Jira version ids, skipping nulls, and resolves them in one
     * VersionManager call.
     */
    private Collection<Version> loadTestResultVersions(List<Tuple> testResults) {
        List<Long> versionIds = new ArrayList<>();
        for (Tuple testResult : testResults) {
            // Tuple.get on the raw TQL path gives Object, so the cast restores the type.
            Long versionId = (Long) testResult.get(TEST_RESULT.jiraVersionId());
            if (versionId != null) {
                versionIds.add(versionId);
            }
        }

        return versionManager.getVersions(versionIds);
    }

    /**
     * Collects the non-null component ids of the test cases and resolves them in one call.
     */
    private List<ProjectComponent> loadComponents(List<Tuple> testResults) {
        List<Long> componentIds = testResults.stream()
                .map(testResult -> testResult.get(TEST_CASE.componentId()))
                .filter(Objects::nonNull)
                .map(componentId -> Long.valueOf(componentId))
                .collect(Collectors.toList());

        // The checked EntityNotFoundException is wrapped, so a component id that cannot be found
        // stops the whole column build instead of leaving the column empty.
        try {
            return projectComponentManager.getComponents(componentIds);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flattens every value of every entity, sorts by the field's index and keeps the first
     * occurrence of each name, so columns follow field index. Example: values (index 2,
     * "Browser"), (index 1, "OS"), (index 2, "Browser") give ["OS", "Browser"].
     */
    private List<String> extractCustomFieldNames(Map<Integer, List<Tuple>> groupedCustomFieldValues) {
        return groupedCustomFieldValues.values().stream()
                .flatMap(Collection::stream)
                .sorted(Comparator.comparing(o -> Integer.valueOf(o.get(CUSTOM_FIELD.index()).toString())))
                .map(cfv -> cfv.get(CUSTOM_FIELD.name()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The folder id path is a parameter, so one helper serves both the cycle folders and the test
     * case folders; nulls and repeats are removed before the tree is built from those folders.
     */
    private FolderTree loadFolderTree(List<Tuple> testResults, NumberPath<Integer> folderIdExpression) {
        List<Integer> folderIds = testResults.stream()
                .map(testResult -> testResult.get(folderIdExpression))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        FolderTree folderTree = new FolderTree(databaseAccessor);
        folderTree.buildFromLeafToRoot(folderIds);

        return folderTree;
    }

}
