/*
 * Serves the /testresult REST endpoints for creating a test result and for uploading and listing
 * files attached to one. Creation first checks the DTO with DTOValidator and calls
 * TestResultPublicService only when no error is found; otherwise it answers 400 with the
 * validation result. Both upload paths, the plural /attachments and the singular /attachment,
 * share createAttachment. That method checks the multipart 'file' part, wraps its name and stream
 * in an AttachmentWriter from AttachmentService, and passes the writer to TestResultService to
 * attach it to the result. Listing reads the attachment entities from AttachmentService and
 * converts them with AttachmentFactory.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.service.TestResultService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.TestResultDTO;
import com.briledex.testmanager.service.publicservice.TestResultPublicService;
import com.briledex.testmanager.service.rest.publicapi.dto.factory.AttachmentFactory;
import com.briledex.testmanager.service.validation.DTOValidator;
import com.briledex.testmanager.service.validation.ValidationResult;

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

@Path("/testresult")
@PublicApi
public class TestResultPublicRestService {
    
    /**
     * Set once by the constructor. TestResultPublicService creates results, while
     * TestResultService is used here only to attach files.
     */
    private final DTOValidator dtoValidator;
    private final TestResultPublicService testResultPublicService;
    private final TestResultService testResultService;
    private final AttachmentService attachmentService;
    /**
     * Turns the attachment entity array into the response body of the listing endpoint.
     */
    private AttachmentFactory attachmentFactory;
    
    @Inject
    public TestResultPublicRestService(DTOValidator dtoValidator,
        TestResultPublicService testResultPublicService, TestResultService testResultService,
        AttachmentService attachmentService, AttachmentFactory attachmentFactory) {
        this.dtoValidator = dtoValidator;
        this.testResultPublicService = testResultPublicService;
        this.testResultService = testResultService;
        this.attachmentService = attachmentService;
        this.attachmentFactory = attachmentFactory;
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestResult(final TestResultDTO testResultDTO) throws Exception {
        // Validation runs before the create service, so an invalid DTO never reaches it. On
        // success, the 201 body is whatever createTestResult returns.
        ValidationResult validationResult = dtoValidator.validate(testResultDTO);
        if (validationResult.hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(validationResult)
                .build();
        }
        
        return Response.status(Response.Status.CREATED).entity(testResultPublicService.createTestResult(testResultDTO)).build();
    }
    
    @POST
    @Path("/{id}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") final int id, MultipartForm form) throws IOException {
        // The plural and singular upload paths both call createAttachment, so they accept the same
        // form and give the same response.
        return createAttachment(id, form);
    }
    
    @POST
    @Path("/{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFileLegacy(@PathParam("id") final int id, MultipartForm form) throws IOException {
        return createAttachment(id, form);
    }
    
    @GET
    @Path("/{id}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAttachments(@PathParam("id") final Integer testResultId) {
        // Attachments are looked up by the numeric test result id, and AttachmentFactory shapes
        // the array into the JSON body.
        AttachmentEntity[] attachments = attachmentService.getAllForTestResult(testResultId);
        return Response.ok(attachmentFactory.create(attachments)).build();
    }
    
    private Response createAttachment(@PathParam("id") int id, MultipartForm form) throws IOException {
        // Only the form part named 'file' is read; any other parts are ignored.
        FilePart filePart = form.getFilePart("file");
        // A missing part, a part without a name and a part without a stream all get the same 400
        // message. As a result, a writer is built only from an upload that has both a name and a
        // stream.
        if (filePart == null || filePart.getName() == null || filePart.getInputStream() == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(MessageObjectHelper.createMessageObject("The multipart form param 'file' is required."))
                .build();
        }
        
        AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream());
        // The literal "id" is passed through to the service together with the writer. The field
        // map it returns becomes the body of the 201 response.
        Map<String, Object> attachmentFields = testResultService.attachFileToTestResult(id, attachmentWriter, "id");
        return Response.status(Response.Status.CREATED).entity(attachmentFields).build();
    }
    
}
