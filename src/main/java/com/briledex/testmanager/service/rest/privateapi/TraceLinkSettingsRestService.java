/*
 * Reads and saves the trace link settings of one project, keyed by the projectId path segment. The
 * GET returns whatever TraceLinkSettingsService produces as JSON, and the PUT binds the request
 * body to a TraceLinkSettingsDTO and passes it on with the project id.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.TraceLinkSettingsService;
import com.briledex.testmanager.service.model.TraceLinkSettingsDTO;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/tracelinksettings")
public class TraceLinkSettingsRestService {

    private final TraceLinkSettingsService traceLinkSettingsService;

    @Inject
    public TraceLinkSettingsRestService(TraceLinkSettingsService traceLinkSettingsService) {
        this.traceLinkSettingsService = traceLinkSettingsService;
    }

    @GET
    @Path("{projectId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTraceLinkSettings(@PathParam("projectId") int projectId) {
        return Response.ok(traceLinkSettingsService.getTraceLinkSettings(projectId)).build();
    }

    /**
     * The trailing /save segment keeps this PUT on a different path from the GET, which uses only
     * the project id.
     */
    @PUT
    @Path("/{projectId}/save")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response save(@PathParam("projectId") int projectId,
                         TraceLinkSettingsDTO traceLinkSettingsDTO) {
        // The service result is discarded, so the response carries no body.
        traceLinkSettingsService.save(projectId, traceLinkSettingsDTO);
        return Response.ok().build();
    }

}
