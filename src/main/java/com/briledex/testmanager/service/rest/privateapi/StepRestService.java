/*
 * Accepts a multipart upload for a step and attaches it. AttachmentService wraps the file part's
 * name and input stream in an AttachmentWriter. StepService then attaches that writer to the step
 * id. The attachment fields it returns come back as JSON.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.service.StepService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/step")
public class StepRestService {

    private AttachmentService attachmentService;
    private StepService stepService;

    @Inject
    public StepRestService(AttachmentService attachmentService, StepService stepService) {
        this.attachmentService = attachmentService;
        this.stepService = stepService;
    }

    @POST
    @Path("{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") Integer stepId, @MultipartFormParam("file") FilePart filePart) throws IOException {
        // The stream is handed on rather than read here. An IOException thrown while the upload is
        // processed propagates out of attachFile.
        AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream());

        Map<String, Object> attachmentFields = stepService.attachFileToStep(stepId, attachmentWriter, null);

        return Response.ok(attachmentFields).build();
    }
}
