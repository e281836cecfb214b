/*
 * Provides create, read, update and delete endpoints for filters under /filter, each delegating to
 * FilterService. Reads accept a fields query string that is passed through unchanged for the
 * service to interpret. Creation replies 201 with the created result, and update and delete reply
 * with an empty 200.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.FilterService;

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

@Path("/filter")
public class FilterRestService {

    private final FilterService filterService;
    
    public FilterRestService(FilterService filterService) {
        this.filterService = filterService;
    }

    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFilter(@PathParam("id") int id, @QueryParam("fields") String fields) {
        // An absent fields query parameter arrives as null and is forwarded as such.
        return Response.ok(filterService.getFilter(id, fields)).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createFilter(Map<String,Object> filterFields) {
        // Response.ok sets status 200 with the entity, then status(CREATED) replaces the status
        // with 201 while keeping the entity.
        return Response.ok(filterService.createFilter(filterFields)).status(Response.Status.CREATED).build();
    }
    
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateFilter(@PathParam("id") int id, Map<String,Object> filterFields) {
        filterService.updateFilter(id, filterFields);
        return Response.ok().build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteFilter(@PathParam("id") int id) {
        filterService.deleteFilter(id);
        return Response.ok().build();
    }

}
