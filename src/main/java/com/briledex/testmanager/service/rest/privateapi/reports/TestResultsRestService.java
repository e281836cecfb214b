/*
 * Serves test-result reports over HTTP GET under /reports/testresults, turning a tql query string
 * plus a few optional parameters into report data. Every route other than export passes its query
 * parameters unchanged to one injected report builder or gateway and wraps the returned object in
 * a 200 response declared as JSON. The summary, scorecard and matrix routes pick a grouping
 * dimension by path suffix, and each suffix maps to its own build method on a shared gateway. The
 * class holds no state beyond the collaborators set once in the constructor. Export alone does
 * more than delegate: it writes a spreadsheet, stores it as a temporary attachment and returns
 * only the attachment id.
 */
package com.briledex.testmanager.service.rest.privateapi.reports;

import com.zaldaria.tm4j.reports.TestResultsOverTimeReport;
import com.zaldaria.tm4j.reports.TestResultsReport;
import com.zaldaria.tm4j.reports.TestResultsSummaryByStatusReport;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.reports.utils.TesterReportParam;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.reports.TestResultsDetailedReport;
import com.briledex.testmanager.service.reports.TestResultsImpactedByIssuesReport;
import com.briledex.testmanager.service.reports.TestResultsProgressSummaryByTesterReport;
import com.briledex.testmanager.service.reports.export.TestResultsExportService;
import com.briledex.testmanager.service.reports.gateway.ResultsEffortReportGateway;
import com.briledex.testmanager.service.reports.gateway.ResultsScorecardReportGateway;
import com.briledex.testmanager.service.reports.gateway.ResultsStatusReportGateway;
import com.briledex.testmanager.service.reports.gateway.TestResultsMatrixReportGateway;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

@Path("/reports/testresults")
public class TestResultsRestService {

    /**
     * Three of these collaborators come from the imported reports library package: the plain list,
     * the status summary and the over-time report. The rest are this module's own report services
     * and gateways.
     */
    private final TestResultsReport testResultsReport;
    private final TestResultsSummaryByStatusReport testResultsSummaryByStatusReport;
    private final TestResultsProgressSummaryByTesterReport testResultsProgressSummaryByTesterReport;
    private final TestResultsOverTimeReport testResultsOverTimeReport;
    private final TestResultsDetailedReport testResultsDetailedReport;
    private final TestResultsImpactedByIssuesReport testResultsImpactedByIssuesReport;
    private final ResultsStatusReportGateway resultsStatusReportGateway;
    private final ResultsEffortReportGateway resultsEffortReportGateway;
    private final TestResultsMatrixReportGateway testResultsMatrixReportGateway;
    private final TestResultsExportService testResultsExportService;
    /**
     * Only the export route uses the attachment service, to persist the generated spreadsheet.
     */
    private AttachmentService attachmentService;
    private final ResultsScorecardReportGateway resultsScorecardReportGateway;

    /**
     * The parameter order differs from the field declarations, because the scorecard gateway comes
     * before the effort gateway here. Any wiring by position must follow this signature, not the
     * field list. Each argument is stored as given, with no null check.
     */
    public TestResultsRestService(TestResultsReport testResultsReport,
                                  TestResultsSummaryByStatusReport testResultsSummaryByStatusReport,
                                  TestResultsProgressSummaryByTesterReport testResultsProgressSummaryByTesterReport,
                                  TestResultsOverTimeReport testResultsOverTimeReport,
                                  TestResultsDetailedReport testResultsDetailedReport,
                                  TestResultsImpactedByIssuesReport testResultsImpactedByIssuesReport,
                                  ResultsStatusReportGateway resultsStatusReportGateway,
                                  ResultsScorecardReportGateway resultsScorecardReportGateway,
                                  ResultsEffortReportGateway resultsEffortReportGateway,
                                  TestResultsMatrixReportGateway testResultsMatrixReportGateway,
                                  TestResultsExportService testResultsExportService,
                                  AttachmentService attachmentService) {
        this.testResultsReport = testResultsReport;
        this.testResultsSummaryByStatusReport = testResultsSummaryByStatusReport;
        this.testResultsProgressSummaryByTesterReport = testResultsProgressSummaryByTesterReport;
        this.testResultsOverTimeReport = testResultsOverTimeReport;
        this.testResultsDetailedReport = testResultsDetailedReport;
        this.testResultsImpactedByIssuesReport = testResultsImpactedByIssuesReport;
        this.resultsStatusReportGateway = resultsStatusReportGateway;
        this.resultsScorecardReportGateway = resultsScorecardReportGateway;
        this.resultsEffortReportGateway = resultsEffortReportGateway;
        this.testResultsMatrixReportGateway = testResultsMatrixReportGateway;
        this.testResultsExportService = testResultsExportService;
        this.attachmentService = attachmentService;
    }

