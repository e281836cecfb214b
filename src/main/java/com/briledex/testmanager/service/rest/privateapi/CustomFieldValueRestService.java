/*
 * Creates and updates custom field values over REST by passing the JSON body map to
 * CustomFieldValueService and returning the map it produces.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.CustomFieldValueService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/customfieldvalue")
public class CustomFieldValueRestService {

    private CustomFieldValueService customFieldValueService;

    public CustomFieldValueRestService(CustomFieldValueService customFieldValueService) {
        this.customFieldValueService = customFieldValueService;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createCustomFieldValue(Map<String, Object> fields){
        // The whole body goes to the service as it is, and the returned map becomes the JSON reply
        // with status 200.
        Map<String, Object> customFieldValue = customFieldValueService.create(fields);
        return Response.ok(customFieldValue).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateCustomFieldValue(Map<String, Object> fields){
        // Only the body reaches the service. The {id} path segment selects this method but is not
        // bound to a parameter, so whatever identifies the value to update has to be inside
        // fields.
        Map<String, Object> customFieldValue = customFieldValueService.update(fields);
        return Response.ok(customFieldValue).build();
    }
}
