/*
 * Exposes test plans as a JAX-RS JSON resource at /testplan. Each request becomes one call on
 * TestPlanService, TestPlanCloneService, TQLSearchService, AttachmentService, CommentService or
 * TraceLinksDAO, and the return value is wrapped in a Response. The resource keeps no mutable
 * state, since all six collaborators arrive through the constructor and stay fixed. Search is the
 * one multi-step path: the query service yields ordered ids and a total, the plan service loads
 * field maps for those ids, and the maps are then put back into the query's order. Trace-link
 * reads pick a DAO query by link kind and project the entities through an EntityMapper limited to
 * the requested fields.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.CommentService;
import com.briledex.testmanager.service.TestPlanCloneService;
import com.briledex.testmanager.service.TestPlanService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.model.CloneIdListByProjectDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.TQLSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testplan")
public class TestPlanRestService {

    private final TestPlanService testPlanService;
    private final TestPlanCloneService testPlanCloneService;
    private final TQLSearchService tqlSearchService;
    private final AttachmentService attachmentService;
    private final CommentService commentService;
    private final TraceLinksDAO traceLinksDAO;

    @Inject
    public TestPlanRestService(TestPlanService testPlanService,
                               TestPlanCloneService testPlanCloneService,
                               AttachmentService attachmentService, CommentService commentService,
                               TraceLinksDAO traceLinksDAO, TQLSearchService tqlSearchService) {
        this.testPlanService = testPlanService;
        this.testPlanCloneService = testPlanCloneService;
        this.attachmentService = attachmentService;
        this.commentService = commentService;
        this.traceLinksDAO = traceLinksDAO;
        this.tqlSearchService = tqlSearchService;
    }

    /**
     * Runs a query-language search for test plans and returns one page as a map of startAt,
     * maxResults, total and results. maxResults defaults to 20 and startAt to 0 when the
     * parameters are absent.
     */
    @SuppressWarnings("Duplicates")
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchTestPlans(@QueryParam("query") String tql,
                                      @QueryParam("fields") String fields,
                                      @QueryParam("maxResults") @DefaultValue("20") Integer maxResults,
                                      @QueryParam("startAt") @DefaultValue("0") Integer startAt) {

        ServiceResult<List<Integer>> serviceResult =
                tqlSearchService.searchForTestPlans(tql, startAt, maxResults);
        // A query that fails validation returns 400 with the validation result as the body, before
        // any plan is loaded.
        if(serviceResult.getValidationResult().hasError()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(serviceResult.getValidationResult())
                    .build();
        }
        List<Integer> orderedTestPlanIds = serviceResult.getResult();
        // When the page has no ids, the plan service is not called at all. Otherwise the ids are
        // turned into strings, because getTestPlans takes the same string ids that the bulk get
        // endpoint accepts.
        List<Map<String,Object>> results = orderedTestPlanIds.isEmpty()?
                new ArrayList<>() :
                testPlanService.getTestPlans(orderedTestPlanIds.stream().map(id -> id.toString())
                                                               .collect(Collectors.toList()), fields);

        // Rebuilds the search ranking by taking each id in search order and finding the map whose
        // "id" entry equals it. For ids [7, 3], the output is the map for 7 and then the map for
        // 3, whatever order results came back in. Each lookup scans results linearly.
        List<Map<String, Object>> orderedTestCases = orderedTestPlanIds.stream().map(
                testCaseId -> results.stream()
                                     .filter(result -> result.get("id").equals(testCaseId))
                                     .findFirst()
                                     .get()
        ).collect(Collectors.toList());

        // total comes from the search service rather than from this page, so a page of 20 taken
        // from 45 matches reports total 45.
        return Response.ok(new HashMap<String, Object>() {{
            put("startAt", startAt);
            put("maxResults", maxResults);
            put("total", serviceResult.getTotalCount());
            put("results", orderedTestCases);
        }}).build();
    }

    /**
     * The path segment is passed to the service as a string, together with the optional fields
     * selector.
     */
    @SuppressWarnings("Duplicates")
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlan(@PathParam("id") String idOrKey,
                                @QueryParam("fields") String fields) {
        return Response.ok(testPlanService.getTestPlan(idOrKey, fields)).build();
    }

    /**
     * ok() sets the created plan's field map as the entity, and status() then replaces the default
     * 200 with 201 CREATED.
     */
    @SuppressWarnings("unused")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestPlan(Map<String, Object> fields) {
        Map<String, Object> createdTestPlan = testPlanService.createTestPlan(fields);

        return Response
                .ok(createdTestPlan)
                .status(Response.Status.CREATED)
                .build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestPlan(Map<String, Object> testPlan, @PathParam("id") @SuppressWarnings("unused") int id) {
        testPlanService.updateTestPlan(testPlan);
        return Response.ok().build();
    }

    /**
     * A PUT on the resource root takes a list of plan maps and hands the whole list to the service
     * in one call.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestPlans(List<Map<String, Object>> testPlanMaps) {
        testPlanService.updateTestPlans(testPlanMaps);
        return Response.ok().build();
    }

    /**
     * Archiving is carried out by deleteTestPlans with the posted id list. The response is 200
     * with no body.
     */
    @POST
    @Path("/bulk/archive")
    public Response archiveInBulk(List<Integer> ids) {
        testPlanService.deleteTestPlans(ids);
        return Response.ok().build();
    }

    /**
     * This is a POST so that the id list can travel in the body. The ids are strings, the same
     * form the search path converts to.
     */
    @SuppressWarnings("Duplicates")
    @POST
    @Path("/bulk/get")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestPlansInBulk(List<String> ids,
                                       @QueryParam("fields") String fields) {
        List<Map<String, Object>> list = testPlanService.getTestPlans(ids, fields);
        return Response.ok(list).build();
    }
    
    /**
     * The creator name comes from the X-AUSERNAME header and is the empty string when the header
     * is missing. The clone service's result is returned unchanged.
     */
    @POST
    @Path("/bulk/clone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cloneTestPlansById(CloneIdListByProjectDTO cloneIdListByProjectDTO, @HeaderParam("X-AUSERNAME") @DefaultValue("") String createdBy) {
        return Response.ok(testPlanCloneService.cloneTestPlans(cloneIdListByProjectDTO, createdBy)).build();
    }

    /**
     * A GET on the root filters plans by repeated projectIds query parameters and an optional
     * name, shaped by fields.
     */
    @SuppressWarnings("unused")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response findTestPlans(@QueryParam("projectIds") List<Integer> projectIds,
                                  @QueryParam("name") String name,
                                  @QueryParam("fields") String fields) {
        return Response.ok(testPlanService.findTestPlans(projectIds, name, fields)).build();
    }

    @SuppressWarnings("Duplicates")
    @GET
    @Path("{id}/testRun")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRuns(@PathParam("id") int id,
                                @QueryParam("fields") String fields) {
        return Response.ok(testPlanService.getTestRuns(id, fields)).build();
    }

    /**
     * Wraps the uploaded part's name and input stream in an attachment writer and lets the plan
     * service store it against plan id. An IOException from reading the part propagates to the
     * framework.
     */
    @SuppressWarnings("unused")
    @POST
    @Path("{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") int id, @MultipartFormParam("file") FilePart filePart) throws IOException {
        Map<String, Object> attachmentFields =  testPlanService.attachFileToTestPlan(
                id,
                attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream())
        );

        return Response.ok(attachmentFields).build();
    }

    @SuppressWarnings("Duplicates")
    @GET
    @Path("{id}/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHistory(@PathParam("id") int id) {
        return Response.ok(testPlanService.getTestPlanHistory(id)).build();
    }
    
    @SuppressWarnings("Duplicates")
    @GET
    @Path("{id}/comments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComments(@PathParam("id") int testPlanId) {
        return Response.ok(commentService.getTestPlanComments(testPlanId)).build();
    }

    /**
     * The path id overwrites any testPlanId in the body, so the comment is always saved against
     * the plan in the URL. The response is 201 with no Location header and the saved comment as
     * the body.
     */
    @POST
    @Path("{id}/comments")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("id") int id, Map<String, Object> commentFields) {
        commentFields.put("testPlanId", id);

        return Response.created(null).entity(commentService.saveComment(commentFields)).build();
    }

    @PUT
    @Path("{id}/comments/{commentId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") int id,
                           @PathParam("commentId") int commentId,
                           Map<String, Object> commentFields) {

        // Both ids come from the path and overwrite any values in the body. The same saveComment
        // that create uses therefore receives this comment's id.
        commentFields.put("id", commentId);
        commentFields.put("testPlanId", id);

        return Response.ok(commentService.saveComment(commentFields)).build();
    }

    @SuppressWarnings("unused")
    @DELETE
    @Path("{testPlanId}/comments/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@PathParam("testPlanId") int testPlanId, @PathParam("id") int id) {
        commentService.delete(id);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @SuppressWarnings("Duplicates")
    @GET
    @Path("{id}/tracelinks/{linkwith}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueTraceLinks(@PathParam("id") Integer testPlanId, @PathParam("linkwith")String linkWith,
                                       @QueryParam("fields") String fields, @QueryParam("callbackurl") String callbackUrl) {
        // Confluence page links use a separate DAO query that takes callbackurl and skips the
        // field mapper. Every other link kind goes through getTraceLinks.
        if("confluencepage".equals(linkWith)) {
            return Response.ok(traceLinksDAO.getConfluencePageLinksForTestPlan(testPlanId, callbackUrl)).build();
        }
        TraceLinkEntity[] traceLinks = getTraceLinks(testPlanId, linkWith);

        EntityMapper entityMapper = getEntityMapper(fields);
        return Response.ok(entityMapper.mapAll(traceLinks)).build();
    }

    /**
     * Chooses the DAO query by link kind: issue, weblink or testrun. Any other value leaves the
     * array null.
     */
    private TraceLinkEntity[] getTraceLinks(Integer testPlanId, String linkWith) {
        TraceLinkEntity[] traceLinks = null;
        switch(linkWith) {
            case "issue":
                traceLinks = traceLinksDAO.getIssueLinksForTestPlan(testPlanId);
                break;
            case "weblink":
                traceLinks = traceLinksDAO.getWebLinksForTestPlan(testPlanId);
                break;
            case "testrun":
                traceLinks = traceLinksDAO.getTestRunLinksForTestPlan(testPlanId);
            default:

        }
        return traceLinks;
    }

    /**
     * Without fields, every property is mapped. With fields, the mapper is narrowed by a
     * FieldMatcher built from that string.
     */
    private EntityMapper getEntityMapper(String fields){
        EntityMapper entityMapper = new EntityMapper();
        if(fields == null) {
            return entityMapper;
        }
        return entityMapper.filter(new FieldMatcher(fields));
    }
}
