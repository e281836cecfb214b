/*
 * Serves environments under /environment as a thin REST layer over OptionValueService, which
 * stores them as option values in the ENVIRONMENT group. Create passes that group explicitly and
 * delete passes an environment delete rule. Listing, single update and bulk update call the same
 * generic service methods that IterationRestService uses, so changes to those methods affect both
 * endpoints.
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

@Path("/environment")
public class EnvironmentRestService {

    private final OptionValueService optionValueService;

    public EnvironmentRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllEnvironments(@QueryParam("projectId") int projectId) {
        // An absent projectId query parameter binds as 0.
        return Response.ok(optionValueService.getAllEnvironments(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateEnvironment(@PathParam("id") int id, Map<String,Object> environmentFields) {
        // Single and bulk updates reply with an empty 200, unlike create, which returns the
        // service's result as JSON.
        optionValueService.update(id, environmentFields);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateEnvironments(List<Map<String, Object>> environmentsFields){
        optionValueService.updateAll(environmentsFields);
        return Response.ok().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createEnvironment(Map<String,Object> environmentFields) {
        return Response.ok(optionValueService.create(environmentFields, OptionValueEntity.Group.ENVIRONMENT)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteEnvironment(@PathParam("id") int id) {
        // The delete is parameterised by a rule object from OptionValueRules rather than by the
        // group; no exception is caught here, so any failure propagates to the JAX-RS runtime.
        optionValueService.delete(id, OptionValueRules.createDeleteEnvironmentRule());
        return Response.ok().build();
    }
}
