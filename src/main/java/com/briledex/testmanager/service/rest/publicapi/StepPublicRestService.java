/*
 * Serves the attachments of one step of a test case, addressed by test case key and step index.
 * GET looks up the step through the step service and converts its attachments with the attachment
 * factory. POST turns the multipart "file" part into a writer through AttachmentHelper and asks
 * the step service to attach it. A missing file part gives 400 with a message object; success
 * gives 201 with the attachment field map.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.service.StepService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.rest.publicapi.dto.factory.AttachmentFactory;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testcase/{testCaseKey}/step/")
@PublicApi
public class StepPublicRestService {

    private final AttachmentService attachmentService;

    private AttachmentFactory attachmentFactory;

    private StepService stepService;

    private AttachmentHelper attachmentHelper;


    @Inject
    public StepPublicRestService(AttachmentService attachmentService, AttachmentFactory attachmentFactory, StepService stepService, AttachmentHelper attachmentHelper) {
        this.attachmentService = attachmentService;
        this.attachmentFactory = attachmentFactory;
        this.stepService = stepService;
        this.attachmentHelper = attachmentHelper;
    }

    @GET
    @Path("{stepIndex}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAttachments(@PathParam("testCaseKey") String testCaseKey,
                                   @PathParam("stepIndex") Integer stepIndex) {
        // The entity is dereferenced without a null check, so a null step would throw here and
        // reach the RuntimeException mapper as a 500.
        StepEntity stepEntity = stepService.getStepByTestCaseKeyAndStepIndex(testCaseKey, stepIndex);

        return Response.ok(attachmentFactory.create(stepEntity.getAttachments())).build();
    }

    @POST
    @Path("{stepIndex}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("testCaseKey") final String testCaseKey,
                               @PathParam("stepIndex") final int stepIndex, MultipartForm form)
            throws IOException {
        return createAttachment(testCaseKey, stepIndex, form);
    }

    private Response createAttachment(final String testCaseKey,
                                      final int stepIndex, MultipartForm form)
            throws IOException {
        // The helper returns null when the part, its name or its stream is missing, and that is
        // the only case that gives 400 here.
        AttachmentWriter attachmentWriter = attachmentHelper.validateAttachmentFile(form);

        if (attachmentWriter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(MessageObjectHelper.createMessageObject("The multipart form param 'file' is required."))
                    .build();
        }

        // The literal "id" is passed to the step service along with the writer, and the returned
        // map becomes the 201 body.
        Map<String, Object> attachmentFields = stepService.
                attachFileToStep(testCaseKey, stepIndex, attachmentWriter, "id");

        return Response.status(Response.Status.CREATED).entity(attachmentFields).build();

    }

}
