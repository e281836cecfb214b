/*
 * Serves the default trace link type for each kind of linked item, namely test case, test run,
 * test plan and test result, through four GET endpoints under /tracelinktype/default. Each
 * endpoint fetches its entity from TraceLinkTypeDAO and turns it into JSON with a fresh
 * EntityMapper, so the four differ only in the DAO method they call.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/tracelinktype")
public class TraceLinkTypeRestService {
    private final TraceLinkTypeDAO traceLinkTypeDAO;

    @Inject
    public TraceLinkTypeRestService(TraceLinkTypeDAO traceLinkTypeDAO) {
        this.traceLinkTypeDAO = traceLinkTypeDAO;
    }

    @GET
    @Path("/default/testcase")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultTypeForTestCase() {
        TraceLinkTypeEntity traceLinkType = traceLinkTypeDAO.getDefaultTypeForTestCase();
        // mapFields is called with no FieldMatcher filter, so every field the mapper extracts is
        // returned, unlike the filtered mapping in TraceLinkRestService.
        return Response.ok(new EntityMapper().mapFields(traceLinkType)).build();
    }

    @GET
    @Path("/default/testrun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultTypeForTestRun() {
        TraceLinkTypeEntity traceLinkType = traceLinkTypeDAO.getDefaultTypeForTestRun();
        return Response.ok(new EntityMapper().mapFields(traceLinkType)).build();
    }

    @GET
    @Path("/default/testplan")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultTypeForTestPlan() {
        TraceLinkTypeEntity traceLinkType = traceLinkTypeDAO.getDefaultTypeForTestPlan();
        return Response.ok(new EntityMapper().mapFields(traceLinkType)).build();
    }

    @GET
    @Path("/default/testresult")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultTypeForTestResult() {
        TraceLinkTypeEntity traceLinkType = traceLinkTypeDAO.getDefaultTypeForTestResult();
        return Response.ok(new EntityMapper().mapFields(traceLinkType)).build();
    }
}
