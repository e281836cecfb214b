/*
 * Serves /environments through the option-values public service, with the ENVIRONMENT group fixed
 * on every call. GET lists environments, optionally for one project key, and POST creates one from
 * a string map. Both return 400 with the validation result on error, otherwise 200 with the
 * service result.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.OptionValuesPublicService;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/environments")
@PublicApi
public class EnvironmentsPublicRestService {

    private final OptionValuesPublicService optionValuesPublicService;

    @Inject
    public EnvironmentsPublicRestService(OptionValuesPublicService optionValuesPublicService) {
        this.optionValuesPublicService = optionValuesPublicService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response filter(@QueryParam("projectKey") String projectKey) {
        ServiceResult<List<Map<String, Object>>> result =
                optionValuesPublicService.filter(OptionValueEntity.Group.ENVIRONMENT, projectKey);
        if (result.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result.getValidationResult()).build();
        }
        return Response.ok(result.getResult()).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(Map<String, String> environmentDto) {
        ServiceResult<IdentityDTO> result =
                optionValuesPublicService.create(OptionValueEntity.Group.ENVIRONMENT, environmentDto);
        if (result.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result.getValidationResult()).build();
        }
        return Response.ok(result.getResult()).build();
    }
}
