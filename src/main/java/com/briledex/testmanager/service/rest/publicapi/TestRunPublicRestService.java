/*
 * Serves the /testrun REST endpoints for searching, creating, reading and deleting test runs,
 * recording test results against a run, and uploading and listing run attachments. Most calls go
 * to TestRunPublicService. Listing a run's results uses TestResultsByTestRunPublicService, and
 * attachments are stored through AttachmentService, with AttachmentFactory shaping the listing
 * output. Each call whose service returns a ServiceResult is checked for a validation error, which
 * becomes a 400 with the validation result as body. The shared processResponse always reports
 * success as 201, while search and updateLastTestResult do their own check so they can answer 200.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.TestResultDTO;
import com.briledex.testmanager.service.model.TestRunDTO;
import com.briledex.testmanager.service.publicservice.TestResultsByTestRunPublicService;
import com.briledex.testmanager.service.publicservice.TestRunPublicService;
import com.briledex.testmanager.service.rest.publicapi.dto.factory.AttachmentFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testrun")
@PublicApi
public class TestRunPublicRestService {
    
    /**
     * Set once by the constructor; this class keeps no per-request state of its own.
     */
    private final TestRunPublicService testRunPublicService;
    private final AttachmentService attachmentService;
    private final TestResultsByTestRunPublicService testResultsByTestRunPublicService;
    private AttachmentFactory attachmentFactory;
    
    @Inject
    public TestRunPublicRestService(TestRunPublicService testRunPublicService, AttachmentService attachmentService,
        TestResultsByTestRunPublicService testResultsByTestRunPublicService, AttachmentFactory attachmentFactory) {
        this.testRunPublicService = testRunPublicService;
        this.attachmentService = attachmentService;
        this.testResultsByTestRunPublicService = testResultsByTestRunPublicService;
        this.attachmentFactory = attachmentFactory;
    }
    
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchTestRuns(@QueryParam("query") String kqlQuery, @QueryParam("fields") String fields,
        @QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) {
        // Unlike the test plan search, fields goes straight into the service, which both searches
        // and renders the hits. startAt and maxResults are null when absent. The result is sent
        // unchanged with 200.
        ServiceResult serviceResult = testRunPublicService.search(kqlQuery, fields, startAt, maxResults);
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(serviceResult.getValidationResult())
                .build();
        }
        return Response.ok(serviceResult.getResult()).build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestRun(final TestRunDTO testRunDTO) throws Exception {
        // On success, processResponse answers 201 with the created run.
        return processResponse(testRunPublicService.createTestRun(testRunDTO));
    }
    
    @GET
    @Path("/{testRunKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRun(@PathParam("testRunKey") String testRunKey,
        @QueryParam("fields") String fields) {
        // Answers 200 with the service output for the key and optional fields filter. No
        // validation result is checked on this path.
        return Response.ok(testRunPublicService.getTestRun(testRunKey, fields)).build();
    }
    
    @POST
    @Path("/{testRunKey}/testresults")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestResults(final List<TestResultDTO> testResultsDTO,
        @PathParam("testRunKey") final String testRunKey,
        @QueryParam("userKey") final String userKey,
        @QueryParam("environment") final String environment) throws Exception {
        // The whole JSON array goes to the service in one call, together with the optional userKey
        // and environment query values, which are null when not given. A validation error gives
        // 400; otherwise the response is 201.
        return processResponse(testRunPublicService.createTestResults(testRunKey, testResultsDTO, userKey, environment));
    }
    
    @GET
    @Path("/{testRunKey}/testresults")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResultsByTestRun(@PathParam("testRunKey") final String testRunKey) {
        // Answers 200 with all results the service returns for the run key.
        return Response.ok(testResultsByTestRunPublicService.getAll(testRunKey)).build();
    }
    
    @POST
    @Path("/{testRunKey}/testcase/{testCaseKey}/testresult")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestResult(final TestResultDTO testResultDTO,
        @PathParam("testRunKey") final String testRunKey,
        @PathParam("testCaseKey") final String testCaseKey,
        @QueryParam("userKey") final String userKey,
        @QueryParam("environment") final String environment) throws Exception {
        // The run key and the test case key both come from the path. A single result is created
        // and reported as 201 on success.
        return processResponse(testRunPublicService.createTestResult(testResultDTO, testRunKey, testCaseKey, userKey, environment));
    }
    
    @PUT
    @Path("/{testRunKey}/testcase/{testCaseKey}/testresult")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLastTestResult(final TestResultDTO testResultDTO,
        @PathParam("testRunKey") final String testRunKey,
        @PathParam("testCaseKey") final String testCaseKey,
        @QueryParam("userKey") final String userKey,
        @QueryParam("environment") final String environment) throws Exception {
        // The check is done here rather than through processResponse because a successful update
        // answers 200, not 201.
        ServiceResult serviceResult = testRunPublicService.updateLastTestResult(testResultDTO, testRunKey, testCaseKey, userKey, environment);
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(serviceResult.getValidationResult())
                .build();
        }
        return Response.ok(serviceResult.getResult()).build();
    }
    
    @DELETE
    @Path("/{testRunKey}")
    public Response deleteTestRun(@PathParam("testRunKey") final String testRunKey) {
        // 204 is returned once deleteTestRun returns; nothing from the service is inspected.
        testRunPublicService.deleteTestRun(testRunKey);
        return Response.status(Response.Status.NO_CONTENT).build();
    }
    
    /**
     * Success is fixed at 201 Created, so this helper suits only calls that create something. An
     * endpoint that needs a different success status checks the ServiceResult itself.
     */
    private Response processResponse(ServiceResult serviceResult) {
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(serviceResult.getValidationResult())
                .build();
        }
        return Response.status(Response.Status.CREATED).entity(serviceResult.getResult()).build();
    }
    
    @GET
    @Path("/{testRunKey}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAttachments(@PathParam("testRunKey") final String testRunKey) {
        // Attachments are looked up by the run key, not by a numeric id. AttachmentFactory turns
        // the array into the JSON body.
        AttachmentEntity[] attachments = attachmentService.getAllForTestRun(testRunKey);
        return Response.ok(attachmentFactory.create(attachments)).build();
    }
    
    @POST
    @Path("/{testRunKey}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("testRunKey") final String testRunKey,
                               MultipartForm form) throws IOException {
        // Both this plural path and the singular /attachment path call createAttachment, so they
        // behave identically.
        return createAttachment(testRunKey, form);
    }
    
    @POST
    @Path("/{testRunKey}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFileLegacy(@PathParam("testRunKey") final String testRunKey,
                               MultipartForm form) throws IOException {
        return createAttachment(testRunKey, form);
    }
    
    private Response createAttachment(@PathParam("testRunKey") String testRunKey,
                                      MultipartForm form) throws IOException {
        // Only the 'file' part is read. A missing part, name or stream each lead to the same 400
        // message before any writer is created.
        FilePart filePart = form.getFilePart("file");
        if (filePart == null || filePart.getName() == null || filePart.getInputStream() == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(MessageObjectHelper.createMessageObject("The multipart form param 'file' is required."))
                .build();
        }
        
        // The writer is built from the upload's name and stream and handed to the run service
        // together with the run key. The literal "id" is passed through unchanged, and the
        // returned field map is sent with 201.
        AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream());
        Map<String, Object> attachmentFields = testRunPublicService.attachFileToTestRun(testRunKey, attachmentWriter, "id");
        return Response.status(Response.Status.CREATED).entity(attachmentFields).build();
    }
}
