/*
 * Read-only endpoint under /testcaseparameter that returns, as JSON, what
 * TestDataService.getTestData yields for the numeric path id; the service is its only state.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.TestDataService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testcaseparameter")
public class TestDataRestService {

    private final TestDataService testDataService;

    public TestDataRestService(TestDataService testDataService) {
        this.testDataService = testDataService;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getParameter(@PathParam("id") int id) {
        // A non-numeric id fails int conversion before the service is reached.
        return Response.ok(testDataService.getTestData(id)).build();
    }
}
