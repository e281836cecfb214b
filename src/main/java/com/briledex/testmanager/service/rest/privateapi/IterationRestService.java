/*
 * Serves iterations under /iteration as a thin REST layer over OptionValueService. It mirrors
 * EnvironmentRestService but passes the ITERATION group on create and the iteration delete rule on
 * delete. Listing, single update and bulk update call the same generic service methods used for
 * environments, and only create returns a body.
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

@Path("/iteration")
public class IterationRestService {

    /**
     * Shared option-value service; the group or rule that separates iterations from environments
     * is chosen on each call rather than by this instance.
     */
    private OptionValueService optionValueService;

    public IterationRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllIterations(@QueryParam("projectId") int projectId) {
        // An absent projectId query parameter binds as 0.
        return Response.ok(optionValueService.getAllIterations(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateIteration(@PathParam("id") int id, Map<String,Object> iterationFields) {
        optionValueService.update(id, iterationFields);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateIterations(List<Map<String, Object>> iterationsFields){
        // The bulk update forwards the whole array in one call and replies with an empty 200.
        optionValueService.updateAll(iterationsFields);
        return Response.ok().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createIteration(Map<String,Object> iterationFields) {
        // The ITERATION group tags the new option value, and the service's result comes back with
        // status 200, not 201.
        return Response.ok(optionValueService.create(iterationFields, OptionValueEntity.Group.ITERATION)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteIteration(@PathParam("id") int id) {
        // No exception is caught, so a failure from the service's delete under this rule
        // propagates to the JAX-RS runtime.
        optionValueService.delete(id, OptionValueRules.createDeleteIterationRule());
        return Response.ok().build();
    }
}
