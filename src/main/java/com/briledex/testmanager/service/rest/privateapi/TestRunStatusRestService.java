/*
 * Exposes JAX-RS endpoints under /testrunstatus that list, create, update, bulk-update and delete
 * test run status options, and every handler passes its input straight to OptionValueService.
 * Creation tags the new option with the TEST_RUN_STATUS group, and deletion hands the service a
 * rule built from the optional moveTo id. Only the list and create calls put a JSON body in their
 * ok response.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.rules.OptionValueRules;
import com.briledex.testmanager.service.OptionValueService;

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

/**
 * Manage Test Run Status REST Endpoint.
 */
@Path("/testrunstatus")
public class TestRunStatusRestService {

    private final OptionValueService optionValueService;

    public TestRunStatusRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTestRuntStatus(@QueryParam("projectId") int projectId) {
        // A missing projectId query parameter binds as 0 because the parameter is a primitive int,
        // and the true flag is passed on unchanged.
        return Response.ok(optionValueService.getAllTestRunStatus(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestRunStatus(@PathParam("id") int id, Map<String, Object> statusFields) {
        optionValueService.update(id, statusFields);
        return Response.ok().build();
    }

    /**
     * The literal /bulk segment is matched ahead of the {id} template on the other PUT, so a bulk
     * request never reaches the single update.
     */
    @PUT
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestRunStatus(List<Map<String, Object>> statusFields) {
        optionValueService.updateAll(statusFields);
        return Response.ok().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestRuntStatus(Map<String, Object> statusFields) {
        return Response.ok(optionValueService.create(statusFields, OptionValueEntity.Group.TEST_RUN_STATUS)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteTestRunStatus(@PathParam("id") int id, @QueryParam("moveTo") Integer moveToStatusId) {
        // moveTo is an Integer, so it is null when the query parameter is absent, and that null
        // goes into the delete rule as it is.
        optionValueService.delete(id, OptionValueRules.createDeleteTestRunStatusRule(moveToStatusId));
        return Response.ok().build();
    }

}
