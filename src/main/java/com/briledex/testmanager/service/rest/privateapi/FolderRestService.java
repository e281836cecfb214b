/*
 * Manages folders under /folder through FolderService. Four POST paths create folders that differ
 * only in the FolderType passed to the service, and each replies 201 with the service's result.
 * Reads take a fields string, a PUT on the collection updates many folders from a JSON array, and
 * delete removes one folder by id. Updates and deletes reply with an empty 200.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.service.FolderService;

import java.util.List;
import java.util.Map;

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

@Path("/folder")
public class FolderRestService {

    private final FolderService folderService;
    
    public FolderRestService(FolderService folderService) {
        this.folderService = folderService;
    }

    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFolder(@PathParam("id") int id, @QueryParam("fields") String fields) {
        // fields is forwarded as given and is null when the query parameter is absent.
        return Response.ok(folderService.getFolder(id, fields)).build();
    }
    
    @POST
    @Path("/testcase")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTestCaseFolder(Map<String,Object> folderFields) {
        // As with the other create endpoints, ok() first sets 200 with the entity, and
        // status(CREATED) then changes it to 201.
        return Response.ok(folderService.createFolder(folderFields, FolderEntity.FolderType.TEST_CASE)).status(Response.Status.CREATED).build();
    }

    @POST
    @Path("/testplan")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTestPlanFolder(Map<String,Object> folderFields) {
        // The /testplan path maps to the TEST_SET type, so the URL and the enum use different
        // words for the same kind of folder.
        return Response.ok(folderService.createFolder(folderFields, FolderEntity.FolderType.TEST_SET)).status(Response.Status.CREATED).build();
    }

    @POST
    @Path("/testrun")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTestRunFolder(Map<String,Object> folderFields) {
        return Response.ok(folderService.createFolder(folderFields, FolderEntity.FolderType.TEST_RUN)).status(Response.Status.CREATED).build();
    }

    @POST
    @Path("/savedreport")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createSavedReportFolder(Map<String,Object> folderFields) {
        return Response.ok(folderService.createFolder(folderFields, FolderEntity.FolderType.SAVED_REPORT)).status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response update(Map<String, Object> folderFields, @PathParam("id") int id) {
        folderService.updateFolder(folderFields);
        return Response.ok().build();
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateFolders(List<Map<String, Object>> folders) {
        // This bulk update is bound to PUT on /folder itself with no id segment, so JAX-RS routes
        // here only when the path has no trailing id; otherwise the {id} method above handles it.
        folderService.updateFolders(folders);
        return Response.ok().build();
    }
    
    @DELETE
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response delete(@PathParam("id") int id) {
        // The delete replies with an empty 200 regardless of what deleteFolder does, and any
        // exception it throws propagates.
        folderService.deleteFolder(id);
        return Response.ok().build();
    }

}
