/*
 * Exposes create, read, update and delete over HTTP for test case status option values, and every
 * method delegates to OptionValueService. Statuses are listed per project. New values are created
 * in the TEST_CASE_STATUS group. A delete carries a rule built from an optional status to move
 * references to. Updates identify values only by id or by the maps' contents, so they share the
 * service's generic update path.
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

@Path("/testcasestatus")
public class TestCaseStatusRestService {

    /**
     * This is the single collaborator, set once at construction; each request works only through
     * it.
     */
    private final OptionValueService optionValueService;

    public TestCaseStatusRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllTestCaseStatus(@QueryParam("projectId") int projectId) {
        // A missing projectId query parameter becomes 0 because the parameter is a primitive int.
        return Response.ok(optionValueService.getAllTestCaseStatus(projectId, true)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(APPLICATION_JSON)
    public Response updateTestCaseStatus(@PathParam("id") int id, Map<String, Object> statusFields) {
        // The field map is applied to the option value with this id, and the reply carries no
        // body.
        optionValueService.update(id, statusFields);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(APPLICATION_JSON)
    public Response updateTestCaseStatus(List<Map<String, Object>> statusFields) {
        // The bulk variant overloads the single update by parameter type; the list is passed whole
        // to updateAll.
        optionValueService.updateAll(statusFields);
        return Response.ok().build();
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestCaseStatus(Map<String, Object> statusFields) {
        // TEST_CASE_STATUS is what distinguishes this create from the priority one, which calls
        // the same method with a different group.
        return Response.ok(optionValueService.create(statusFields, OptionValueEntity.Group.TEST_CASE_STATUS)).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteTestCaseStatus(@PathParam("id") int id, @QueryParam("moveTo") Integer moveToStatusId) {
        // An absent moveTo arrives as null because the parameter is an Integer, and it is handed
        // unchanged to createDeleteTestCaseStatusRule.
        optionValueService.delete(id, OptionValueRules.createDeleteTestCaseStatusRule(moveToStatusId));
        return Response.ok().build();
    }

}
