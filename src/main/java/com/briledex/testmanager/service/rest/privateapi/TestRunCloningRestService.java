/*
 * Serves the option lists for a test-run cloning form: each POST endpoint takes a JSON body whose
 * "testRunIds" entry lists test run ids, and returns the distinct labels, statuses, users,
 * priorities, environments or components found on those runs' test results. Every endpoint builds
 * one Querydsl SQL query rooted at TEST_RESULT and runs it through the shared DatabaseAccessor.
 * Each query keeps only rows flagged as the last test result. Its GROUP BY on the projected
 * columns turns the rows into a de-duplicated list of SelectItemDTO beans, which is serialised as
 * the JSON response.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.service.model.SelectItemDTO;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/testruncloning")
public class TestRunCloningRestService {

    /**
     * Shared by all endpoints; run() hands each query lambda a connection and returns the list
     * produced by fetch().
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestRunCloningRestService(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * The list of labels comes from result to test case to the TEST_CASE_LABEL join rows to LABEL,
     * so only labels attached to a test case that has a last result in the given runs appear. For
     * example, runs 1 and 2 whose test cases both carry label 7 yield label 7 once, because
     * grouping is on id and name.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/labels")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getLabels(Map<String, Object> params) {
        // The cast to SQLQuery is what makes the unchecked warning; "testRunIds" is also cast
        // unchecked, so a body value that is not a list fails at this point.
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> ((SQLQuery<SelectItemDTO>) connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.LABEL.id().as("id"),
                        TQLTables.LABEL.name().as("name")))
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
                .innerJoin(TQLTables.TEST_CASE_LABEL).on(TQLTables.TEST_CASE_LABEL.testCaseId().eq(TQLTables.TEST_CASE.id()))
                .innerJoin(TQLTables.TEST_CASE_LABEL.label(), TQLTables.LABEL)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .groupBy(TQLTables.LABEL.id(), TQLTables.LABEL.name()))
                .fetch())
        ).build();
    }

    /**
     * Statuses are read from the status column of each last result, and i18nKey is projected
     * alongside id and name so the bean carries a translation key.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/statuses")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getStatuses(Map<String, Object> params) {
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> ((SQLQuery<SelectItemDTO>) connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.TEST_RESULT_STATUS.id().as("id"),
                        TQLTables.TEST_RESULT_STATUS.name().as("name"),
                        TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")))
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.status(), TQLTables.TEST_RESULT_STATUS)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .groupBy(TQLTables.TEST_RESULT_STATUS.id(), TQLTables.TEST_RESULT_STATUS.name(), TQLTables.TEST_RESULT_STATUS.i18nKey()))
                .fetch())
        ).build();
    }

    /**
     * Only userKey is selected, aliased to the bean's "name" property, so every returned item has
     * just name set; each distinct user key across the last results appears once.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/users")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getUsers(Map<String, Object> params) {
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.TEST_RESULT.userKey().as("name")))
                .from(TQLTables.TEST_RESULT)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .groupBy(TQLTables.TEST_RESULT.userKey())
                .fetch())
        ).build();
    }

    /**
     * Priorities come from the test case behind each last result, not from the result itself, and
     * the inner joins drop results whose case has no priority.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/priorities")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getPriorities(Map<String, Object> params) {
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> ((SQLQuery<SelectItemDTO>) connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.TEST_CASE_PRIORITY.id().as("id"),
                        TQLTables.TEST_CASE_PRIORITY.name().as("name"),
                        TQLTables.TEST_CASE_PRIORITY.i18nKey().as("i18nKey")))
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
                .innerJoin(TQLTables.TEST_CASE.priority(), TQLTables.TEST_CASE_PRIORITY)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .groupBy(TQLTables.TEST_CASE_PRIORITY.id(), TQLTables.TEST_CASE_PRIORITY.name(), TQLTables.TEST_CASE_PRIORITY.i18nKey()))
                .fetch())
        ).build();
    }

    /**
     * The inner join on environment leaves out last results that have no environment, so the list
     * holds only environments that were actually used.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/environments")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getEnvironments(Map<String, Object> params) {
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> ((SQLQuery<SelectItemDTO>) connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.ENVIRONMENT.id().as("id"),
                        TQLTables.ENVIRONMENT.name().as("name")))
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.environment(), TQLTables.ENVIRONMENT)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .groupBy(TQLTables.ENVIRONMENT.id(), TQLTables.ENVIRONMENT.name()))
                .fetch())
        ).build();
    }

    /**
     * The component id goes into the "name" property, and the isNotNull filter stops test cases
     * without a component from adding an empty entry.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Path("/components")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response getComponents(Map<String, Object> params) {
        return Response.ok(databaseAccessor.run((DatabaseConnection connection) -> ((SQLQuery<SelectItemDTO>) connection
                .select(Projections.bean(SelectItemDTO.class,
                        TQLTables.TEST_CASE.componentId().as("name")))
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .where(TQLTables.TEST_RESULT.testRunId().in(((List<Integer>) params.get("testRunIds"))))
                .where(TQLTables.TEST_CASE.componentId().isNotNull())
                .groupBy(TQLTables.TEST_CASE.componentId()))
                .fetch())
        ).build();
    }
}
