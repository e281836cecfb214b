/*
 * Creates and deletes permissions in bulk under /permission, passing each JSON body list straight
 * to PermissionService. Creation returns the service's result as the response body, and deletion
 * returns an empty 200 once the service call completes.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.PermissionService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/permission")
public class PermissionRestService {

    private PermissionService permissionService;

    public PermissionRestService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @POST
    @Path("/bulk/create")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createInBulk(List<Map<String, Object>> permissions) {
        return Response.ok(this.permissionService.create(permissions)).build();
    }

    @POST
    @Path("/bulk/delete")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteInBulk(List<Integer> permissionIds) {
        // A RuntimeException from delete skips the 200 and propagates out of the resource method.
        this.permissionService.delete(permissionIds);
        return Response.ok().build();
    }
}
