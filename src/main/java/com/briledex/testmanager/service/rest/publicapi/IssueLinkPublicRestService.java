/*
 * Lists the test cases linked to an issue at GET /issuelink/{issueKey}/testcases. It passes the
 * optional fields parameter to the issue-link public service and returns the result as JSON.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.briledex.testmanager.service.publicservice.IssueLinkPublicService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/issuelink")
@PublicApi
public class IssueLinkPublicRestService {

    private final IssueLinkPublicService issueLinkPublicService;

    public IssueLinkPublicRestService(IssueLinkPublicService issueLinkPublicService) {
        this.issueLinkPublicService = issueLinkPublicService;
    }

    @GET
    @Path("{issueKey}/testcases")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCases(@PathParam("issueKey") String issueKey, @QueryParam("fields") String fields) {
        // There is no error branch: the service result is always wrapped in 200, and failures
        // surface only as exceptions.
        return Response.ok(issueLinkPublicService.getTestCases(issueKey, fields)).build();
    }
}
