/*
 * Exposes label operations under /label, each endpoint passing its path, query or JSON body values
 * unchanged to the LabelService given to the constructor. Reads and creation return the service
 * result as the 200 body, while updates and deletes return an empty 200.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.LabelService;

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
import javax.ws.rs.core.Response;

@Path("/label")
public class LabelRestService {

    private final LabelService labelService;

    public LabelRestService(LabelService labelService) {
        this.labelService = labelService;
    }

    @GET
    @Produces("application/json")
    public Response getAllLabels(@QueryParam("projectId") int projectId) {

        // The constant true goes with every call; projectId is a primitive int, so a request
        // without it binds to 0.
        return Response .ok(labelService.getAllLabels(projectId, true))
                        .build();

    }

    @POST
    @Path("/deleteUnusedLabels")
    @Produces("application/json")
    public Response deleteUnusedLabels(@QueryParam("projectId") int projectId) {

        return Response .ok(labelService.deleteUnusedLabels(projectId))
                        .build();
    }

    @PUT
    @Path("{id}")
    @Consumes("application/json")
    public Response updateLabel(@PathParam("id") int id, Map<String, Object> labelFields) {
        this.labelService.update(id, labelFields);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk")
    @Consumes("application/json")
    public Response updateLabels(List<Map<String, Object>> labelsFields) {
        // Each map in the list holds one label's fields, and the whole list goes to updateAll in a
        // single call.
        this.labelService.updateAll(labelsFields);
        return Response.ok().build();
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response createLabel(Map<String, Object> labelFields) {
        return Response.ok(this.labelService.create(labelFields)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteLabel(@PathParam("id") int id, @QueryParam("moveTo") Integer folderId) {
        this.labelService.delete(id, folderId);
        return Response.ok().build();
    }

}
