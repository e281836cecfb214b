/*
 * Manages the per-project list of test plan statuses at /testplanstatus, handing every call to
 * OptionValueService. Creation tags the new option with the TEST_PLAN_STATUS group. Deletion
 * passes the service a rule built from an optional target status.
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

@SuppressWarnings("Duplicates")
@Path("/testplanstatus")
public class TestPlanStatusRestService {

    private OptionValueService optionValueService;
    public TestPlanStatusRestService(OptionValueService optionValueService){
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTestPlanStatus(@QueryParam("projectId") int projectId){
        // Lists the statuses for the given project, passing true as the service's second argument.
        return Response.ok(optionValueService.getAllTestPlanStatus(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestPlanStatus(@PathParam("id") int id, Map<String, Object> statusFields) {
        optionValueService.update(id, statusFields);
        return Response.ok().build();
    }

    /**
     * The /bulk form updates several statuses from a list of field maps in one service call. It
     * overloads the single-status method by parameter type.
     */
    @PUT
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestPlanStatus(List<Map<String, Object>> statusFields) {
        optionValueService.updateAll(statusFields);
        return Response.ok().build();
    }

    @SuppressWarnings("unused")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestPlanStatus(Map<String, Object> statusFields) {
        return Response.ok(optionValueService.create(statusFields, OptionValueEntity.Group.TEST_PLAN_STATUS)).build();
    }

    /**
     * moveTo is optional and is null when omitted. OptionValueRules turns it into the delete rule
     * that the service applies when removing status id.
     */
    @DELETE
    @Path("{id}")
    public Response deleteTestPlanStatus(@PathParam("id") int id, @QueryParam("moveTo") Integer moveToStatusId) {
        optionValueService.delete(id, OptionValueRules.createDeleteTestPlanStatusRule(moveToStatusId));
        return Response.ok().build();
    }
}
