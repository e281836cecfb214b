/*
 * Answers GET /healthcheck with an empty 200 response without calling any service, so success
 * shows only that the REST layer is up and routing requests.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/healthcheck")
@PublicApi
public class HealthCheckPublicRestService {

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response healthCheck() {
		return Response.status(Response.Status.OK).build();
	}

}
