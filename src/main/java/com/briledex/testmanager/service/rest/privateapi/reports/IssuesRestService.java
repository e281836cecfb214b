/*
 * Serves issue reports as read-only JSON GET endpoints under /reports/issues. Each method hands
 * its query parameters to one injected report object and wraps that report's result in a 200
 * response. Every endpoint takes a tql filter string and passes it on unchanged; a few also take
 * paging values, a period, a limit or a heatmap flag. The report objects are set once in the
 * constructor and kept in final fields. The class therefore keeps no per-request state, and its
 * methods can be called in any order.
 */
package com.briledex.testmanager.service.rest.privateapi.reports;

import com.zaldaria.tm4j.reports.IssuesReportedByStatusReport;
import com.zaldaria.tm4j.reports.IssuesReportedDuringTestingReport;
import com.zaldaria.tm4j.reports.IssuesReportedOverTimeReport;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.briledex.testmanager.service.reports.IssuesReportedByCoverageReport;
import com.briledex.testmanager.service.reports.IssuesReportedByEnvironmentReport;
import com.briledex.testmanager.service.reports.IssuesReportedByEpicReport;
import com.briledex.testmanager.service.reports.IssuesReportedByPriorityReport;
import com.briledex.testmanager.service.reports.IssuesReportedByProjectReport;
import com.briledex.testmanager.service.reports.IssuesReportedByTestCaseReport;
import com.briledex.testmanager.service.reports.IssuesReportedByTestPlanReport;
import com.briledex.testmanager.service.reports.IssuesReportedByTestRunReport;
import com.briledex.testmanager.service.reports.IssuesReportedByTesterReport;
import com.briledex.testmanager.service.reports.IssuesReportedByTypeReport;
import com.briledex.testmanager.service.reports.Top25TestImpactingIssuesReport;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this as a component through the constructor below. The class path is put in front
 * of every method path, so the type report, for example, is served at /reports/issues/type
 * relative to the application's base path.
 */
@Path("/reports/issues")
@Component
public class IssuesRestService {

    /**
     * Each of these fourteen final fields is read by exactly one endpoint method and is never
     * reassigned after construction.
     */
    private final IssuesReportedByTypeReport issuesReportedByTypeReport;
    private final IssuesReportedByProjectReport issuesReportedByProjectReport;
    private final IssuesReportedByTestPlanReport issuesReportedByTestPlanReport;
    private final IssuesReportedByPriorityReport issuesReportedByPriorityReport;
    private final IssuesReportedByStatusReport issuesReportedByStatusReport;
    private final IssuesReportedByTesterReport issuesReportedByTesterReport;
    private final IssuesReportedDuringTestingReport issuesReportedDuringTestingReport;
    private final IssuesReportedOverTimeReport issuesReportedOverTimeReport;
    private final IssuesReportedByTestCaseReport issuesReportedByTestCaseReport;
    private final IssuesReportedByCoverageReport issuesReportedByCoverageReport;
    private final IssuesReportedByEpicReport issuesReportedByEpicReport;
    private final IssuesReportedByEnvironmentReport issuesReportedByEnvironmentReport;
    private final IssuesReportedByTestRunReport issuesReportedByTestRunReport;
    private final Top25TestImpactingIssuesReport top25TestImpactingIssuesReport;

