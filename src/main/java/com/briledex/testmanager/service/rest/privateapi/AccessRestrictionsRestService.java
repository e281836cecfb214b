/*
 * Serves the access-restriction settings over REST for two fixed restriction rows, one named
 * "GlobalRestriction" and one named "ProjectConfigurationRestriction". Reading a whole restriction
 * and updating one by id go straight to AccessRestrictionsService. The group, role, bulk-rule and
 * permission endpoints first load the matching entity through ActiveObjects with the two private
 * loaders, then pass it to AccessRestrictionsService or UserRestrictionService. The loaders and
 * the name-based service calls use the same name strings, so renaming a row means changing both.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionEntity;
import com.briledex.testmanager.service.AccessRestrictionsService;
import com.briledex.testmanager.service.UserRestrictionService;
import com.briledex.testmanager.service.publicservice.CommonServices;

import java.util.HashMap;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

@Path("/accessrestrictions")
public class AccessRestrictionsRestService {

    /**
     * Used only by the two private loaders, which query restriction rows by their NAME column.
     */
    private final ActiveObjects activeObjects;
    private final CommonServices commonServices;
    private final AccessRestrictionsService accessRestrictionsService;
    private final UserRestrictionService userRestrictionService;

    @Inject
    public AccessRestrictionsRestService(@ComponentImport ActiveObjects activeObjects,
                                         CommonServices commonServices,
                                         AccessRestrictionsService accessRestrictionsService,
                                         UserRestrictionService userRestrictionService) {
        this.activeObjects = activeObjects;
        this.commonServices = commonServices;
        this.accessRestrictionsService = accessRestrictionsService;
        this.userRestrictionService = userRestrictionService;
    }

    @GET
    @Path("/global")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getGlobalAccessRestriction() {
        // This name must match the NAME value that loadGlobalAccessRestriction queries, so that
        // every global endpoint works on the same row.
        return Response.ok(accessRestrictionsService.getAccessRestrictionByName("GlobalRestriction")).build();
    }

    @GET
    @Path("/projectconfiguration")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getProjectConfigurationAccessRestriction() {
        return Response.ok(accessRestrictionsService.getAccessRestrictionByName("ProjectConfigurationRestriction")).build();
    }

    @PUT
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateAccessRestriction(@PathParam("id") int id,
                                            Map<String, Object> fields){
        // The id comes from the URL and the body map is passed on unchanged; the service decides
        // which keys it accepts and what it returns.
        return Response.ok(accessRestrictionsService.updateAccessRestriction(id, fields)).build();
    }

    @GET
    @Path("/global/groups")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getGlobalGroupAccessRestrictions() {
        // Because the entity is loaded first, a missing global row fails the request in the loader
        // before the service is called.
        AccessRestrictionEntity restriction = loadGlobalAccessRestriction();
        return Response.ok(accessRestrictionsService.getGroupAccessRestrictions(restriction)).build();
    }

    @GET
    @Path("/global/roles")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getGlobalRoleAccessRestrictions() {
        AccessRestrictionEntity restriction = loadGlobalAccessRestriction();
        return Response.ok(accessRestrictionsService.getRoleAccessRestrictions(restriction)).build();
    }

    @POST
    @Path("/global/bulk")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveGlobalProjectRestrictionsInBulk(List<Map<String, Object>> rules){
        final AccessRestrictionEntity restriction = loadGlobalAccessRestriction();
        // ok() starts the builder with status 200 and the entity, and the status call that follows
        // replaces 200 with 201 Created while keeping the entity as the body.
        return Response.ok(accessRestrictionsService.createAccessRestrictionRules(restriction, rules))
                .status(Response.Status.CREATED)
                .build();
    }

    @GET
    @Path("/projectconfiguration/userrestrictions")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getProjectConfigurationUserSettings() {
        AccessRestrictionEntity restriction = loadProjectConfigurationAccessRestriction();
        // The double-brace initializer builds a one-entry map, so the JSON is an object with a
        // single "hasPermission" key holding the service's answer for the current user's key
        // against the project-configuration restriction.
        return Response.ok(new HashMap<String, Object> () {{
            put("hasPermission", userRestrictionService.hasPermission(commonServices.getRemoteUserKey(), restriction));

        }}).build();
    }

    @GET
    @Path("/projectconfiguration/groups")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getProjectGroupAccessRestrictions() {
        AccessRestrictionEntity restriction = loadProjectConfigurationAccessRestriction();
        return Response.ok(accessRestrictionsService.getGroupAccessRestrictions(restriction)).build();
    }

    @GET
    @Path("/projectconfiguration/roles")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getProjectRoleAccessRestrictions() {
        AccessRestrictionEntity restriction = loadProjectConfigurationAccessRestriction();
        return Response.ok(accessRestrictionsService.getRoleAccessRestrictions(restriction)).build();
    }

    @POST
    @Path("/projectconfiguration/bulk")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveRestrictionsInBulk(List<Map<String, Object>> rules){
        final AccessRestrictionEntity restriction = loadProjectConfigurationAccessRestriction();
        // Same flow as the global bulk save, but the rules are attached to the
        // project-configuration restriction entity.
        return Response.ok(accessRestrictionsService.createAccessRestrictionRules(restriction, rules))
                .status(Response.Status.CREATED)
                .build();
    }

    @DELETE
    @Path("/accessrestrictionrule/{id}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deleteAccessRestrictionRule(@PathParam("id") int id) {
        // The id here is a rule id, not a restriction id, and the service's delete result is
        // returned as the body.
        return Response.ok(accessRestrictionsService.delete(id)).build();
    }

    /**
     * Finds the rows whose NAME equals "GlobalRestriction" and returns the first. At least one
     * such row must exist, because an empty result array makes the [0] index throw
     * ArrayIndexOutOfBoundsException and the request fails. When several rows match, only the
     * first one the query returns is used.
     */
    private AccessRestrictionEntity loadGlobalAccessRestriction() {
        return activeObjects.find(
                AccessRestrictionEntity.class,
                Query.select()
                        .where("NAME = ?", "GlobalRestriction")
        )[0];
    }

    /**
     * Same lookup as loadGlobalAccessRestriction for the "ProjectConfigurationRestriction" row,
     * with the same need for at least one matching row.
     */
    private AccessRestrictionEntity loadProjectConfigurationAccessRestriction() {
        return activeObjects.find(
                AccessRestrictionEntity.class,
                Query.select()
                        .where("NAME = ?", "ProjectConfigurationRestriction")
        )[0];
    }
}
