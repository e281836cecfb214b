/*
 * Serves one bulk option-value lookup: the ids arrive as the POST body, and the optional fields
 * query string goes with them to OptionValueService, whose result becomes the 200 JSON body.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.service.OptionValueService;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/optionvalue")
public class OptionValueRestService {

    private final OptionValueService optionValueService;

    public OptionValueRestService(OptionValueService optionValueService) {
        this.optionValueService = optionValueService;
    }

    @POST
    @Path("/bulk/get")
    @Produces("application/json")
    public Response getOptionValuesInBulk(List<Integer> ids, @QueryParam("fields") String fields) {
        return Response     .ok(this.optionValueService.getOptionValues(ids, fields))
                            .build();
    }

}
