/*
 * Drives a multi-step file import under /import. The upload endpoint hands the multipart file to
 * ImportService. The mapping and import endpoints each receive an ImportConfig, locate the stored
 * file through AttachmentService using its attachmentId, and pass the file together with the
 * config to ImportService. The import endpoint returns only the import's ID, which the status
 * endpoint takes as its path parameter, so clients poll progress by that number.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.filetransformer.EmptyFileException;
import com.zaldaria.atm.fileimporter.filetransformer.UnparseableFileException;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.model.activeobjects.TestCaseImport;
import com.briledex.testmanager.service.ImportService;
import com.briledex.testmanager.service.attachment.AttachmentService;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/import")
public class ImportRestService {

    private final AttachmentService attachmentService;
    private final ImportService importService;

    public ImportRestService(AttachmentService attachmentService, ImportService importService) {
        this.attachmentService = attachmentService;
        this.importService = importService;
    }

    // 1. Upload the file to be imported as a form field
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{appId}/uploadfile")
    public Response uploadFileToBeImported(
            @PathParam("appId") String appId,
            @QueryParam("projectid") int projectId,
            @MultipartFormParam("file") FilePart filePart) throws IOException {

        // After logging, empty or unparseable uploads become a 500 response carrying the
        // exception's message map; an IOException is declared rather than caught, so it reaches
        // the JAX-RS runtime.
        try {
            return Response.ok(importService.uploadFile(filePart, appId, projectId)).build();
        } catch (EmptyFileException | UnparseableFileException e) {
        	PrivateRestServiceExceptionHandler.logException(e);
            return Response.serverError().entity(e.buildMessageMap()).build();
        }
    }

    // 2. Get field mappings of the uploaded file
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{appId}/fieldmappings")
    public Response getFieldMappings(@PathParam("appId") String appId, ImportConfig importConfig) throws Exception {
        // The file is resolved from the attachment named in the config, so the ImportConfig must
        // carry the attachmentId of a file already stored as an attachment; any failure in that
        // lookup propagates as an exception.
        File file = attachmentService.createAttachmentReader(importConfig.attachmentId).getAttachmentFile();
        return Response.ok(importService.getFieldMappings(file, importConfig)).build();
    }

    // 3. Get data mappings of the uploaded file
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{appId}/datamappings")
    public Response createDataMappings(@PathParam("appId") String appId, ImportConfig importConfig) throws Exception {
        // The attachment lookup is the same as in the field-mapping step; only the ImportService
        // method called differs.
        File file = attachmentService.createAttachmentReader(importConfig.attachmentId).getAttachmentFile();
        return Response.ok(importService.getDataMappings(file, importConfig)).build();
    }

    // 4. Actually import file contents
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importFile(ImportConfig importConfig) throws Exception {
        File file = attachmentService.createAttachmentReader(importConfig.attachmentId).getAttachmentFile();
        // The TestCaseImport entity is reduced to its ID in the response, so callers follow the
        // import by passing that ID to getImportStatus.
        TestCaseImport testCaseImport = importService.importFile(file, importConfig);
        return Response.ok(testCaseImport.getID()).build();
    }

    // 5. get current import status
    @GET
    @Path("/{importId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getImportStatus(@PathParam("importId") int importId) throws Exception {
        // The status is whatever ImportService reports for that ID, serialized as JSON.
        return Response.ok(importService.getImportStatus(importId)).build();
    }
}
