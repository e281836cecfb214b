/*
 * Serves the REST endpoints for the attachments of a single step of a test result, addressed as
 * /testresult/{id}/step/{index}. Listing loads the step's script result entity through
 * TestScriptResultService and converts its attachments with AttachmentFactory. Uploading goes
 * through AttachmentHelper, which returns an AttachmentWriter for the form or null. Only a
 * non-null writer is passed on to TestScriptResultService, together with the result id and the
 * step index.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.TestScriptResultService;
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

@Path("/testresult/{id}/step")
@PublicApi
public class TestScriptResultPublicRestService {
    
    private final AttachmentService attachmentService;
    private AttachmentFactory attachmentFactory;
    private final TestScriptResultService testScriptResultService;
    private AttachmentHelper attachmentHelper;
    
    @Inject
    public TestScriptResultPublicRestService(AttachmentService attachmentService,
        AttachmentFactory attachmentFactory, TestScriptResultService testScriptResultService,
        AttachmentHelper attachmentHelper) {
        this.attachmentService = attachmentService;
        this.attachmentFactory = attachmentFactory;
        this.testScriptResultService = testScriptResultService;
        this.attachmentHelper = attachmentHelper;
    }
    
    @GET
    @Path("/{index}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAttachments(@PathParam("id") final int testResultId,
        @PathParam("index") final Integer index) {
        // The step is found by test result id and index. Its attachments are read from the
        // returned entity itself rather than through AttachmentService.
        TestScriptResultEntity testScriptResult = testScriptResultService.getTestScriptResult(testResultId, index);
        return Response.ok(attachmentFactory.create(testScriptResult.getAttachments())).build();
    }
    
    @POST
    @Path("/{index}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") int testResultId, @PathParam("index") int stepIndex, MultipartForm form) throws IOException {
        // The plural and singular upload paths share createAttachment and give the same response.
        return createAttachment(testResultId, stepIndex, form);
    }
    
    @POST
    @Path("/{index}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFileLegacy(@PathParam("id") int testResultId, @PathParam("index") int stepIndex, MultipartForm form) throws IOException {
        return createAttachment(testResultId, stepIndex, form);
    }
    
    private Response createAttachment(@PathParam("id") int testResultId, @PathParam("index") int stepIndex, MultipartForm form) throws IOException {
        // Here the form check is done by AttachmentHelper rather than inline. Whenever it returns
        // null, the request is answered with 400 and the same 'file' message the other upload
        // endpoints use.
        AttachmentWriter attachmentWriter = attachmentHelper.validateAttachmentFile(form);
        if (attachmentWriter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(MessageObjectHelper.createMessageObject("The multipart form param 'file' is required."))
                .build();
        }
        // The step index and the literal "id" are passed through with the writer, and the returned
        // field map becomes the 201 body.
        Map<String, Object> attachmentFields = testScriptResultService.attachFileToTestScriptResult(testResultId, stepIndex, attachmentWriter, "id");
        return Response.status(Response.Status.CREATED).entity(attachmentFields).build();
    }
}
