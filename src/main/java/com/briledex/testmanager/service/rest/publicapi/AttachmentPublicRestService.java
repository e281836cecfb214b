/*
 * Exposes DELETE /attachments/{id}, which removes an attachment by numeric id through the
 * attachment service and turns the validation result into an HTTP status.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.validation.ValidationResult;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/attachments")
@PublicApi
public class AttachmentPublicRestService {

    private final AttachmentService attachmentService;

    @Inject
    public AttachmentPublicRestService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestResult(@PathParam("id") int id) {
        ValidationResult validation = attachmentService.deleteAttachment(id);

        if(validation.hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validation).build();
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
