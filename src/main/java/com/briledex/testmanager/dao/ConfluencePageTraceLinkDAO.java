/*
 * Loads the trace links that tie a Confluence page id to test cases, test plans and test runs,
 * reading them with QueryDSL through the pocketknife DatabaseAccessor. One private query builder
 * per target type holds the joins and filters. The list fetchers and the count both reuse these
 * builders with a different select expression: a nested bean projection that builds TraceLinkDTO
 * objects, or the bare trace link id for counting. Test case links keep only the highest
 * non-archived major version of each key linked to the page, and test plan links skip archived
 * plans.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.service.model.GroupedConfluencePageTraceLinkContainer;
import com.briledex.testmanager.service.model.tracelink.StatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestCaseForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestPlanForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestPlanStatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestRunForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TestRunStatusForTraceLinkDTO;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluencePageTraceLinkDAO {

    private DatabaseAccessor databaseAccessor;

    @Autowired
    public ConfluencePageTraceLinkDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Runs three separate queries, each in its own databaseAccessor.run call, and stores each
     * resulting list in the container under its type.
     */
    public GroupedConfluencePageTraceLinkContainer getGroupedTraceLinks(String confluencePageId) {

        GroupedConfluencePageTraceLinkContainer groupedConfluencePageTraceLinkContainer =
                new GroupedConfluencePageTraceLinkContainer();
        groupedConfluencePageTraceLinkContainer.setTestCaseTraceLinks(getTestCaseTraceLinks(confluencePageId));
        groupedConfluencePageTraceLinkContainer.setTestPlanTraceLinks(getTestPlanTraceLinks(confluencePageId));
        groupedConfluencePageTraceLinkContainer.setTestRunTraceLinks(getTestRunTraceLinks(confluencePageId));

        return groupedConfluencePageTraceLinkContainer;
    }

    public List<TraceLinkDTO> getTestCaseTraceLinks(String confluencePageId) {

        // Each alias must match a bean property name because Projections.bean fills objects by
        // property. The inner beans are set on the outer ones through the "status" and "testCase"
        // aliases, so renaming a DTO property silently breaks the mapping.
        QBean<TraceLinkDTO> projection = Projections.bean(TraceLinkDTO.class,
            Projections.bean(TestCaseForTraceLinkDTO.class,
                TQLTables.TEST_CASE.id().as("testCaseId"),
                TQLTables.TEST_CASE.key().as("testCaseKey"),
                TQLTables.TEST_CASE.name().as("testCaseName"),
                TQLTables.TEST_CASE.majorVersion().as("majorVersion"),
                Projections.bean(StatusForTraceLinkDTO.class,
                    TQLTables.TEST_CASE_STATUS.name().as("statusName"),
                    TQLTables.TEST_CASE_STATUS.color().as("statusColor")
                ).as("status")
                ).as("testCase")
            );

        return databaseAccessor.run(
            connection -> getTestCaseTraceLinksQuery(confluencePageId, projection, connection)
                .fetch()
        );
    }

    public List<TraceLinkDTO> getTestPlanTraceLinks(String confluencePageId) {

        QBean<TraceLinkDTO> projection = Projections.bean(TraceLinkDTO.class,
            Projections.bean(TestPlanForTraceLinkDTO.class,

                TQLTables.TEST_PLAN.key().as("testPlanKey"),
                TQLTables.TEST_PLAN.name().as("testPlanName"),
                Projections.bean(TestPlanStatusForTraceLinkDTO.class,
                    TQLTables.TEST_PLAN_STATUS.name().as("testPlanStatusName"),
                    TQLTables.TEST_PLAN_STATUS.color().as("statusColor")
                ).as("status")
                ).as("testPlan")
            );

        return databaseAccessor.run(
            connection -> getTestPlanTraceLinksQuery(confluencePageId, projection, connection)
                .fetch()
        );
    }

    public List<TraceLinkDTO> getTestRunTraceLinks(String confluencePageId) {

        QBean<TraceLinkDTO> projection = Projections.bean(TraceLinkDTO.class,
            Projections.bean(TestRunForTraceLinkDTO.class,

                TQLTables.TEST_RUN.key().as("testRunKey"),
                TQLTables.TEST_RUN.name().as("testRunName"),
                Projections.bean(TestRunStatusForTraceLinkDTO.class,
                    TQLTables.TEST_RUN_STATUS.name().as("testRunStatusName"),
                    TQLTables.TEST_RUN_STATUS.color().as("statusColor")
                ).as("status")
                ).as("testRun")
            );

        return databaseAccessor.run(
            connection -> getTestRunTraceLinksQuery(confluencePageId, projection, connection)
                .fetch()
        );
    }

    /**
     * Issues the three count queries inside one run call, selecting only the trace link id because
     * fetchCount needs no other columns. Example: 2 test case links, 1 plan link and 4 run links
     * give 7.
     */
    public Long getTraceLinksCount(String confluencePageId) {

        return databaseAccessor.run(connection -> {

            long testCasesCount = getTestCaseTraceLinksQuery(confluencePageId, TQLTables.TRACE_LINK.id(), connection)
                .fetchCount();
            long testPlansCount = getTestPlanTraceLinksQuery(confluencePageId, TQLTables.TRACE_LINK.id(), connection)
                .fetchCount();
            long testRunsCount = getTestRunTraceLinksQuery(confluencePageId, TQLTables.TRACE_LINK.id(), connection)
                .fetchCount();

            return testCasesCount + testPlansCount + testRunsCount;
        });
    }

    /**
     * Returns a raw SQLQuery because the select expression is either a bean projection or a single
     * id column. The inner joins drop any link whose test case or status row is missing. An
     * archived value of null counts as not archived.
     */
    private SQLQuery getTestCaseTraceLinksQuery(String confluencePageId, Expression expression,
                                                DatabaseConnection connection) {

        SQLQuery<Integer> subQuery = getTestCaseMajorVersionTraceLinksSubQuery();

        return (SQLQuery) connection.select(expression)
            .from(TQLTables.TRACE_LINK)
            .innerJoin(TQLTables.TRACE_LINK.testCase(), TQLTables.TEST_CASE)
            .innerJoin(TQLTables.TEST_CASE.status(), TQLTables.TEST_CASE_STATUS)
            .where(TQLTables.TRACE_LINK.confluencePageId().eq(confluencePageId))
            .where(TQLTables.TEST_CASE.majorVersion().eqAll(subQuery))
            .where(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()));
    }

    /**
     * Correlated with the enclosing query, because TEST_CASE.key and TRACE_LINK.confluencePageId
     * refer to the outer query's aliases, so it cannot run on its own. It finds the highest major
     * version among non-archived test cases that share the outer key and are linked to the outer
     * page through the separate TRACE_LINK_TEST_CASE alias.
     */
    private SQLQuery<Integer> getTestCaseMajorVersionTraceLinksSubQuery() {
        return (SQLQuery<Integer>) SQLExpressions.select(
            TQLTables.TEST_CASE_SUB_QUERY.majorVersion().max())
            .from(TQLTables.TEST_CASE_SUB_QUERY)
            .innerJoin(TQLTables.TRACE_LINK_TEST_CASE)
            .on(TQLTables.TRACE_LINK_TEST_CASE.testCaseId().eq(TQLTables.TEST_CASE_SUB_QUERY.id()))
            .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()))
            .where(TQLTables.TRACE_LINK_TEST_CASE.confluencePageId().eq(TQLTables.TRACE_LINK.confluencePageId()))
            .where(TQLTables.TEST_CASE_SUB_QUERY.archived().isFalse().or(TQLTables.TEST_CASE_SUB_QUERY.archived().isNull()));
    }

    private SQLQuery getTestPlanTraceLinksQuery(String confluencePageId, Expression expression,
                                                DatabaseConnection connection) {

        return (SQLQuery) connection.select(expression)
            .from(TQLTables.TRACE_LINK)
            .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
            .innerJoin(TQLTables.TEST_PLAN.status(), TQLTables.TEST_PLAN_STATUS)
            .where(TQLTables.TRACE_LINK.confluencePageId().eq(confluencePageId))
            .where(TQLTables.TEST_PLAN.archived().isFalse().or(TQLTables.TEST_PLAN.archived().isNull()));
    }

    private SQLQuery getTestRunTraceLinksQuery(String confluencePageId, Expression expression,
                                               DatabaseConnection connection) {

        // Filters on the page id only; this query has no archived condition for runs.
        return (SQLQuery) connection.select(expression)
            .from(TQLTables.TRACE_LINK)
            .innerJoin(TQLTables.TRACE_LINK.testRun(), TQLTables.TEST_RUN)
            .innerJoin(TQLTables.TEST_RUN.status(), TQLTables.TEST_RUN_STATUS)
            .where(TQLTables.TRACE_LINK.confluencePageId().eq(confluencePageId));
    }

}
