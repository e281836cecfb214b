/*
 * Creates trace links in bulk through four POST endpoints, one per link direction, and deletes
 * single links by id, all through TraceLinkService. Each create call saves the posted field maps,
 * then turns the saved entities into JSON with an EntityMapper limited to a fixed field list. The
 * generic bulk endpoint alone checks whether the saved links point at Confluence pages and, if so,
 * returns the result of ConfluencePageTraceLinkService decoration instead of the filtered mapping.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.ConfluencePageTraceLinkService;
import com.briledex.testmanager.service.TraceLinkService;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/tracelink")
public class TraceLinkRestService {

    private final TraceLinkService traceLinkService;
    private final ConfluencePageTraceLinkService confluencePageTraceLinkService;

    @Inject
    public TraceLinkRestService(final TraceLinkService traceLinkService, final ConfluencePageTraceLinkService confluencePageTraceLinkService) {
        this.traceLinkService = traceLinkService;
        this.confluencePageTraceLinkService = confluencePageTraceLinkService;
    }

    @POST
    @Path("/bulk/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTraceLinksInBulk(List<Map<String, Object>> traceLinkFields) {
        TraceLinkEntity[] traceLinks = traceLinkService.saveInBulk(traceLinkFields);
        // Only the first saved link is inspected, so the batch must hold at least one link, and a
        // batch is treated as Confluence page links as a whole based on that first entry.
        if (savedConfluencePageLinks(traceLinks[0])) {
            // The second argument is passed as null and goes to decorateTraceLinks unchanged.
            return Response.ok(confluencePageTraceLinkService.decorateTraceLinks(traceLinks, null)).build();
        }
        return buildTraceLinksResponse(traceLinks);
    }

    @POST
    @Path("/issue/testrun/bulk/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTraceLinksFromIssueToTestRunInBulk(List<Map<String, Object>> traceLinkFields) {
        TraceLinkEntity[] traceLinks = traceLinkService.saveInBulkFromIssueToTestRun(traceLinkFields);
        return buildTraceLinksResponse(traceLinks);
    }

    @POST
    @Path("/issue/testplan/bulk/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTraceLinksFromIssueToTestPlanInBulk(List<Map<String, Object>> traceLinkFields) {
        TraceLinkEntity[] traceLinks = traceLinkService.saveInBulkFromIssueToTestPlan(traceLinkFields);
        return buildTraceLinksResponse(traceLinks);
    }

    @POST
    @Path("/testresult/bulk/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTraceLinksFromTestResult(List<Map<String, Object>> traceLinkFields) {
        TraceLinkEntity[] traceLinks = traceLinkService.saveInBulkFromTestResultToIssue(traceLinkFields);
        return buildTraceLinksResponse(traceLinks);
    }

    private Response buildTraceLinksResponse(TraceLinkEntity[] traceLinks) {
        // Only the fields named in this FieldMatcher spec are mapped, and the same spec serves
        // every create endpoint that skips the Confluence decoration.
        EntityMapper entityMapper = getEntityMapper("id,issueId,type(index,name,i18nKey),testCaseId,url,urlDescription");
        return Response.ok(entityMapper.mapAll(traceLinks)).build();
    }

    private boolean savedConfluencePageLinks(TraceLinkEntity traceLink) {
        // A non-null Confluence page id is the sole test used to pick the decorated response.
        return traceLink.getConfluencePageId() != null;
    }

    @DELETE
    @Path("{traceLinkId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTraceLink(@PathParam("traceLinkId") int traceLinkId) {
        traceLinkService.deleteTraceLink(traceLinkId);
        return Response.ok().build();
    }

    private EntityMapper getEntityMapper(String fields) {
        EntityMapper entityMapper = new EntityMapper();
        // A null spec yields an unfiltered mapper, though every caller in this class passes a
        // non-null spec.
        if (fields == null) {
            return entityMapper;
        }
        return entityMapper.filter(new FieldMatcher(fields));
    }

}