    /**
     * When maxResults or startAt is absent, JAX-RS injects the defaults 25 and 0, so a bare
     * request asks for 25 results from offset 0. An absent tql or fields arrives as null.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResults(@QueryParam("tql") String tql,
                                   @QueryParam("fields") String fields,
                                   @DefaultValue("25") @QueryParam("maxResults") Integer maxResults,
                                   @DefaultValue("0") @QueryParam("startAt") Integer startAt)
    {
        // A non-empty fields value selects buildCustom, which also receives the field list, while
        // null or an empty string falls back to build. For example, fields=key,status&startAt=50
        // calls buildCustom(tql, "key,status", 25, 50). A bare "fields=" yields "" and calls
        // build(tql, 25, 0).
        return Response.ok(fields != null && !fields.isEmpty() ? testResultsReport.buildCustom(tql, fields, maxResults, startAt)
                : testResultsReport.build(tql, maxResults, startAt)).build();
    }

    /**
     * Most summary routes below delegate to the status report gateway, with one build method per
     * grouping dimension and tql passed through untouched.
     */
    @GET
    @Path("/summary/component")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultComponentSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByComponent(tql)).build();
    }

    @GET
    @Path("/summary/effort")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultEffortSummary(@QueryParam("tql") String tql)
    {
        // Effort reports use their own gateway. This variant takes only tql, while the tester and
        // over-time variants below each add a second parameter.
        return Response.ok(resultsEffortReportGateway.buildByEffort(tql)).build();
    }

    @GET
    @Path("/summary/effort/tester")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultEffortByTesterSummary(@QueryParam("tql") String tql,
                                                       @QueryParam("tester") TesterReportParam tester)
    {
        // The framework converts tester from the query string into a TesterReportParam. It is null
        // when the parameter is omitted and goes straight to the gateway without checks.
        return Response.ok(resultsEffortReportGateway.buildEffortByTester(tql, tester)).build();
    }

    @GET
    @Path("/summary/effort/overtime")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultEffortOverTimeSummary(@QueryParam("tql") String tql,
                                                       @QueryParam("period") ReportSettings.Period period)
    {
        // The framework parses period into a ReportSettings.Period, which is null when omitted.
        // How a null period is handled is left to the gateway.
        return Response.ok(resultsEffortReportGateway.buildEffortOverTime(tql, period)).build();
    }

    @GET
    @Path("/summary/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultStatusSummary(@QueryParam("tql") String tql)
    {
        // Unlike the neighbouring summaries, the per-status breakdown comes from the dedicated
        // summary-by-status report rather than from the status gateway.
        return Response.ok(testResultsSummaryByStatusReport.build(tql)).build();
    }

    @GET
    @Path("/summary/environment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultEnvironmentSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByEnvironment(tql)).build();
    }

    @GET
    @Path("/summary/type")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultTypeSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByType(tql)).build();
    }

    @GET
    @Path("/summary/projectversion")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultProjectVersionSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByProjectVersion(tql)).build();
    }

    @GET
    @Path("/summary/project")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultProjectSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByProject(tql)).build();
    }

    @GET
    @Path("/summary/testrun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultTestRunSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByTestRun(tql)).build();
    }

    @GET
    @Path("/summary/epic")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultEpicSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByEpic(tql)).build();
    }

    @GET
    @Path("/summary/coverage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultCoverageSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByCoverage(tql)).build();
    }

    @GET
    @Path("/summary/testplan")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultTestPlanSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByTestPlan(tql)).build();
    }

    @GET
    @Path("/summary/iteration")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultIterationSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByIteration(tql)).build();
    }

    @GET
    @Path("/summary/priority")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultPrioritySummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByPriority(tql)).build();
    }

    @GET
    @Path("/summary/tester")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultTesterSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByTester(tql)).build();
    }

    @GET
    @Path("/summary/label")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultLabelSummary(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsStatusReportGateway.buildByLabel(tql)).build();
    }

    /**
     * The scorecard routes mirror most of the summary dimensions and add folder, all through the
     * scorecard gateway. Only the tester scorecard takes an extra tester parameter, forwarded as
     * parsed and possibly null.
     */
    @GET
    @Path("/scorecard/tester")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByTester(@QueryParam("tql") String tql,
                                         @QueryParam("tester") TesterReportParam tester)
    {
        return Response.ok(resultsScorecardReportGateway.buildByTester(tql, tester)).build();
    }

    @GET
    @Path("/scorecard/iteration")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByIteration(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByIteration(tql)).build();
    }

    @GET
    @Path("/scorecard/testrun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByTestRun(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByTestRun(tql)).build();
    }

    @GET
    @Path("/scorecard/projectversion")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByProjectVersion(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByProjectVersion(tql)).build();
    }

    @GET
    @Path("/scorecard/environment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByEnvironment(@QueryParam("tql") String tql) {
        return Response.ok(resultsScorecardReportGateway.buildByEnvironment(tql)).build();
    }

    @GET
    @Path("/scorecard/component")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByComponent(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByComponent(tql)).build();
    }

    @GET
    @Path("/scorecard/folder")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByFolder(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByFolder(tql)).build();
    }

    @GET
    @Path("/scorecard/testplan")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByTestPlan(@QueryParam("tql") String tql)
    {
        // The path segment is testplan but the gateway method is buildByPlan. Renaming either side
        // must keep this mapping.
        return Response.ok(resultsScorecardReportGateway.buildByPlan(tql)).build();
    }

    @GET
    @Path("/scorecard/project")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByProject(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByProject(tql)).build();
    }

    @GET
    @Path("/scorecard/coverage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByCoverage(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByCoverage(tql)).build();
    }

    @GET
    @Path("/scorecard/epic")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScorecardByEpic(@QueryParam("tql") String tql)
    {
        return Response.ok(resultsScorecardReportGateway.buildByEpic(tql)).build();
    }

    @GET
    @Path("/progress/summary/tester")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultProgressSummaryByTester(@QueryParam("tql") String tql)
    {
        // The progress-by-tester report has its own builder and, unlike the tester scorecard and
        // the effort-by-tester route, takes no tester filter.
        return Response.ok(testResultsProgressSummaryByTesterReport.build(tql)).build();
    }

    /**
     * The matrix routes share one gateway with a method per axis: test run, environment and,
     * further down, over time.
     */
    @GET
    @Path("/matrix/testrun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMatrixByTestRun(@QueryParam("tql") String tql)
    {
        return Response.ok(testResultsMatrixReportGateway.buildByTestRun(tql)).build();
    }
    
    @GET
    @Path("/matrix/environment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMatrixByEnvironment(@QueryParam("tql") String tql)
    {
        return Response.ok(testResultsMatrixReportGateway.buildByEnvironment(tql)).build();
    }

    @GET
    @Path("/overtime")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultOverTime(@QueryParam("tql") String tql,
                                          @QueryParam("period") ReportSettings.Period period)
    {
        // This over-time report is distinct from the matrix over-time route below. This one needs
        // a period parameter, while the matrix variant takes tql only.
        return Response.ok(testResultsOverTimeReport.build(tql, period)).build();
    }

    @GET
    @Path("/matrix/overtime")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMatrixByOverTime(@QueryParam("tql") String tql)
    {
        return Response.ok(testResultsMatrixReportGateway.buildByOverTime(tql)).build();
    }

    @GET
    @Path("/detailed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultDetailed(@QueryParam("tql") String tql)
    {
        // The detailed and impacted-by-issues reports each have a dedicated builder that takes tql
        // alone.
        return Response.ok(testResultsDetailedReport.build(tql)).build();
    }

    @GET
    @Path("/impactedbyissues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultImpactedByIssue(@QueryParam("tql") String tql)
    {
        return Response.ok(testResultsImpactedByIssuesReport.build(tql)).build();
    }

    @GET
    @Path("/export")
    public Response exportTestResults(@QueryParam("tql") String tql) throws IOException {
        // exportToXLS produces the spreadsheet file. An IOException from this call propagates to
        // the caller as declared, not wrapped.
        File file = testResultsExportService.exportToXLS(tql);
        AttachmentEntity attachmentEntity;
        try {
            // The attachment takes the file's own name, and its content is read through a newly
            // opened input stream. persistTemporary stores the file and returns the entity whose
            // ID is sent back. Any IOException raised inside this try block is rethrown as an
            // unchecked RuntimeException.
            attachmentEntity = attachmentService.createAttachmentWriter(file.getName(), FileUtils.openInputStream(file)).persistTemporary();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The body is a single-entry map whose key "id" holds the new attachment's ID. The
        // spreadsheet content itself is not part of this response.
        return Response.ok(new HashMap<String, Object>(){{ put("id", attachmentEntity.getID()); }}).build();
    }
}
