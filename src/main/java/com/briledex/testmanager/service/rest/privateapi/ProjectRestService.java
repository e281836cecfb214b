/*
 * Serves project-scoped reads and a few writes under /project/. Each method turns path and query
 * values into one call on a field-injected service and wraps the result in a 200 JSON response.
 * The methods share no state beyond those services and need no call order. Most handlers forward
 * values unchanged; the exceptions are the POST test case query, which parses numeric strings, the
 * upload, which persists a multipart file, and export, which builds a file, stores it as a
 * temporary attachment and returns only its id, with separate 204 and 400 outcomes.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.tm4j.automation.exception.EmptyZipFileException;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.CustomFieldService;
import com.briledex.testmanager.service.FilterService;
import com.briledex.testmanager.service.FolderService;
import com.briledex.testmanager.service.LabelService;
import com.briledex.testmanager.service.OptionValueService;
import com.briledex.testmanager.service.PermissionService;
import com.briledex.testmanager.service.ProjectService;
import com.briledex.testmanager.service.TestCaseService;
import com.briledex.testmanager.service.TestPlanService;
import com.briledex.testmanager.service.TestRunService;
import com.briledex.testmanager.service.TraceLinkTypeService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.model.FolderDTO;
import com.briledex.testmanager.service.model.ServiceResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

@Path("/project/")
public class ProjectRestService {

    /**
     * The services are injected into fields rather than through a constructor, so they stay null
     * if the class is built outside the injecting container.
     */
    @Inject
    private FolderService folderService;

    @Inject
    private TestCaseService testCaseService;

    @Inject
    private TestPlanService testPlanService;

    @Inject
    private TestRunService testRunService;

    @Inject
    private OptionValueService optionValueService;

    @Inject
    private LabelService labelService;

    @Inject
    private AttachmentService attachmentService;

    @Inject
    private CustomFieldService customFieldService;

    @Inject
    private ProjectService projectService;

    @Inject
    private PermissionService permissionService;

    @Inject
    private FilterService filterService;

    @Inject
    private TraceLinkTypeService traceLinkTypeService;

    @GET
    @Path("/all")
    @Produces("application/json")
    public Response allProjects() {
        // This endpoint is at /project/all, separate from getActiveProjects, which answers the
        // bare /project/ path; both return the service's result unchanged.
        return Response .ok(projectService.allProjects())
                        .build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/")
    public Response getProject(@PathParam("projectId") int projectId) {
        // projectId binds from the path as a primitive int, so JAX-RS rejects a non-numeric
        // segment before this method runs.
        return Response .ok(projectService.getProject(projectId))
                        .build();
    }

    @GET
    @Produces("application/json")
    public Response getActiveProjects() {
        return Response .ok(projectService.getActiveProjects())
                        .build();
    }

    @PUT
    @Produces("application/json")
    @Path("{projectId}/")
    public Response updateProject(@PathParam("projectId") int projectId, Map<String, Object> fields) throws InterruptedException {
        // Updates the project from a field map and returns an empty 200. An InterruptedException
        // from the service is checked, so it propagates rather than going through the
        // RuntimeException mapper.
        this.projectService.updateProject(projectId, fields);
        return Response.ok().build();
    }

    @GET
    @Path("{projectId}/foldertree/testplan")
    @Produces("application/json")
    public Response getTestPlanFolderTree(@PathParam("projectId") int projectId) {
        // The test plan tree is read with FolderType.TEST_SET, while each sibling tree endpoint
        // uses the type that matches its path.
        FolderDTO folderTree = this.folderService.getFolderTreeAccumulated(projectId, FolderEntity.FolderType.TEST_SET);
        return Response.ok(folderTree).build();
    }

    @GET
    @Path("{projectId}/foldertree/testcase")
    @Produces("application/json")
    public Response getTestCaseFolderTree(@PathParam("projectId") int projectId) {
        FolderDTO folderTree = this.folderService.getFolderTreeAccumulated(projectId, FolderEntity.FolderType.TEST_CASE);
        return Response.ok(folderTree).build();
    }

    @GET
    @Path("{projectId}/foldertree/testrun")
    @Produces("application/json")
    public Response getTestRunFolderTree(@PathParam("projectId") int projectId) {
        FolderDTO folderTree = this.folderService.getFolderTreeAccumulated(projectId, FolderEntity.FolderType.TEST_RUN);
        return Response.ok(folderTree).build();
    }

    @GET
    @Path("{projectId}/foldertree/savedreport")
    @Produces("application/json")
    public Response getReportFolderTree(@PathParam("projectId") int projectId) {
        FolderDTO folderTree = this.folderService.getFolderTreeAccumulated(projectId, FolderEntity.FolderType.SAVED_REPORT);
        return Response.ok(folderTree).build();
    }

    @GET
    @Path("{projectId}/testcases")
    @Produces("application/json")
    public Response getTestCases(@PathParam("projectId") int projectId, @QueryParam("fields") String fields,
                                 @QueryParam("query") String query, @QueryParam("folderId") Integer folderId,
                                 @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit,
                                 @QueryParam("callbackUrl") String callbackUrl,
                                 @QueryParam("fullSteps") boolean fullSteps,
                                 @QueryParam("archived") @DefaultValue("false") Boolean archived)
            throws InterruptedException {

        // In the GET form, fullSteps is a primitive and so false when omitted, archived defaults
        // to false through @DefaultValue, and null fills the position where the POST form passes
        // its excludedIds value.
        return Response .ok(testCaseService.getAllTestCases(projectId, fields, query, folderId, offset, limit, callbackUrl, null, fullSteps, archived))
                        .build();
    }

    @POST
    @Path("{projectId}/testcases")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getTestCases(@PathParam("projectId") int projectId, Map<String, String> params)
            throws InterruptedException {

        // Numeric params arrive as strings, so {"folderId":"12"} gives 12 and a missing key gives
        // null. A non-numeric value makes parseInt throw NumberFormatException, which is a
        // RuntimeException.
        Integer folderId = params.get("folderId") != null ? Integer.valueOf(Integer.parseInt(params.get("folderId").toString())) : null;
        Integer offset = params.get("offset") != null ? Integer.valueOf(Integer.parseInt(params.get("offset").toString())) : null;
        Integer limit = params.get("limit") != null ? Integer.valueOf(Integer.parseInt(params.get("limit").toString())) : null;

        // Unlike the GET form, this form always passes false for fullSteps and archived, and it
        // forwards excludedIds as the raw string from the body.
        return Response .ok(testCaseService.getAllTestCases(projectId, params.get("fields"), params.get("query"), folderId, offset, limit, params.get("callbackUrl"), params.get("excludedIds"), false, false))
                        .build();
    }

    @GET
    @Path("{projectId}/testplans")
    @Produces("application/json")
    public  Response getTestPlans(@PathParam("projectId") int projectId,
                                  @QueryParam("fields") String fields) {

        // fields is null when omitted and reaches the service as is, and the returned list of maps
        // goes back unchanged.
        List<Map<String, Object>> allTestPlans = testPlanService.getAllTestPlans(projectId, fields);
        return Response.ok(allTestPlans).build();
    }

    @GET
    @Path("{projectId}/testruns")
    @Produces("application/json")
    public Response getTestRuns(@PathParam("projectId") int projectId,
                                @QueryParam("fields") String fields,
                                @QueryParam("folderId") Integer folderId) {

        // This endpoint always passes null as the second argument, and folderId stays null when
        // its query parameter is absent.
        return Response .ok(testRunService.getAllTestRuns(projectId, null, folderId, fields))
                        .build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testrunstatus")
    public Response getAllTestRunStatus(@PathParam("projectId") int projectId) {
        // Most option endpoints below pass projectId with a constant false; the not-executed
        // status takes only the project, and the category list takes no argument.
        return Response.ok(optionValueService.getAllTestRunStatus(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testresultstatus/notexecuted")
    public Response getNotExecutedTestResultStatus(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getNotExecutedTestResultStatus(projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testresultstatus")
    public Response getAllTestResultStatus(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllTestResultStatus(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testcasestatus")
    public Response getAllTestCaseStatus(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllTestCaseStatus(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testplanstatus")
    public Response getAllTestPlanStatus(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllTestPlanStatus(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testcasepriority")
    public Response getAllTestCasePriorities(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllTestCasePrioritiesByProject(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/testcasecategory")
    public Response getAllTestCaseCategories() {
        // No argument reaches the service, so the {projectId} segment affects routing only.
        return Response.ok(optionValueService.getAllTestCaseCategories()).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/environments")
    public Response getAllEnvironments(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllEnvironments(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/iterations")
    public Response getAllIterations(@PathParam("projectId") int projectId) {
        return Response.ok(optionValueService.getAllIterations(projectId, false)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/labels")
    public Response getAllLabels(@PathParam("projectId") int projectId,
                                 @QueryParam("nameLike") String nameLike) {
        // nameLike is null when omitted and is passed through, leaving the matching of names to
        // LabelService.
        return Response.ok(labelService.getLabelsByName(projectId, nameLike)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/testcase")
    public Response getAllTestCaseCustomFields(@PathParam("projectId") int projectId) {
        // The customfields endpoints differ only in the CustomFieldCategory passed with the
        // project: TEST_CASE, TEST_STEP, TEST_EXECUTION, TEST_PLAN, TEST_RUN or FOLDER, chosen by
        // the last path segment.
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.TEST_CASE, projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/teststep")
    public Response getAllTestStepCustomFields(@PathParam("projectId") int projectId) {
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.TEST_STEP, projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/testexecution")
    public Response getAllTestExecutionCustomFields(@PathParam("projectId") int projectId) {
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.TEST_EXECUTION, projectId))
                .build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/testplan")
    public Response getAllTestPlanCustomFields(@PathParam("projectId") int projectId) {
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.TEST_PLAN, projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/testrun")
    public Response getAllTestRunCustomFields(@PathParam("projectId") int projectId) {
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.TEST_RUN, projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/customfields/folder")
    public Response getAllFolderCustomFields(@PathParam("projectId") int projectId) {
        return Response.ok(
                customFieldService.getCustomFields(CustomFieldEntity.CustomFieldCategory.FOLDER, projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/permissions")
    public Response getAllPermissions(@PathParam("projectId") int projectId) {
        // Returns the service's permission data for the project as JSON, with no further shaping.
        return Response.ok(this.permissionService.getAllPermissions(projectId)).build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/filter")
    public Response getAllFilters(@PathParam("projectId") int projectId,
                                  @QueryParam("fields") String fields) {

        // Delegates to the filter lookup for the current user and passes the optional fields
        // selection unchanged.
        return Response.ok(filterService.getFiltersForCurrentUser(projectId, fields)).build();
    }

    @POST
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @Path("{projectId}/attachment")
    public Response attachFile(@PathParam("projectId") int projectId,
                               @MultipartFormParam("file") FilePart filePart) throws IOException {
        // The multipart part must be named file. Its name becomes the attachment name, the
        // attachment writer consumes its stream, and persist stores the entity for the given
        // project. A checked IOException propagates and is not one of the RuntimeException cases
        // the package's mapper handles.
        AttachmentEntity attachmentEntity = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream()).persist(projectId);

        // A new EntityMapper converts the stored entity into the response body.
        return Response .ok(new EntityMapper().mapFields(attachmentEntity))
                        .build();
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("{projectId}/export")
    public Response exportSelectedTestCases(@PathParam("projectId") int projectId,
                                            Integer[] testCasesIds,
                                            @QueryParam("format") String format,
                                            @QueryParam("timezoneOffset") Integer timezoneOffset) {

        // Export runs in three stages: build the file, stop on validation errors, then store the
        // file as a temporary attachment and return its id.
        ServiceResult<File> serviceResult;
        try {
            // An EmptyZipFileException ends the request with 204 No Content and no body, so it
            // never reaches the exception mapper.
            serviceResult = projectService.createFileFromTestCases(projectId, testCasesIds, format, timezoneOffset);
        } catch (EmptyZipFileException e) {
            return Response.noContent().build();
        }

        // Validation is checked before getResult is read, so a request with errors returns 400
        // with the validation result as its body and never touches the file.
        if (serviceResult.getValidationResult().hasError()) {
            return Response .status(Response.Status.BAD_REQUEST)
                            .entity(serviceResult.getValidationResult())
                            .build();
        }

        // It is declared outside the try and assigned exactly once inside it, and because the
        // catch always throws, it stays effectively final for the anonymous map below to capture.
        AttachmentEntity attachmentEntity;

        try {
            File       file           = serviceResult.getResult();
            // The file's own name becomes the attachment name, and persistTemporary takes no
            // project id, unlike persist in attachFile.
            attachmentEntity = attachmentService    .createAttachmentWriter(file.getName(), FileUtils.openInputStream(file))
                                                    .persistTemporary();
        } catch (IOException e) {
            // The method declares no checked exceptions, so the IOException is wrapped; as a
            // RuntimeException it falls into the 500 branch of the package's exception mapper.
            throw new RuntimeException(e);
        }

        // An anonymous HashMap subclass with an instance initializer builds the body, a JSON
        // object holding only the new attachment's id, for example {"id": 42}.
        return Response .ok(new HashMap<String, Object>() {
                                {
                                    put("id", attachmentEntity.getID());
                                }
                            })
                        .build();
    }

    @GET
    @Produces("application/json")
    @Path("{projectId}/roles")
    public Response getRoles(@PathParam("projectId") int projectId) {
        // Returns the project's roles from ProjectService unchanged.
        return Response.ok(projectService.getRoles(projectId)).build();
    }
}
