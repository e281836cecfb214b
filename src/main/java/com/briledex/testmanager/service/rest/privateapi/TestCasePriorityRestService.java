/*
 * Exposes create, read, update and delete over HTTP for test case priority option values, and
 * every method passes its work to the shared OptionValueService. Reads are scoped by project.
 * Creation tags the new value with the TEST_CASE_PRIORITY group. Deletion hands the service a rule
 * built from an optional replacement priority id. Single and bulk updates pass only ids and field
 * maps, so the group is not restated on update.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.rules.OptionValueRules;
import com.briledex.testmanager.service.OptionValueService;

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

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/testcasepriority")
public class TestCasePriorityRestService {

    /**
     * This is the only dependency, and it is fixed at construction; no per-request state is kept.
     */
    private final OptionValueService optionValueService;

    public TestCasePriorityRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTestCasePriorities(@QueryParam("projectId") int projectId) {
        // projectId is a primitive int, so a request that omits it reaches the service as 0
        // instead of being rejected.
        return Response.ok(optionValueService.getAllTestCasePrioritiesByProject(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(APPLICATION_JSON)
    public Response updateTestCasePriority(@PathParam("id") int id, Map<String, Object> priorityFields) {
        optionValueService.update(id, priorityFields);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(APPLICATION_JSON)
    public Response updateTestCasePriorities(List<Map<String, Object>> priorityFields) {
        // The whole list of field maps goes to updateAll in one call, and once that returns the
        // reply is an empty 200.
        optionValueService.updateAll(priorityFields);
        return Response.ok().build();
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestCasePriority(Map<String, Object> priorityFields) {
        // The group constant is what marks the created option value as a priority; the status
        // endpoint makes the same create call with TEST_CASE_STATUS.
        return Response.ok(optionValueService.create(priorityFields, OptionValueEntity.Group.TEST_CASE_PRIORITY)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteTestCasePriority(@PathParam("id") int id, @QueryParam("moveTo") Integer moveToPriorityId) {
        // moveTo is a boxed Integer, so when it is omitted null is passed into
        // createDeleteTestCasePriorityRule, and that rule decides how the case is handled.
        optionValueService.delete(id, OptionValueRules.createDeleteTestCasePriorityRule(moveToPriorityId));
        return Response.ok().build();
    }

}
