/*
 * Manages Confluence page links over REST. Creating and deleting links in bulk goes through
 * ConfluencePageLinkService. Reading one page's trace links, either grouped or as a count, goes
 * straight to ConfluencePageTraceLinkDAO, using the page id taken from the URL as a string.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.dao.ConfluencePageTraceLinkDAO;
import com.briledex.testmanager.service.ConfluencePageLinkService;
import com.briledex.testmanager.service.model.GroupedConfluencePageTraceLinkContainer;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/confluencepagelink")
public class ConfluencePageLinkRestService {

    private final ConfluencePageLinkService confluencePageLinkService;
    private ConfluencePageTraceLinkDAO confluencePageTraceLinkDAO;

    public ConfluencePageLinkRestService(ConfluencePageLinkService confluencePageLinkService,
                                         ConfluencePageTraceLinkDAO confluencePageTraceLinkDAO) {
        this.confluencePageLinkService = confluencePageLinkService;
        this.confluencePageTraceLinkDAO = confluencePageTraceLinkDAO;
    }

    @POST
    @Path("/bulk/create")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response createConfluencePageLinksInBulk(List<Map<String, Object>> confluencePageLinkFields) {
        // Each map in the list describes one link, and the service's return value goes back as
        // JSON with status 200.
        return Response.ok(confluencePageLinkService.createPageLinks(confluencePageLinkFields)).build();
    }

    @POST
    @Path("/bulk/delete")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteConfluencePageLinksInBulk(List<Integer> ids) {
        // The ids arrive in a JSON POST body, and the reply is an empty 200 once the service
        // returns without throwing.
        confluencePageLinkService.deleteConfluencePageLinks(ids);
        return Response.ok().build();
    }

    @GET
    @Path("{confluencePageId}/tracelinks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfluencePageTracelinks(@PathParam("confluencePageId") String confluencePageId,
                                                @QueryParam("fields") String fields) {
        // The Confluence page id stays a string and is passed unchanged to the DAO, which builds
        // the grouped container that is returned as is.
        GroupedConfluencePageTraceLinkContainer groupedTraceLinks = confluencePageTraceLinkDAO.getGroupedTraceLinks(confluencePageId);
        return Response.ok(groupedTraceLinks).build();
    }

    @GET
    @Path("{confluencePageId}/tracelinkscount")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfluencePageTracelinksCount(@PathParam("confluencePageId") String confluencePageId) {
        // The count is a Long and is sent back as a bare JSON number.
        Long traceLinksCount = confluencePageTraceLinkDAO.getTraceLinksCount(confluencePageId);
        return Response.ok(traceLinksCount).build();
    }
}
