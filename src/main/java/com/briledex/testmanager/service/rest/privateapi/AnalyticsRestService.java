/*
 * Exposes the analytics switch of Tm4jAnalyticsService as a REST resource. GET reports whether
 * analytics is on, and PUT turns it on or off from a JSON body, then replies with the state read
 * back from the service after the change rather than echoing the input.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.Tm4jAnalyticsService;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/analytics")
public class AnalyticsRestService {

    @Inject
    private Tm4jAnalyticsService tm4JAnalyticsService;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response isAnalyticEnable() throws DuplicateAppAnalyticsSettingsException {
        return Response.ok(tm4JAnalyticsService.isZaldariaAnalyticsEnabled()).build();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setAnalyticEnable(Map<String,Boolean> json) throws DuplicateAppAnalyticsSettingsException {
        // The body must carry a Boolean under "enabled". If the key is absent the value is null,
        // and unboxing it in the if throws NullPointerException.
        Boolean enabled = json.get("enabled");
        if (enabled) {
            tm4JAnalyticsService.enable();
        } else tm4JAnalyticsService.disable();
        return Response.ok(tm4JAnalyticsService.isZaldariaAnalyticsEnabled()).build();
    }
}
