/*
 * Stores one row of trace link flags per project in the trace link settings table and reads it
 * back as a TraceLinkSettingsDTO. init inserts a default row only when the project has none. Every
 * read goes through getTraceLinkSettingsResults. save overwrites the existing row in place. init
 * must run for a project before getTraceLinkSettings, the is-methods or save are used, because
 * reads expect a row to exist and the update never creates one.
 */
package com.briledex.testmanager.service;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.model.TraceLinkSettingsDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
@Component
@Transactional
public class TraceLinkSettingsService {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TraceLinkSettingsService(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    public void init(int projectId) {
        // The existence check makes repeated init calls harmless: the second call finds the row
        // and returns, so no second default row is added.
        if (!getTraceLinkSettingsResults(projectId).isEmpty()) return;
        // The default row has all seven flags false and no issue link type, so a new project
        // starts with no automatic trace links.
        databaseAccessor.run(connection -> connection
                .insert(TQLTables.TRACE_LINK_SETTINGS)
                .set(TQLTables.TRACE_LINK_SETTINGS.projectId(), projectId)
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestCases(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestPlans(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestPlanAddTestRuns(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestCaseToIssue(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestRunToIssue(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestPlanToIssue(), false)
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLink(), false)
                .setNull(TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLinkTypeId())
                .execute());
    }

    // Uses the first row returned. If init has not run, the list is empty and List.get(0) throws
    // IndexOutOfBoundsException. If several rows match, the query sets no order, so which one is
    // used is not fixed.
    public TraceLinkSettingsDTO getTraceLinkSettings(int projectId) {
        return getTraceLinkSettingsResults(projectId).get(0);
    }

    // Each is-method runs a full select for one flag. A caller that needs several flags can fetch
    // the DTO once with getTraceLinkSettings instead.
    public boolean isIssueTestRunAddTestCases(int projectId) {
        return getTraceLinkSettings(projectId).isIssueTestRunAddTestCases();
    }

    public boolean isIssueTestRunAddTestPlans(int projectId) {
        return getTraceLinkSettings(projectId).isIssueTestRunAddTestPlans();
    }

    public boolean isIssueTestPlanAddTestRuns(int projectId) {
        return getTraceLinkSettings(projectId).isIssueTestPlanAddTestRuns();
    }

    public boolean isResultAddTestCaseToIssue(int projectId) {
        return getTraceLinkSettings(projectId).isResultAddTestCaseToIssue();
    }

    public boolean isResultAddTestRunToIssue(int projectId) {
        return getTraceLinkSettings(projectId).isResultAddTestRunToIssue();
    }

    public boolean isResultAddTestPlanToIssue(int projectId) {
        return getTraceLinkSettings(projectId).isResultAddTestPlanToIssue();
    }

    // Writes every column from the DTO, so fields the caller left unset overwrite the stored
    // values. The update only matches an existing project row, so if init never ran, nothing is
    // stored and no error is raised.
    public void save(int projectId, TraceLinkSettingsDTO traceLinkSettingsDTO) {
        databaseAccessor.run(connection -> connection.update(TQLTables.TRACE_LINK_SETTINGS)
                .where(TQLTables.TRACE_LINK_SETTINGS.projectId().eq(projectId))
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestCases(), traceLinkSettingsDTO.isIssueTestRunAddTestCases())
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestPlans(), traceLinkSettingsDTO.isIssueTestRunAddTestPlans())
                .set(TQLTables.TRACE_LINK_SETTINGS.issueTestPlanAddTestRuns(), traceLinkSettingsDTO.isIssueTestPlanAddTestRuns())
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestCaseToIssue(), traceLinkSettingsDTO.isResultAddTestCaseToIssue())
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestRunToIssue(), traceLinkSettingsDTO.isResultAddTestRunToIssue())
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddTestPlanToIssue(), traceLinkSettingsDTO.isResultAddTestPlanToIssue())
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLink(), traceLinkSettingsDTO.isResultAddIssueLink())
                .set(TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLinkTypeId(), traceLinkSettingsDTO.getResultAddIssueLinkTypeId())
                .execute());
    }

    // Returns every row for the project, or an empty list when none exists; init uses the empty
    // case to decide whether to insert.
    private List<TraceLinkSettingsDTO> getTraceLinkSettingsResults(int projectId) {
        // Projections.bean fills the DTO through its bean properties by alias name. Each alias
        // must match a DTO property name exactly, or that field stays at its default value. The
        // project id column is not selected.
        QBean<TraceLinkSettingsDTO> projection = Projections.bean(TraceLinkSettingsDTO.class,
                TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestCases().as("issueTestRunAddTestCases"),
                TQLTables.TRACE_LINK_SETTINGS.issueTestRunAddTestPlans().as("issueTestRunAddTestPlans"),
                TQLTables.TRACE_LINK_SETTINGS.issueTestPlanAddTestRuns().as("issueTestPlanAddTestRuns"),
                TQLTables.TRACE_LINK_SETTINGS.resultAddTestCaseToIssue().as("resultAddTestCaseToIssue"),
                TQLTables.TRACE_LINK_SETTINGS.resultAddTestRunToIssue().as("resultAddTestRunToIssue"),
                TQLTables.TRACE_LINK_SETTINGS.resultAddTestPlanToIssue().as("resultAddTestPlanToIssue"),
                TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLink().as("resultAddIssueLink"),
                TQLTables.TRACE_LINK_SETTINGS.resultAddIssueLinkTypeId().as("resultAddIssueLinkTypeId")
        );

        // fetch() returns all matching rows as a list rather than a single result, so the callers
        // handle the empty and multi-row cases.
        return databaseAccessor.run(connection ->
                connection.select(projection)
                        .from(TQLTables.TRACE_LINK_SETTINGS)
                        .where(TQLTables.TRACE_LINK_SETTINGS.projectId().eq(projectId))
                        .fetch()
        );
    }
}
