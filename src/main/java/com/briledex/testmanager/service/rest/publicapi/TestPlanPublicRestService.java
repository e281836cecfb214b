/*
 * Serves the /testplan REST endpoints for reading, searching, creating, updating and deleting test
 * plans, passing each request to an injected service and turning its return value into an HTTP
 * response. Search runs in two steps: the KQL search service returns a list of hits, then the test
 * plan service renders that list with the requested fields. Create and update go through
 * processResponse, which turns a validation error into a 400 and otherwise sends the result with
 * the status the caller picks. Get and delete send their result without inspecting any validation
 * result.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.TestPlanDTO;
import com.briledex.testmanager.service.publicservice.KQLSearchService;
import com.briledex.testmanager.service.publicservice.TestPlanCreatePublicService;
import com.briledex.testmanager.service.publicservice.TestPlanPublicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testplan")
@PublicApi
public class TestPlanPublicRestService {
    
    /**
     * Set once by the constructor. testPlanPublicService handles reads, updates, deletes and the
     * rendering of search hits. The other two services handle creation and KQL search.
     */
    private final TestPlanPublicService testPlanPublicService;
    private final TestPlanCreatePublicService testPlanCreatePublicService;
    private final KQLSearchService kqlSearchService;
    
    public TestPlanPublicRestService(TestPlanPublicService testPlanPublicService,
        TestPlanCreatePublicService testPlanCreatePublicService, KQLSearchService kqlSearchService) {
        this.testPlanPublicService = testPlanPublicService;
        this.testPlanCreatePublicService = testPlanCreatePublicService;
        this.kqlSearchService = kqlSearchService;
    }
    
    @GET
    @Path("/{testPlanKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCase(@PathParam("testPlanKey") String testPlanKey,
        @QueryParam("fields") String fields) {
        // Answers 200 with whatever getTestPlan returns for the key and the optional fields
        // filter. No validation result is inspected on this path.
        return Response.ok(testPlanPublicService.getTestPlan(testPlanKey, fields)).build();
    }

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("query") String kql,
                           @QueryParam("fields") String fields,
                           @QueryParam("startAt") Integer startAt,
                           @QueryParam("maxResults") Integer maxResults) {
        // startAt and maxResults are boxed Integers, so an absent query parameter reaches the
        // search as null. fields is not used here; it is applied later, when the hits are
        // rendered.
        ServiceResult serviceResult = kqlSearchService.searchForTestPlans(kql, startAt, maxResults);
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(serviceResult.getValidationResult())
                    .build();
        }
        // The result is used as a raw List. An empty hit list ends the request with 200 and an
        // empty JSON array, so getTestPlans is never called with nothing to render.
        if (((List) serviceResult.getResult()).isEmpty()) {
            return Response.ok(new ArrayList<>()).build();
        }
        return Response.ok(testPlanPublicService.getTestPlans((List) serviceResult.getResult(), fields)).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestPlan(final TestPlanDTO testPlanDTO) throws Exception {
        // A successful creation is answered with 201 Created.
        return processResponse(testPlanCreatePublicService.createTestPlan(testPlanDTO), Response.Status.CREATED);
    }
    
    @PUT
    @Path("/{testPlanKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestPlan(@PathParam("testPlanKey") String key,
        Map<String, Object> testPlan) {
        // The raw JSON body is wrapped in a JsonModel, so the update takes a map of fields rather
        // than a full DTO. Success returns 200 with the service result.
        return processResponse(testPlanPublicService.updateTestPlan(key, new JsonModel(testPlan)), Response.Status.OK);
    }
    
    @DELETE
    @Path("/{testPlanKey}")
    public Response delete(@PathParam("testPlanKey") final String testPlanKey) {
        // 204 is sent once deleteTestPlan returns without throwing.
        testPlanPublicService.deleteTestPlan(testPlanKey);
        return Response.status(Response.Status.NO_CONTENT).build();
    }
    
    /**
     * Create and update share this helper, so they report validation failures the same way and
     * differ only in their success status.
     */
    private Response processResponse(ServiceResult serviceResult, Response.Status successStatus) {
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(serviceResult.getValidationResult())
                .build();
        }
        return Response.status(successStatus).entity(serviceResult.getResult()).build();
    }
    
}
