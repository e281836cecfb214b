/*
 * Exposes data sets over REST under /dataset, forwarding each request to the injected
 * DataSetService and wrapping its result in a JSON response. Listing is scoped by a projectId
 * query parameter, while single updates and deletes take the id from the path. The delete and
 * dependent-count endpoints work as a pair: a delete refused by a database integrity constraint
 * comes back as 403, and the count endpoint reports the number the service counts for a data set.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.DataSetService;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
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

@Path("/dataset")
public class DataSetRestService {

    private final DataSetService dataSetService;

    public DataSetRestService(DataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllDataSets(@QueryParam("projectId") int projectId) {
        // An absent projectId query parameter binds as 0, because JAX-RS gives a missing primitive
        // parameter its type's default value.
        return Response.ok(dataSetService.getAllDataSets(projectId)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createDataSet(Map<String,Object> dataSetFields) {
        return Response.ok(dataSetService.save(dataSetFields)).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateDataSet(@PathParam("id") int id, Map<String,Object> dataSetFields) {
        return Response.ok(dataSetService.update(id, dataSetFields)).build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTestCaseStatus(List<Map<String, Object>> dataSetFields){
        // The bulk update passes the whole JSON array to the service in one call, and the client
        // always gets an empty 200.
        dataSetService.updateAll(dataSetFields);
        return Response.ok().build();
    }

     @DELETE
     @Path("{id}")
     public Response deleteLabel(@PathParam("id") int id) {
         try {
             // Only an integrity-constraint violation is turned into a status code here; any other
             // exception from delete propagates out of this method.
             dataSetService.delete(id);
         } catch (SQLIntegrityConstraintViolationException e){
             // Handle foreign-key error
             return Response.status(Response.Status.FORBIDDEN).build();
         }
         return Response.ok().build();
     }

     @GET
     @Path("{id}/testcases/count")
     @Produces({MediaType.APPLICATION_JSON})
     public Response getDependentTestCasesCount(@PathParam("id") int dataSetId) {
         Integer dependentTestCasesCount = dataSetService.getDependentTestCasesCount(dataSetId);
         // The double-brace initializer builds an anonymous HashMap subclass holding one key, so
         // the body is an object such as {"dependentTestCasesCount": 3}.
         return Response.ok(new HashMap<String, Object>() {{
             put("dependentTestCasesCount", dependentTestCasesCount);
         }}).build();
     }
}
