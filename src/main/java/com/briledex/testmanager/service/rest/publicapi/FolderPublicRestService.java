/*
 * Exposes /folder endpoints that create and update folders through the folder public service,
 * wrapping the raw JSON body in a JsonModel first. Create answers 201 and update answers 200, each
 * with the service result. Both answer 400 with the validation result when validation fails.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.FolderPublicService;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/folder")
@PublicApi
public class FolderPublicRestService {

    private final FolderPublicService folderPublicService;

    @Inject
    public FolderPublicRestService(FolderPublicService folderPublicService) {
        this.folderPublicService = folderPublicService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createFolder(Map<String, Object> folder) {
        ServiceResult serviceResult = folderPublicService.createFolder(new JsonModel(folder));
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }
        return Response.status(Response.Status.CREATED).entity(serviceResult.getResult()).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateFolder(@PathParam("id") int folderId, Map<String, Object> folder) {
        ServiceResult serviceResult = folderPublicService.updateFolder(folderId, new JsonModel(folder));
        return processResponse(serviceResult, Response.Status.OK);
    }

    /**
     * Any validation error gives 400 with the validation result; otherwise the response has the
     * given success status with the result as its body.
     */
    private Response processResponse(ServiceResult serviceResult, Response.Status successStatus) {
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }

        return Response.status(successStatus).entity(serviceResult.getResult()).build();
    }

}
