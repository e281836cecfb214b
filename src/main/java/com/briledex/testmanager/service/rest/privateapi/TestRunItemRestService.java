/*
 * Exposes one PUT endpoint that hands a bulk-save request for test run items to
 * TestRunItemsBulkSaveService. It turns the returned ValidationResult into a 400 response that
 * carries that result, or into an empty 200 when there is no error.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.testrunitem.TestRunItemsBulkSaveDTO;
import com.briledex.testmanager.service.testrunitem.TestRunItemsBulkSaveService;
import com.briledex.testmanager.service.validation.ValidationResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/testrunitem")
public class TestRunItemRestService {

    private TestRunItemsBulkSaveService testRunItemsBulkSaveService;

    public TestRunItemRestService(TestRunItemsBulkSaveService testRunItemsBulkSaveService) {
        this.testRunItemsBulkSaveService = testRunItemsBulkSaveService;
    }

    @PUT
    @Path("/bulk/save")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response bulkSaveTestRunItems(TestRunItemsBulkSaveDTO testRunItemsBulkSaveDTO){
        ValidationResult validationResult = testRunItemsBulkSaveService.save(testRunItemsBulkSaveDTO);
        // On error the whole ValidationResult becomes the 400 body, so the client sees every
        // reported problem.
        if(validationResult.hasError()){
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(validationResult)
                    .build();
        }
        return Response.ok().build();
    }
}
