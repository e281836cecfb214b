/*
 * Exposes links between issues and test artifacts under /issuelink. The read endpoints take an
 * issue id string from the path plus an optional fields string. Test case and test result links
 * come from IssueLinkService, while test runs for an issue come from TestRunService. Links are
 * created and deleted only in bulk, both through POST with a JSON array body.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.IssueLinkService;
import com.briledex.testmanager.service.TestRunService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/issuelink")
public class IssueLinkRestService {

    private final IssueLinkService issueLinkService;
    private final TestRunService testRunService;

    public IssueLinkRestService(IssueLinkService issueLinkService, TestRunService testRunService) {
        this.issueLinkService = issueLinkService;
        this.testRunService = testRunService;
    }

    @GET
    @Path("{issueId}/testcase")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestCases(@PathParam("issueId") String issueId, @QueryParam("fields") String fields) {
        // fields is null when the query parameter is absent and is passed to the service
        // unchanged.
        return Response.ok(issueLinkService.getTestCaseLinks(issueId, fields)).build();
    }

    @GET
    @Path("{issueId}/testresult")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestResults(@PathParam("issueId") String issueId, @QueryParam("fields") String fields) {
        return Response.ok(issueLinkService.getTestResultLinks(issueId, fields)).build();
    }

    @GET
    @Path("{issueId}/testrun")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getJiraIssueTestRuns(@PathParam("issueId") String issueId, @QueryParam("fields") String fields) {
        // This is the only read here served by TestRunService rather than IssueLinkService, so its
        // shape follows that service's test-run listing; the issue id and fields are the only
        // non-null arguments.
        return Response.ok(testRunService.getAllTestRuns(null, issueId, null, fields)).build();
    }

    @POST
    @Path("/bulk/create")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createIssueLinksInBulk(List<Map<String, Object>> issueLinkFields) {
        // All link field maps go to the service in one call, and the service's result is returned
        // as JSON.
        return Response.ok(issueLinkService.createIssueLinks(issueLinkFields)).build();
    }

    @POST
    @Path("/bulk/delete")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteIssueLinksInBulk(List<Integer> ids) {
        // Deletion uses POST with a list of link ids in the body and replies with an empty 200.
        issueLinkService.deleteIssueLinks(ids);
        return Response.ok().build();
    }

}