    /**
     * Spring supplies each report by type. The constructor only stores the references and checks
     * none of them for null.
     */
    @Autowired
    public IssuesRestService(IssuesReportedByTypeReport issuesReportedByTypeReport,
                             IssuesReportedByProjectReport issuesReportedByProjectReport,
                             IssuesReportedByTestPlanReport issuesReportedByTestPlanReport,
                             IssuesReportedByPriorityReport issuesReportedByPriorityReport,
                             IssuesReportedByStatusReport issuesReportedByStatusReport,
                             IssuesReportedByTesterReport issuesReportedByTesterReport,
                             IssuesReportedDuringTestingReport issuesReportedDuringTestingReport,
                             IssuesReportedOverTimeReport issuesReportedOverTimeReport,
                             IssuesReportedByTestCaseReport issuesReportedByTestCaseReport,
                             IssuesReportedByCoverageReport issuesReportedByCoverageReport,
                             IssuesReportedByEpicReport issuesReportedByEpicReport,
                             IssuesReportedByEnvironmentReport issuesReportedByEnvironmentReport,
                             IssuesReportedByTestRunReport issuesReportedByTestRunReport,
                             Top25TestImpactingIssuesReport top25TestImpactingIssuesReport) {

        this.issuesReportedByTypeReport = issuesReportedByTypeReport;
        this.issuesReportedByProjectReport = issuesReportedByProjectReport;
        this.issuesReportedByTestPlanReport = issuesReportedByTestPlanReport;
        this.issuesReportedByPriorityReport = issuesReportedByPriorityReport;
        this.issuesReportedByStatusReport = issuesReportedByStatusReport;
        this.issuesReportedByTesterReport = issuesReportedByTesterReport;
        this.issuesReportedDuringTestingReport = issuesReportedDuringTestingReport;
        this.issuesReportedOverTimeReport = issuesReportedOverTimeReport;
        this.issuesReportedByTestCaseReport = issuesReportedByTestCaseReport;
        this.issuesReportedByCoverageReport = issuesReportedByCoverageReport;
        this.issuesReportedByEpicReport = issuesReportedByEpicReport;
        this.issuesReportedByEnvironmentReport = issuesReportedByEnvironmentReport;
        this.issuesReportedByTestRunReport = issuesReportedByTestRunReport;
        this.top25TestImpactingIssuesReport = top25TestImpactingIssuesReport;
    }
    
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedDuringTesting(@QueryParam("tql") final String tql,
                                              @QueryParam("maxResults") @DefaultValue("25") final Integer maxResults,
                                              @QueryParam("startAt") @DefaultValue("0") final Integer startAt) {
        // Response.ok sets status 200. An exception thrown by build propagates out of this method,
        // so this code never picks an error status itself.
        return Response.ok(issuesReportedDuringTestingReport.build(tql, maxResults, startAt)).build();
    }

    /**
     * The period parameter has no default, so when the query leaves it out the report receives
     * null. A supplied value must be one JAX-RS can convert to ReportSettings.Period.
     */
    @GET
    @Path("/overtime")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedOverTime(@QueryParam("tql") final String tql,
                                              @QueryParam("period") final ReportSettings.Period period) {
        return Response.ok(issuesReportedOverTimeReport.build(tql, period)).build();
    }

    /**
     * The type, priority, status, tester, epic, environment, project, test plan, test run and
     * impacting endpoints all have this shape. They take tql only, a missing tql reaches the
     * report as null, and the report's result becomes the 200 body.
     */
    @GET
    @Path("/type")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByType(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByTypeReport.build(tql)).build();
    }

    @GET
    @Path("/priority")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByPriority(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByPriorityReport.build(tql)).build();
    }

    @GET
    @Path("/status")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByStatus(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByStatusReport.build(tql)).build();
    }

    @GET
    @Path("/tester")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByTester(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByTesterReport.build(tql)).build();
    }

    /**
     * The limit parameter has no default, so an omitted limit arrives at the report as null rather
     * than as a number.
     */
    @GET
    @Path("/testcase")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByTestCase(@QueryParam("tql") final String tql,
                                                @QueryParam("limit") final Integer limit) {
        return Response.ok(issuesReportedByTestCaseReport.build(tql, limit)).build();
    }

    /**
     * The heatmap parameter defaults to false. JAX-RS converts a supplied value with
     * Boolean.valueOf, so only a value of true (in any letter case) passes true to the report;
     * heatmap=yes, for example, passes false.
     */
    @GET
    @Path("/coverage")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByCoverage(@QueryParam("tql") final String tql,
                                                @QueryParam("heatmap") @DefaultValue("false") final Boolean heatmap) {
        return Response.ok(issuesReportedByCoverageReport.build(tql, heatmap)).build();
    }

    @GET
    @Path("/epic")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByEpic(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByEpicReport.build(tql)).build();
    }

    @GET
    @Path("/environment")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByEnvironment(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByEnvironmentReport.build(tql)).build();
    }

    @GET
    @Path("/project")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByProject(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByProjectReport.build(tql)).build();
    }

    @GET
    @Path("/testplan")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByTestPlan(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByTestPlanReport.build(tql)).build();
    }

    @GET
    @Path("/testrun")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssuesReportedByTestRun(@QueryParam("tql") final String tql) {
        return Response.ok(issuesReportedByTestRunReport.build(tql)).build();
    }

    /**
     * This endpoint is served at /reports/issues/impacting/testing. It is the only one backed by
     * the top-25 report, and tql is the only input it passes to it.
     */
    @GET
    @Path("/impacting/testing")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTopIssuesImpactingTesting(@QueryParam("tql") final String tql) {
        return Response.ok(top25TestImpactingIssuesReport.build(tql)).build();
    }

}
