/*
 * Serves traceability reports over HTTP GET under /reports/traceability, delegating to a tree
 * report service and a custom tree report service. On three routes a ModeView query option chooses
 * which tree-building method runs. A missing option, or one that route has no case for, falls back
 * to the full tree built from tql and jql. The matrix route also receives its tql through a
 * wrapper type and hands each option-specific builder a callback that the tree report itself
 * supplies. No state is kept besides the two injected services.
 */
package com.briledex.testmanager.service.rest.privateapi.reports;

import com.zaldaria.tm4j.reports.dto.TraceabilityCoverageReportDTO;
import com.briledex.testmanager.service.reports.TraceabilityCustomTreeReport;
import com.briledex.testmanager.service.reports.TraceabilityTreeReport;
import com.briledex.testmanager.service.reports.utils.TraceabilityMatrixTQLWrapper;

import java.util.List;
import java.util.function.BiFunction;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/reports/traceability")
public class TraceabilityRestService {

    private final TraceabilityTreeReport traceabilityTreeReport;
    private final TraceabilityCustomTreeReport traceabilityCustomTreeReport;

    /**
     * The tree, report and matrix routes share these values, but each handles a different subset:
     * tree handles all four, report only the first two, and matrix the first three. Any value a
     * route does not handle yields the full tree.
     */
    public enum ModeView {
        EPIC_COVERAGE_TEST_CASES,
        COVERAGE_TEST_CASES,
        EPIC_TEST_CASES,
        TEST_CASE_ISSUES
    }

    public TraceabilityRestService(TraceabilityTreeReport traceabilityTreeReport,
                                   TraceabilityCustomTreeReport traceabilityCustomTreeReport) {
        this.traceabilityTreeReport = traceabilityTreeReport;
        this.traceabilityCustomTreeReport = traceabilityCustomTreeReport;
    }

    @GET
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceabilityTree(@QueryParam("traceabilityTreeOption") ModeView traceabilityTreeOption,
                                        @QueryParam("tql") String tql, @QueryParam("jql") String jql) {
        // A missing option skips the switch and reaches the full-tree fallback.
        // EPIC_COVERAGE_TEST_CASES calls the same buildFullTree, so those two requests give the
        // same result. Because every current value has a case, the fallback is otherwise reached
        // only by values added to ModeView later.
        if (traceabilityTreeOption != null) {
            switch (traceabilityTreeOption) {
                case EPIC_COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildFullTree(tql, jql)).build();
                case COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildFullCoverageTree(tql, jql)).build();
                case EPIC_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildEpicTestCasesTree(tql, jql)).build();
                case TEST_CASE_ISSUES:
                    return Response.ok(traceabilityTreeReport.buildTreeFromTestCase(tql, jql)).build();
                default:
            }
        }
        return Response.ok(traceabilityTreeReport.buildFullTree(tql, jql)).build();
    }

    @GET
    @Path("/report")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceabilityReport(@QueryParam("traceabilityReportOption") ModeView traceabilityReportOption,
                                          @QueryParam("tql") String tql, @QueryParam("jql") String jql) {
        // Only two options have dedicated builders here. EPIC_TEST_CASES and TEST_CASE_ISSUES,
        // like a missing option, fall through to buildFullTree rather than to a trace-link-only
        // tree.
        if (traceabilityReportOption != null) {
            switch (traceabilityReportOption) {
                case EPIC_COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildFullTreeWithTestCaseTraceLinkOnly(tql, jql)).build();
                case COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildCoverageWithOnlyTestCaseTraceLinksTree(tql, jql))
                            .build();
                default:
            }
        }
        return Response.ok(traceabilityTreeReport.buildFullTree(tql, jql)).build();
    }

    @GET
    @Path("/coverage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCoverage(@QueryParam("tql") String tql, @QueryParam("jql") String jql) {
        // Calls the same builder as the report route's COVERAGE_TEST_CASES case, with no option
        // involved.
        return Response.ok(traceabilityTreeReport.buildCoverageWithOnlyTestCaseTraceLinksTree(tql, jql)).build();
    }

    @GET
    @Path("/matrix")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceabilityMatrix(@QueryParam("traceabilityMatrixOption") ModeView traceabilityMatrixOption,
                                          @QueryParam("tql") TraceabilityMatrixTQLWrapper tql,
                                          @QueryParam("jql") String jql) {
        if (traceabilityMatrixOption != null) {
            // The callback is fetched from the tree report once per request that carries an
            // option. It is passed to whichever of the three builders is chosen and is not used on
            // the fallback path.
            BiFunction<String, List<TraceabilityCoverageReportDTO>,
                List<TraceabilityCoverageReportDTO>> afterTreeCreatedCallback = traceabilityTreeReport
                .addNoneTestCaseInfoForIssuesWithoutCoverage();
            // The option-specific builders get the wrapper's get() value, while the fallback below
            // uses getOriginal(). A missing tql parameter gives null on both paths.
            String handledTql = tql == null ? null : tql.get();
            switch (traceabilityMatrixOption) {
                case EPIC_COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport.buildFullTreeWithTestCaseTraceLinkOnly(
                        handledTql, jql, afterTreeCreatedCallback))
                        .build();
                case COVERAGE_TEST_CASES:
                    return Response.ok(traceabilityTreeReport
                        .buildCoverageWithOnlyTestCaseTraceLinksTree(handledTql, jql, afterTreeCreatedCallback))
                        .build();
                case EPIC_TEST_CASES:
                    return Response.ok(traceabilityTreeReport
                        .buildEpicWithOnlyTestCaseTraceLinksTree(handledTql, jql,
                            afterTreeCreatedCallback))
                        .build();
                default:
            }
        }
        // Reached for a missing option or TEST_CASE_ISSUES. It builds the full tree from the
        // wrapper's original tql and passes no callback.
        return Response.ok(traceabilityTreeReport.buildFullTree(tql == null ? null : tql.getOriginal(), jql)).build();
    }

    @GET
    @Path("/custom/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response traceability(@QueryParam("jql") String jql,
                                          @QueryParam("branchLevels") String branchLevels,
                                          @QueryParam("tql") String tql,
                                          @DefaultValue("0") @QueryParam("startAt") Integer startAt,
                                          @DefaultValue("25") @QueryParam("maxResults") Integer maxResults,
                                          @QueryParam("traceabilityCustomTreeCoverageOption")
                                              TraceabilityCustomTreeReport.CoverageSettingOptions coverageOption) {
        // Arguments are forwarded in the order jql, branchLevels, tql, startAt, maxResults, which
        // differs from the test-results list route, where maxResults comes before startAt. Absent
        // paging parameters default to startAt 0 and maxResults 25, and an absent coverage option
        // arrives as null.
        return Response.ok(
            traceabilityCustomTreeReport.build(jql, branchLevels, tql, startAt, maxResults, coverageOption))
            .build();
    }

}
