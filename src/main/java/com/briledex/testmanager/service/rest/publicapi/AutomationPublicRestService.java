/*
 * Publishes /automation endpoints that hand an uploaded result file for a project to the
 * automation public service, in either a custom format or Cucumber output. A third endpoint
 * exports test cases as a zip. Both upload handlers share buildResponse, which gives 400 with the
 * validation result or 200 with the AutomationDTO. The export handler turns an empty-zip exception
 * into 204 and sends the file as an attachment named bdd-testcases.zip.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.zaldaria.tm4j.automation.dto.AutomationDTO;
import com.zaldaria.tm4j.automation.exception.EmptyZipFileException;
import com.zaldaria.tm4j.automation.service.AutomationPublicService;
import com.atlassian.annotations.PublicApi;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.service.model.ServiceResult;

import java.io.File;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/automation")
@PublicApi
public class AutomationPublicRestService {

    private AutomationPublicService automationPublicService;

    @Inject
    public AutomationPublicRestService(AutomationPublicService automationPublicService) {
        this.automationPublicService = automationPublicService;
    }

    @POST
    @Path("/execution/{projectKey}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeFromCustomFormatFile(
            @PathParam("projectKey") final String projectKey,
            @MultipartFormParam("file") final FilePart filePart,
            @QueryParam("autoCreateTestCases") @DefaultValue("false") final Boolean autoCreateTestCases) {

        // autoCreateTestCases is false when the query parameter is absent. The file part is passed
        // on with no null check in this method.
        ServiceResult<AutomationDTO> result =
                automationPublicService.forCustomFormatFiles(filePart, projectKey, autoCreateTestCases);
        return buildResponse(result);
    }

    @POST
    @Path("/execution/cucumber/{projectKey}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeFromCucumberFile(
            @PathParam("projectKey") final String projectKey,
            @MultipartFormParam("file") final FilePart filePart,
            @QueryParam("autoCreateTestCases") @DefaultValue("false") final Boolean autoCreateTestCases) {

        // Follows the same flow as the custom-format upload; only the service method called
        // differs.
        ServiceResult<AutomationDTO> result =
                automationPublicService.forCucumberFiles(filePart, projectKey, autoCreateTestCases);
        return buildResponse(result);
    }

    @GET
    @Path("/testcases")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    public Response getTestCasesBdd(@QueryParam("tql") final String tql) {

        // An empty export is answered with 204 No Content before any validation check.
        ServiceResult<File> result;
        try {
            result = automationPublicService.exportFeaturesFiles(tql);
        } catch (EmptyZipFileException e) {
            return Response.noContent().build();
        }

        // The error body is forced to JSON, because the method also declares multipart output and
        // this body is not a file.
        if (result.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(result.getValidationResult())
                    .build();
        }

        // The file goes out with a multipart content type and a Content-Disposition header, so
        // clients save it as bdd-testcases.zip.
        return Response.ok(result.getResult(), MediaType.MULTIPART_FORM_DATA)
                .header("Content-Disposition", "attachment; filename=\"bdd-testcases.zip\"")
                .build();
    }

    /**
     * A validation error wins over a result: the answer is 400 with the validation result even
     * when a DTO was also produced.
     */
    private Response buildResponse(ServiceResult<AutomationDTO> result) {
        if (result.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result.getValidationResult()).build();
        } else {
            return Response.ok(result.getResult()).build();
        }
    }
}
