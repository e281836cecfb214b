/*
 * Exposes GET endpoints under /report that turn query parameters into a FilterParameter and return
 * the data of a report built by ReportService as JSON. Every endpoint takes the same path. A
 * createFilterParameter overload parses the start and end date strings through parseDate and
 * bundles them with the other filter values. The filter then goes, with projectId and option, to
 * one ReportService builder method, and that report's getData() becomes the 200 response body. The
 * five scorecard endpoints share one builder and differ only in the ScorecardType they pass. Apart
 * from the injected service the class keeps no state between requests.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.report.FilterParameter;
import com.briledex.testmanager.service.report.ReportService;
import com.briledex.testmanager.service.report.TestRunScorecardReportBuilder.ScorecardType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/report")
public class ReportRestService {

    /**
     * The only field and the only collaborator. Every endpoint hands report building to it, and it
     * is never reassigned after construction.
     */
    private final ReportService reportService;

    /**
     * The service is supplied through the constructor, and nothing else is set up, so the resource
     * is ready as soon as it is built.
     */
    public ReportRestService(ReportService reportService) {
        this.reportService = reportService;
    }

    /**
     * Most report endpoints share this parameter set. projectId is a primitive int, so an absent
     * parameter binds as 0 and a non-numeric one fails conversion before the method runs. option
     * and value are passed through as given. The two Boolean wrappers stay null when omitted,
     * which lets the service tell absent from false. startDate and endDate go through parseDate.
     */
    @GET
    @Path("/runs/summary")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunSummary(@QueryParam("projectId") int projectId,
                                      @QueryParam("option") String option,
                                      @QueryParam("value") String value,
                                      @QueryParam("startDate") String startDateParam,
                                      @QueryParam("endDate") String endDateParam,
                                      @QueryParam("lastTestResult") Boolean lastTestResult,
                                      @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        // The filter is built before any service call, so a malformed date throws ParseException
        // out of the method and no report work is done.
        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        // Only the report's getData() result becomes the response entity, serialized as JSON with
        // status 200. The report object itself is not returned.
        return Response.ok(reportService.createTestRunSummaryReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * The five scorecard endpoints take identical parameters and call the same
     * createTestRunScorecardReport. Only the ScorecardType constant differs, here COMPONENT, and
     * it selects which scorecard the shared builder produces.
     */
    @GET
    @Path("/runs/scorecard/component")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunScorecardByComponent(@QueryParam("projectId") int projectId,
                                                   @QueryParam("option") String option,
                                                   @QueryParam("value") String value,
                                                   @QueryParam("startDate") String startDateParam,
                                                   @QueryParam("endDate") String endDateParam,
                                                   @QueryParam("lastTestResult") Boolean lastTestResult,
                                                   @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(
            reportService.createTestRunScorecardReport(projectId, option, filterParameter, ScorecardType.COMPONENT).getData()
        ).build();
    }

    /**
     * Same as the component scorecard except that ScorecardType.FOLDER is passed.
     */
    @GET
    @Path("/runs/scorecard/folder")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunScorecardByFolder(@QueryParam("projectId") int projectId,
                                                @QueryParam("option") String option,
                                                @QueryParam("value") String value,
                                                @QueryParam("startDate") String startDateParam,
                                                @QueryParam("endDate") String endDateParam,
                                                @QueryParam("lastTestResult") Boolean lastTestResult,
                                                @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(
            reportService.createTestRunScorecardReport(projectId, option, filterParameter, ScorecardType.FOLDER).getData()
        ).build();
    }

    /**
     * Scorecard variant passing ScorecardType.COVERAGE. Parameters and filter handling match the
     * component endpoint.
     */
    @GET
    @Path("/runs/scorecard/coverage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunScorecardByCoverage(@QueryParam("projectId") int projectId,
                                                  @QueryParam("option") String option,
                                                  @QueryParam("value") String value,
                                                  @QueryParam("startDate") String startDateParam,
                                                  @QueryParam("endDate") String endDateParam,
                                                  @QueryParam("lastTestResult") Boolean lastTestResult,
                                                  @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(
            reportService.createTestRunScorecardReport(projectId, option, filterParameter, ScorecardType.COVERAGE).getData()
        ).build();
    }

    /**
     * Scorecard variant passing ScorecardType.TEST_RUN. Its path segment is testRun, while the
     * constant is TEST_RUN.
     */
    @GET
    @Path("/runs/scorecard/testRun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunScorecardByTestRun(@QueryParam("projectId") int projectId,
                                                 @QueryParam("option") String option,
                                                 @QueryParam("value") String value,
                                                 @QueryParam("startDate") String startDateParam,
                                                 @QueryParam("endDate") String endDateParam,
                                                 @QueryParam("lastTestResult") Boolean lastTestResult,
                                                 @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(
            reportService.createTestRunScorecardReport(projectId, option, filterParameter, ScorecardType.TEST_RUN).getData()
        ).build();
    }

    /**
     * Scorecard variant passing ScorecardType.TESTER. It is the last of the five endpoints that
     * share createTestRunScorecardReport.
     */
    @GET
    @Path("/runs/scorecard/tester")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunScorecardByTester(@QueryParam("projectId") int projectId,
                                                @QueryParam("option") String option,
                                                @QueryParam("value") String value,
                                                @QueryParam("startDate") String startDateParam,
                                                @QueryParam("endDate") String endDateParam,
                                                @QueryParam("lastTestResult") Boolean lastTestResult,
                                                @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(
            reportService.createTestRunScorecardReport(projectId, option, filterParameter, ScorecardType.TESTER).getData()
        ).build();
    }

    /**
     * The status, effort, coverage, impacted-by-issues and issues endpoints all follow the summary
     * endpoint. Each calls its own ReportService builder with projectId, option and the five-value
     * filter.
     */
    @GET
    @Path("/runs/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunStatus(@QueryParam("projectId") int projectId,
                                     @QueryParam("option") String option,
                                     @QueryParam("value") String value,
                                     @QueryParam("startDate") String startDateParam,
                                     @QueryParam("endDate") String endDateParam,
                                     @QueryParam("lastTestResult") Boolean lastTestResult,
                                     @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunStatusReport(projectId, option ,filterParameter).getData()).build();
    }

    /**
     * Effort report, with parameter handling identical to the summary endpoint.
     */
    @GET
    @Path("/runs/effort")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunEffort(@QueryParam("projectId") int projectId,
                                     @QueryParam("option") String option,
                                     @QueryParam("value") String value,
                                     @QueryParam("startDate") String startDateParam,
                                     @QueryParam("endDate") String endDateParam,
                                     @QueryParam("lastTestResult") Boolean lastTestResult,
                                     @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunEffortReport(projectId, option, filterParameter).getData()).build();
    }
    /**
     * Coverage report for runs. It is distinct from the coverage scorecard, which goes through
     * createTestRunScorecardReport instead.
     */
    @GET
    @Path("/runs/coverage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunCoverage(@QueryParam("projectId") int projectId,
                                       @QueryParam("option") String option,
                                       @QueryParam("value") String value,
                                       @QueryParam("startDate") String startDateParam,
                                       @QueryParam("endDate") String endDateParam,
                                       @QueryParam("lastTestResult") Boolean lastTestResult,
                                       @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunCoverageReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Impacted-by-issues report, with the same five filter values as the summary endpoint.
     */
    @GET
    @Path("/runs/impactedByIssues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunImpactedByIssues(@QueryParam("projectId") int projectId,
                                               @QueryParam("option") String option,
                                               @QueryParam("value") String value,
                                               @QueryParam("startDate") String startDateParam,
                                               @QueryParam("endDate") String endDateParam,
                                               @QueryParam("lastTestResult") Boolean lastTestResult,
                                               @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunImpactedByIssuesReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Issues report, with the same five filter values as the summary endpoint.
     */
    @GET
    @Path("/runs/issues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunIssues(@QueryParam("projectId") int projectId,
                                     @QueryParam("option") String option,
                                     @QueryParam("value") String value,
                                     @QueryParam("startDate") String startDateParam,
                                     @QueryParam("endDate") String endDateParam,
                                     @QueryParam("lastTestResult") Boolean lastTestResult,
                                     @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunIssuesReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * The test results and detailed execution endpoints add three optional filters. executedBy
     * binds to userKey, and statusId and environmentId are Integer wrappers: omitting them gives
     * null, while a non-integer value fails conversion before the method runs.
     */
    @GET
    @Path("/runs/testResults")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunTestResults(@QueryParam("projectId") int projectId,
                                          @QueryParam("option") String option,
                                          @QueryParam("value") String value,
                                          @QueryParam("startDate") String startDateParam,
                                          @QueryParam("endDate") String endDateParam,
                                          @QueryParam("executedBy") String userKey,
                                          @QueryParam("statusId") Integer statusId,
                                          @QueryParam("environmentId") Integer environmentId,
                                          @QueryParam("lastTestResult") Boolean lastTestResult,
                                          @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        // The extra values need the eight-argument overload, because the five-argument one has no
        // slots for user, status or environment.
        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, userKey, statusId, environmentId, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunTestResultsReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Takes exactly the same parameters as the test results endpoint and differs only in calling
     * createTestRunDetailedExecutionReport.
     */
    @GET
    @Path("/runs/detailed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunDetailedReport(@QueryParam("projectId") int projectId,
                                             @QueryParam("option") String option,
                                             @QueryParam("value") String value,
                                             @QueryParam("startDate") String startDateParam,
                                             @QueryParam("endDate") String endDateParam,
                                             @QueryParam("executedBy") String userKey,
                                             @QueryParam("statusId") Integer statusId,
                                             @QueryParam("environmentId") Integer environmentId,
                                             @QueryParam("lastTestResult") Boolean lastTestResult,
                                             @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, userKey, statusId, environmentId, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestRunDetailedExecutionReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Offers no lastTestResult parameter, so the caller controls only value, the dates and
     * includeSubfolders.
     */
    @GET
    @Path("/runs/testRunMatrix")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunMatrix(@QueryParam("projectId") int projectId,
                                     @QueryParam("option") String option,
                                     @QueryParam("value") String value,
                                     @QueryParam("startDate") String startDateParam,
                                     @QueryParam("endDate") String endDateParam,
                                     @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        // The literal true is autoboxed to Boolean.TRUE, so the matrix filter always has
        // lastTestResult set to true.
        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, true, includeSubfolders);

        return Response.ok(reportService.createTestRunMatrixReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Test case summary, with the same parameters and filter as the test run summary but a
     * different builder.
     */
    @GET
    @Path("/testcases/summary")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCaseSummary(@QueryParam("projectId") int projectId,
                                       @QueryParam("option") String option,
                                       @QueryParam("value") String value,
                                       @QueryParam("startDate") String startDateParam,
                                       @QueryParam("endDate") String endDateParam,
                                       @QueryParam("lastTestResult") Boolean lastTestResult,
                                       @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        return Response.ok(reportService.createTestCaseSummaryReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Like the test run matrix, this endpoint exposes no lastTestResult parameter.
     */
    @GET
    @Path("/traceability/matrix")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceabilityMatrix(@QueryParam("projectId") int projectId,
                                          @QueryParam("option") String option,
                                          @QueryParam("value") String value,
                                          @QueryParam("startDate") String startDateParam,
                                          @QueryParam("endDate") String endDateParam,
                                          @QueryParam("includeSubfolders") Boolean includeSubfolders) throws ParseException {

        // Fixes lastTestResult to true, as the run matrix endpoint does.
        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, true, includeSubfolders);

        return Response.ok(reportService.createTraceabilityMatrixReport(projectId, option, filterParameter).getData()).build();
    }

    /**
     * Adds includeTestResults, which is not part of the filter and is null when the parameter is
     * omitted.
     */
    @GET
    @Path("/traceability/report")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceabilityReport(@QueryParam("projectId") int projectId,
                                          @QueryParam("option") String option,
                                          @QueryParam("value") String value,
                                          @QueryParam("startDate") String startDateParam,
                                          @QueryParam("endDate") String endDateParam,
                                          @QueryParam("lastTestResult") Boolean lastTestResult,
                                          @QueryParam("includeSubfolders") Boolean includeSubfolders,
                                          @QueryParam("includeTestResults") Boolean includeTestResults) throws ParseException {

        FilterParameter filterParameter = createFilterParameter(value, startDateParam, endDateParam, lastTestResult, includeSubfolders);

        // includeTestResults goes to the service as its own argument beside the filter, possibly
        // null, so how null is treated is decided by createTraceabilityReport.
        return Response.ok(reportService.createTraceabilityReport(projectId, option, filterParameter, includeTestResults).getData()).build();
    }

    /**
     * Arguments are evaluated left to right, so the start date is parsed first. A ParseException
     * from it stops evaluation, and the end string is never parsed. The other six values go into
     * FilterParameter unchanged.
     */
    private FilterParameter createFilterParameter(String value, String startDateParam, String endDateParam, String userKey, Integer statusId, Integer environmentId, Boolean lastTestResult, Boolean includeSubfolders) throws ParseException {
        return new FilterParameter(value, parseDate(startDateParam), parseDate(endDateParam), userKey, statusId, environmentId, lastTestResult, includeSubfolders);
    }

    /**
     * Five-argument form for endpoints without user, status or environment filters. The dates are
     * parsed in the same order, and the shorter FilterParameter constructor is used.
     */
    private FilterParameter createFilterParameter(String value, String startDateParam, String endDateParam, Boolean lastTestResult, Boolean includeSubfolders) throws ParseException {
        return new FilterParameter(value, parseDate(startDateParam), parseDate(endDateParam), lastTestResult, includeSubfolders);
    }

    /**
     * A null string means the bound was not given and returns null. An empty string is not null,
     * so it reaches parse, which throws ParseException.
     */
    private Date parseDate(String stringDate) throws ParseException {
        if (stringDate == null) return null;
        // The quoted 'Z' matches a literal Z character rather than a zone, so the fields are read
        // in the JVM's default time zone. A new formatter per call keeps concurrent requests off a
        // shared SimpleDateFormat, which is not thread-safe. Milliseconds are required: a value
        // ending in ':30Z' finds Z where '.' is expected and throws. Lenient parsing rolls
        // out-of-range fields over, and text after the matched pattern is ignored.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(stringDate);
    }
}
