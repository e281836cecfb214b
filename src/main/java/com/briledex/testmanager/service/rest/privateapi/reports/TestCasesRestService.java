/*
 * Serves test case reports as JSON GET endpoints under /reports/testcases. Each method hands its
 * query parameters to one report object held in a final field and returns that report's result in
 * a 200 response. The paths split into summary views and created-by breakdowns, and all of them
 * take a tql string that is passed on unchanged. Only two endpoints add parameters: the over-time
 * report gets a period, which is set to MONTH here when omitted, and the summary report gets
 * paging values that default to 50 and 0. No field changes after construction, so the calls need
 * no particular order.
 */
package com.briledex.testmanager.service.rest.privateapi.reports;

import com.zaldaria.tm4j.reports.TestCasesCreatedByPriorityReport;
import com.zaldaria.tm4j.reports.TestCasesCreatedByUserReport;
import com.zaldaria.tm4j.reports.TestCasesSummaryByStatusReport;
import com.zaldaria.tm4j.reports.TestCasesSummaryReport;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.briledex.testmanager.service.reports.TestCasesCreatedByComponentReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedByCoverageReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedByEpicReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedByFolderReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedByLabelReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedByProjectReport;
import com.briledex.testmanager.service.reports.TestCasesCreatedOverTimeReport;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Each method path is appended to /reports/testcases; the folder breakdown, for example, is served
 * at /reports/testcases/created/folder.
 */
@Path("/reports/testcases")
public class TestCasesRestService {

    /**
     * Each of these eleven report references is read by exactly one endpoint method.
     */
    private final TestCasesSummaryByStatusReport testCasesSummaryByStatusReport;
    private final TestCasesCreatedByUserReport testCasesCreatedByUserReport;
    private final TestCasesCreatedByProjectReport testCasesCreatedByProjectReport;
    private final TestCasesCreatedByFolderReport testCasesCreatedByFolderReport;
    private final TestCasesCreatedByComponentReport testCasesCreatedByComponentReport;
    private final TestCasesCreatedByEpicReport testCasesCreatedByEpicReport;
    private final TestCasesCreatedOverTimeReport testCasesCreatedOverTimeReport;
    private final TestCasesCreatedByPriorityReport testCasesCreatedByPriorityReport;
    private final TestCasesCreatedByLabelReport testCasesCreatedByLabelReport;
    private final TestCasesSummaryReport testCasesSummaryReport;
    private final TestCasesCreatedByCoverageReport testCasesCreatedByCoverageReport;

    /**
     * The constructor stores each given report without a null check. A null report fails only when
     * its endpoint is called, because build is then invoked on null.
     */
    public TestCasesRestService(
            final TestCasesSummaryByStatusReport testCasesSummaryByStatusReport,
            final TestCasesCreatedByUserReport testCasesCreatedByUserReport,
            final TestCasesCreatedByProjectReport testCasesCreatedByProjectReport,
            final TestCasesCreatedByFolderReport testCasesCreatedByFolderReport,
            final TestCasesCreatedByComponentReport testCasesCreatedByComponentReport,
            final TestCasesCreatedByEpicReport testCasesCreatedByEpicReport,
            final TestCasesCreatedOverTimeReport testCasesCreatedOverTimeReport,
            final TestCasesCreatedByPriorityReport testCasesCreatedByPriorityReport,
            final TestCasesCreatedByLabelReport testCasesCreatedByLabelReport,
            final TestCasesSummaryReport testCasesSummaryReport,
            final TestCasesCreatedByCoverageReport testCasesCreatedByCoverageReport) {
        
        this.testCasesSummaryByStatusReport = testCasesSummaryByStatusReport;
        this.testCasesCreatedByUserReport = testCasesCreatedByUserReport;
        this.testCasesCreatedByProjectReport = testCasesCreatedByProjectReport;
        this.testCasesCreatedByFolderReport = testCasesCreatedByFolderReport;
        this.testCasesCreatedByComponentReport = testCasesCreatedByComponentReport;
        this.testCasesCreatedByEpicReport = testCasesCreatedByEpicReport;
        this.testCasesCreatedOverTimeReport = testCasesCreatedOverTimeReport;
        this.testCasesCreatedByPriorityReport = testCasesCreatedByPriorityReport;
        this.testCasesCreatedByLabelReport = testCasesCreatedByLabelReport;
        this.testCasesSummaryReport = testCasesSummaryReport;
        this.testCasesCreatedByCoverageReport = testCasesCreatedByCoverageReport;
    }

    /**
     * Despite its general name, this method serves only the status summary at /summary/status. The
     * paged plain summary is getTestCasesSummary.
     */
    @GET
    @Path("/summary/status")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCases(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesSummaryByStatusReport.build(tql)).build();
    }

    @GET
    @Path("/created/user")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByUser(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByUserReport.build(tql)).build();
    }

    @GET
    @Path("/created/project")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByProject(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByProjectReport.build(tql)).build();
    }

    @GET
    @Path("/created/folder")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByFolder(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByFolderReport.build(tql)).build();
    }

    @GET
    @Path("/created/component")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByComponent(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByComponentReport.build(tql)).build();
    }

    @GET
    @Path("/created/epic")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByEpic(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByEpicReport.build(tql)).build();
    }

    /**
     * This coverage endpoint takes no heatmap flag, unlike the issues coverage endpoint, so tql
     * alone is passed on.
     */
    @GET
    @Path("/created/coverage")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByCoverage(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByCoverageReport.build(tql)).build();
    }

    /**
     * The period parameter is not final, because it may be replaced just below.
     */
    @GET
    @Path("/created/overtime")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedOverTime(
            @QueryParam("tql") final String tql,
            @QueryParam("period") ReportSettings.Period period) {

        // An omitted period arrives as null and is replaced by MONTH, so this report never
        // receives null for it. For example, /created/overtime?tql=x reaches the report as
        // build("x", MONTH). The issues over-time endpoint, by contrast, passes null through.
        if (period == null) {
            period = ReportSettings.Period.MONTH;
        }
        return Response.ok(testCasesCreatedOverTimeReport.build(tql, period)).build();
    }

    @GET
    @Path("/created/priority")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByPriority(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByPriorityReport.build(tql)).build();
    }

    @GET
    @Path("/created/label")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesCreatedByLabel(@QueryParam("tql") final String tql) {
        return Response.ok(testCasesCreatedByLabelReport.build(tql)).build();
    }

    /**
     * When the query leaves out maxResults and startAt, they default to 50 and 0, so an unpaged
     * request reaches the report as build(tql, 50, 0). That default page size is twice the 25 used
     * by the issues list. Values that are given are forwarded without range checks.
     */
    @GET
    @Path("/summary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCasesSummary(@QueryParam("tql") final String tql,
                                              @QueryParam("maxResults") @DefaultValue("50") final Integer maxResults,
                                              @QueryParam("startAt") @DefaultValue("0") final Integer startAt) {
        return Response.ok(testCasesSummaryReport.build(tql, maxResults, startAt)).build();
    }

}
