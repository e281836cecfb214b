/*
 * Reads trace links between an issue and test cases, test runs, test plans and test results under
 * /issue, with each kind backed by its own trace-link DAO. Test cases, runs and plans each have a
 * paged list endpoint returning a TraceLinkContainer and a summary endpoint returning a plain
 * list; test results have only the paged list. Paging bounds and the link type come from query
 * parameters and are passed to the DAO unchanged.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.dao.TestCaseTraceLinkDAO;
import com.briledex.testmanager.dao.TestPlanTraceLinkDAO;
import com.briledex.testmanager.dao.TestResultTraceLinkDAO;
import com.briledex.testmanager.dao.TestRunTraceLinkDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity.SystemKey;
import com.briledex.testmanager.service.model.TraceLinkContainer;
import com.briledex.testmanager.service.model.tracelink.TestCaseForTraceLinkDTO;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/issue")
public class IssueRestService {

    /**
     * This field backs both /testcase endpoints, while each of the other three DAOs backs one
     * artifact kind.
     */
    private final TestCaseTraceLinkDAO traceLinksBetweenTestCaseAndIssueService;
    private final TestRunTraceLinkDAO testRunTraceLinkDAO;
    private final TestPlanTraceLinkDAO testPlanTraceLinkDAO;
    private final TestResultTraceLinkDAO testResultTraceLinkDAO;

    public IssueRestService(TestCaseTraceLinkDAO tlBetweenTestCaseAndIssueService, TestRunTraceLinkDAO testRunTraceLinkDAO, TestPlanTraceLinkDAO testPlanTraceLinkDAO, TestResultTraceLinkDAO testResultTraceLinkDAO) {
        this.traceLinksBetweenTestCaseAndIssueService = tlBetweenTestCaseAndIssueService;
        this.testRunTraceLinkDAO = testRunTraceLinkDAO;
        this.testPlanTraceLinkDAO = testPlanTraceLinkDAO;
        this.testResultTraceLinkDAO = testResultTraceLinkDAO;
    }

    @GET
    @Path("{issueId}/testcase/tracelinks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestCases(@PathParam("issueId") String issueId,
                                          @QueryParam("startAt") Integer startAt,
                                          @QueryParam("maxResults") Integer maxResults,
                                          @QueryParam("type") @DefaultValue("COVERAGE") SystemKey type) {
        // startAt and maxResults are declared as Integer, so absent parameters reach the DAO as
        // null rather than 0. type falls back to COVERAGE when omitted and is converted from the
        // query string by the enum constant's name.
        TraceLinkContainer traceLinkContainer = traceLinksBetweenTestCaseAndIssueService.getForIssueId(issueId, startAt, maxResults, type);
        return Response.ok(traceLinkContainer).build();
    }

    @GET
    @Path("{issueId}/testcase/tracelinks/summary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestCaseSummaryFromTraceLinks(@PathParam("issueId") String issueId, @QueryParam("type") SystemKey type) {
        // Unlike the paged endpoint, type has no default here, so a request without it passes null
        // to the DAO; the result is a list of TestCaseForTraceLinkDTO objects rather than a paged
        // container.
        List<TestCaseForTraceLinkDTO> testCases =  traceLinksBetweenTestCaseAndIssueService.getTestCaseSummaryForIssueId(issueId, type);
        return Response.ok(testCases).build();
    }

    @GET
    @Path("{issueId}/testrun/tracelinks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestRuns(@PathParam("issueId") String issueId,
                                         @QueryParam("startAt") Integer startAt,
                                         @QueryParam("maxResults") Integer maxResults,
                                         @QueryParam("type") @DefaultValue("RELATED") SystemKey type) {
        // Test-run links default to RELATED rather than COVERAGE, so a request without type
        // selects a different link kind than the test-case endpoint does.
        TraceLinkContainer traceLinkContainer = testRunTraceLinkDAO.getForIssueIdAndType(issueId, startAt, maxResults, type);
        return Response.ok(traceLinkContainer).build();
    }

    @GET
    @Path("{issueId}/testrun/tracelinks/summary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestRunSummaryFromTraceLinks(@PathParam("issueId") String issueId, @QueryParam("type") SystemKey type) {
        // Only test-run ids are returned; as with the other summary endpoints, an omitted type is
        // passed on as null.
        List<Integer> testRunIds =  testRunTraceLinkDAO.getTestRunSummaryForIssueId(issueId, type);
        return Response.ok(testRunIds).build();
    }

    @GET
    @Path("{issueId}/testplan/tracelinks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestPlans(@PathParam("issueId") String issueId,
                                          @QueryParam("startAt") Integer startAt,
                                          @QueryParam("maxResults") Integer maxResults,
                                          @QueryParam("type") @DefaultValue("RELATED") SystemKey type) {
        // Test plans share the test-run endpoint's RELATED default and its null-when-absent paging
        // values.
        TraceLinkContainer traceLinkContainer = testPlanTraceLinkDAO.getForIssueIdAndType(issueId, startAt, maxResults, type);
        return Response.ok(traceLinkContainer).build();
    }

    @GET
    @Path("{issueId}/testplan/tracelinks/summary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestPlanSummaryFromTraceLinks(@PathParam("issueId") String issueId, @QueryParam("type") SystemKey type) {
        // Only test-plan ids are returned, not full trace links.
        List<Integer> testPlanIds =  testPlanTraceLinkDAO.getTestPlanSummaryForIssueId(issueId, type);
        return Response.ok(testPlanIds).build();
    }

    @GET
    @Path("{issueId}/testresult/tracelinks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestResults(@PathParam("issueId") String issueId,
                                              @QueryParam("startAt") Integer startAt,
                                              @QueryParam("maxResults") Integer maxResults) {
        // This endpoint takes no type parameter, so test-result links are selected by issue id and
        // page bounds alone.
        TraceLinkContainer traceLinkContainer = testResultTraceLinkDAO.forIssueId(issueId, startAt, maxResults);
        return Response.ok(traceLinkContainer).build();
    }
}
