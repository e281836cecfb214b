/*
 * Exposes /testcase: create, read, update, delete and search test cases through the test case
 * public service, list and upload attachments, and fetch the latest test result of a test case.
 * Create, update and search go through processResponse, which gives 400 with the validation result
 * on error and otherwise the chosen success status with the service result. Reads and delete
 * return the service output directly with no validation branch. Uploads are accepted at both
 * /attachments and /attachment, and the two share one helper.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.TestCaseService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.model.TestCaseDTO;
import com.briledex.testmanager.service.publicservice.TestCasePublicService;
import com.briledex.testmanager.service.publicservice.TestResultsByTestCasePublicService;
import com.briledex.testmanager.service.rest.publicapi.dto.factory.AttachmentFactory;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testcase")
@PublicApi
public class TestCasePublicRestService {

    private final TestCasePublicService testCasePublicService;
    private final TestCaseService testCaseService;
    private final AttachmentService attachmentService;
    private final TestResultsByTestCasePublicService testResultsByTestCasePublicService;

    private AttachmentFactory attachmentFactory;

    @Inject
    public TestCasePublicRestService(
            final TestCasePublicService testCasePublicService,
            final TestCaseService testCaseService,
            final AttachmentService attachmentService,
            final TestResultsByTestCasePublicService testResultsByTestCasePublicService,
            AttachmentFactory attachmentFactory) {
        this.testCasePublicService = testCasePublicService;
        this.testCaseService = testCaseService;
        this.attachmentService = attachmentService;
        this.testResultsByTestCasePublicService = testResultsByTestCasePublicService;
        this.attachmentFactory = attachmentFactory;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestCase(TestCaseDTO testCaseDTO) throws Exception {
        return processResponse(testCasePublicService.createTestCase(testCaseDTO), Response.Status.CREATED);
    }

    @PUT
    @Path("/{testCaseKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestCase(@PathParam("testCaseKey") final String testCaseKey,
                                   Map<String, Object> testCase) {
        ServiceResult serviceResult = testCasePublicService.updateTestCase(testCaseKey, new JsonModel(testCase));
        return processResponse(serviceResult, Response.Status.OK);
    }


    @GET
    @Path("/{testCaseKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCase(@PathParam("testCaseKey") String testCaseId, @QueryParam("fields") String fields) {

        Map<String, Object> testCase = testCasePublicService.getTestCase(testCaseId, fields);

        return Response.ok(testCase).build();
    }

    @GET
    @Path("/{testCaseKey}/attachments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAttachments(@PathParam("testCaseKey") String testCaseKey) {

        // The factory converts the attachment entities, so the response carries its representation
        // rather than the raw entities.
        AttachmentEntity[] attachments = attachmentService.getAllForTestCase(testCaseKey);

        return Response.ok(attachmentFactory.create(attachments)).build();
    }

    @GET
    @Path("/{testCaseKey}/testresult/latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestTestResult(@PathParam("testCaseKey") String testCaseKey) {
        Map<String, Object> lastTResultDTO = testResultsByTestCasePublicService.getLatest(testCaseKey);

        // A null map from the service is answered with 404 and no body; otherwise the map is
        // returned with 200.
        if (lastTResultDTO == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            return Response.ok(lastTResultDTO).build();
        }
    }

    @DELETE
    @Path("/{testCaseKey}")
    public Response deleteTestCase(@PathParam("testCaseKey") String testCaseKey) {

        // Deletion returns nothing to check, so any failure has to arrive as an exception. On a
        // normal return the answer is 204.
        testCasePublicService.deleteTestCase(testCaseKey);

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchTestCases(@QueryParam("query") final String kqlQuery,
                                    @QueryParam("fields") final String fields,
                                    @QueryParam("startAt") @DefaultValue("0") final Integer startAt,
                                    @QueryParam("maxResults") @DefaultValue("200") final Integer maxResults) {
        return processResponse(testCasePublicService.searchTestCases(kqlQuery, fields, startAt, maxResults), Response.Status.OK);
    }

    @POST
    @Path("/{testCaseKey}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("testCaseKey") final String testCaseKey, MultipartForm form)
            throws IOException, JSONException {
        return createAttachment(testCaseKey, form);
    }

    /**
     * This singular path behaves exactly like /attachments, since both call createAttachment.
     */
    @POST
    @Path("/{testCaseKey}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFileLegacy(@PathParam("testCaseKey") final String testCaseKey, MultipartForm form)
            throws IOException, JSONException {
        return createAttachment(testCaseKey, form);
    }

    private Response createAttachment(@PathParam("testCaseKey") String testCaseKey, MultipartForm form) throws IOException {
        FilePart filePart = form.getFilePart("file");
        if (filePart != null && filePart.getName() != null
                && filePart.getInputStream() != null) {
            Map<String, Object> attachmentFields = testCaseService.
                    attachFileToTestCase(testCaseKey,
                            attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream()), "id");

            return Response.status(Response.Status.CREATED).entity(attachmentFields).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(MessageObjectHelper.createMessageObject("The multipart form param 'file' is required.")).build();
        }
    }

    /**
     * A validation error gives 400 with the validation result. Otherwise the response uses
     * successStatus with the result as its body, for example CREATED for createTestCase and OK for
     * search and update.
     */
    private Response processResponse(ServiceResult serviceResult, Response.Status successStatus) {
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }

        return Response.status(successStatus).entity(serviceResult.getResult()).build();
    }

}
