/*
 * Serves test results at /testresult. TestResultService handles create, read, update and
 * attachments, while TestResultStatusChecker and TestResultScriptMerger report and apply
 * test-script changes. TestExecutionFacade handles validated bulk deletion. The instance holds
 * only these final collaborators and keeps no per-request state. Updates return 200 with no body,
 * creation answers 201, and deletion returns 400 with the validation result when the facade
 * rejects the ids.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testexecution.TestExecutionFacade;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.service.TestResultScriptMerger;
import com.briledex.testmanager.service.TestResultService;
import com.briledex.testmanager.service.TestResultStatusChecker;
import com.briledex.testmanager.service.attachment.AttachmentService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testresult")
public class TestResultRestService {

    private final TestResultService testResultService;
    private final AttachmentService attachmentService;
    private final TestResultStatusChecker testResultStatusChecker;
    private final TestResultScriptMerger testResultScriptMerger;
    private final TestExecutionFacade testExecutionFacade;

    public TestResultRestService(TestResultService testResultService,
                                 AttachmentService attachmentService,
                                 TestResultStatusChecker testResultStatusChecker,
                                 TestResultScriptMerger testResultScriptMerger,
                                 TestExecutionFacade testExecutionFacade) {
        this.testResultService = testResultService;
        this.attachmentService = attachmentService;
        this.testResultStatusChecker = testResultStatusChecker;
        this.testResultScriptMerger = testResultScriptMerger;
        this.testExecutionFacade = testExecutionFacade;
    }

    /**
     * Responds 201 CREATED with whatever the service returns for the new result as the body.
     */
    @SuppressWarnings("unused")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestResult(Map<String, Object> testResult) {
        return Response.status(Response.Status.CREATED).entity(testResultService.createTestResult(testResult)).build();
    }

    /**
     * The path id is passed to the service together with the field map, and the response is 200
     * with no body.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}")
    public Response updateTestResult(@PathParam("id") int id, Map<String, Object> testResult) {
        testResultService.updateTestResult(id, testResult);

        return Response.ok().build();
    }

    /**
     * This is the same upload flow as for plans, except that the service takes a third argument,
     * which is always null here.
     */
    @SuppressWarnings("unused")
    @POST
    @Path("{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") int id, @MultipartFormParam("file") FilePart filePart) throws IOException {
        Map<String, Object> attachmentFields =  testResultService.attachFileToTestResult(
                id,
                attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream()),
                null);

        return Response.ok(attachmentFields).build();
    }

    /**
     * A PUT on the root updates a list of result maps in one service call.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestResults(List<Map<String, Object>> testResults) {
        testResultService.updateTestResults(testResults);

        return Response.ok().build();
    }

    /**
     * The path segment is passed to the service as a string, shaped by the optional fields
     * selector.
     */
    @SuppressWarnings("Duplicates")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}")
    public Response getTestResult(@PathParam("id") String idOrKey,
                                 @QueryParam("fields") String fields) {

        Map<String, Object> testResult = testResultService.getTestResult(idOrKey, fields);

        return Response.ok(testResult).build();
    }

    /**
     * Looks up results tied to the issue given as a string query parameter, shaped by fields.
     */
    @SuppressWarnings("Duplicates")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/impactedbyissue")
    public Response getTestResultImpactedByIssue(@QueryParam("issueId") String issueId,
                                                 @QueryParam("fields") String fields) {

        return Response.ok(testResultService.getTestResultsImpactedByIssue(issueId, fields)).build();
    }

    /**
     * Wraps the checker's boolean in a single-key JSON object, for example {"hasChanges": true}.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}/testscriptstatus")
    public Response getTestScriptStatus(@PathParam("id") int id) {

        return Response.ok(new HashMap<String, Object>() {{
            put("hasChanges", testResultStatusChecker.isTestResultScriptOutdated(id));
        }}).build();
    }

    /**
     * Asks the merger to update the scripts of this result and returns its output as the body.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}/updatetestscripts")
    public Response updateTestScripts(@PathParam("id") int testResultId) {
        return Response.ok(testResultScriptMerger.updateTestScripts(testResultId)).build();
    }

    /**
     * Deletion is a POST to bulk/delete so that the id list can travel as a JSON body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("bulk/delete")
    public Response deleteTestResult(List<Integer> ids){
        // This ServiceResult is the facade's validator type, not the one the plan resource uses.
        // When isValid is false, the body is the validation result with 400; otherwise it is the
        // facade's result with 200.
        ServiceResult serviceResult = testExecutionFacade.deleteWithValidation(ids);
        if (!serviceResult.isValid()){
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(serviceResult.getValidationResult())
                    .build();
        } else {
            return Response.ok(serviceResult.getResult()).build();
        }
    }

}
