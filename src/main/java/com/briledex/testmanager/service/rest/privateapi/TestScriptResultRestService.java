/*
 * Exposes /testscriptresult endpoints that update one step result by id, update many at once, and
 * attach an uploaded file to a step result. The JSON updates pass the raw field maps to
 * TestScriptResultService. The attachment call first wraps the multipart file part in a writer
 * from AttachmentService, then lets TestScriptResultService attach it and returns the attachment
 * fields it produces.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.service.TestScriptResultService;
import com.briledex.testmanager.service.attachment.AttachmentService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Manage Steps Execution REST Endpoint.
 */
@Path("/testscriptresult")
public class TestScriptResultRestService {

    private TestScriptResultService testScriptResultService;
    private AttachmentService attachmentService;

    public TestScriptResultRestService(TestScriptResultService testScriptResultService, AttachmentService attachmentService) {
        this.testScriptResultService = testScriptResultService;
        this.attachmentService = attachmentService;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{id}")
    public Response updateTestScriptResult(@PathParam("id") int id, Map<String, Object> testScriptResult) {
        testScriptResultService.updateTestScriptResult(id, testScriptResult);
        return Response.ok().build();
    }

    /**
     * This bulk PUT has no path of its own, so it answers at the class path itself, while the
     * single update needs an id segment.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestScriptResults(List<Map<String, Object>> testScriptResults) {
        testScriptResultService.updateTestScriptResults(testScriptResults);
        return Response.ok().build();
    }

    @POST
    @Path("{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") int id, @MultipartFormParam("file") FilePart filePart) throws IOException {
        // Opening the part's input stream can throw IOException, which the method declares rather
        // than handles; the writer is built first because it is an argument to the service call.
        Map<String, Object> attachmentFields = testScriptResultService.attachFileToTestScriptResult(id,
                attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream()));
        return Response.ok(attachmentFields).build();
    }
}
