/*
 * Private REST resource for test runs. Most endpoints pass path, query and body values straight to
 * TestRunService, CommentService, TraceLinksDAO, TestRunCloneService or AttachmentService and wrap
 * what comes back in a 200 response. The two search endpoints first ask TQLSearchService for one
 * page of ordered run ids, or of id tuples grouped by a field. They then load the full runs with a
 * single getTestRuns call and reorder those maps to match the search order. Trace links are chosen
 * by the {linkwith} path segment and mapped through an EntityMapper that may be limited to the
 * requested fields.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.tm4j.domain.common.utils.ResultsUtils;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.CommentService;
import com.briledex.testmanager.service.TestRunCloneService;
import com.briledex.testmanager.service.TestRunService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.CloneIdListByProjectDTO;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.TQLSearchService;
import com.briledex.testmanager.service.testrunitem.TestRunItemWithLastTestResultDTO;
import com.briledex.testmanager.service.testrunitem.TestRunItemsWithLastTestResultDAO;
import com.briledex.testmanager.service.utils.TestRunGroupByQueryParam;
import com.querydsl.core.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import javax.ws.rs.core.Response;

import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.MULTIPART_FORM_DATA;

@Path("/testrun")
public class TestRunRestService {
    
    private final TestRunService testRunService;
    private final AttachmentService attachmentService;
    private final CommentService commentService;
    private final TraceLinksDAO traceLinksDAO;
    private final TestRunCloneService testRunCloneService;
    private final TQLSearchService tqlSearchService;
    private final TestRunItemsWithLastTestResultDAO testRunItemsWithLastTestResultDAO;

    @Inject
    public TestRunRestService(
            TestRunService testRunService,
            AttachmentService attachmentService,
            CommentService commentService,
            TraceLinksDAO traceLinksDAO,
            TestRunCloneService testRunCloneService,
            TQLSearchService tqlSearchService,
            TestRunItemsWithLastTestResultDAO testRunItemsWithLastTestResultDAO) {
        this.testRunService = testRunService;
        this.attachmentService = attachmentService;
        this.commentService = commentService;
        this.traceLinksDAO = traceLinksDAO;
        this.testRunCloneService = testRunCloneService;
        this.tqlSearchService = tqlSearchService;
        this.testRunItemsWithLastTestResultDAO = testRunItemsWithLastTestResultDAO;
    }

    /**
     * A TQL error in the query returns 400 with the validation result. Otherwise the response
     * reports the paging values echoed back, the total hit count and the page of runs.
     */
    @GET
    @Path("/search")
    @Produces(APPLICATION_JSON)
    public Response searchTestRuns(@QueryParam("query") final String tql,
                                   @QueryParam("fields") final String fields,
                                   @QueryParam("maxResults") @DefaultValue("20") final Integer maxResults,
                                   @QueryParam("startAt") @DefaultValue("0") final Integer startAt) {
        ServiceResult<List<Integer>> serviceResult = tqlSearchService.searchForTestRuns(tql, startAt, maxResults);
        if (serviceResult.getValidationResult().hasError()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(serviceResult.getValidationResult())
                    .build();
        }
        // The ids come back in search order; getTestRuns gets them as strings, and the result is
        // realigned to this order below.
        List<Integer> orderedTestRunIds = serviceResult.getResult();
        // An empty page skips the service call and yields an empty results list.
        List<Map<String, Object>> results = orderedTestRunIds.isEmpty() ? new ArrayList<>() :
                testRunService.getTestRuns(orderedTestRunIds.stream().map(Object::toString).collect(toList()), fields);
        return Response.ok(new HashMap<String, Object>() {{
            put("startAt", startAt);
            put("maxResults", maxResults);
            put("total", serviceResult.getTotalCount());
            put("results", ResultsUtils.orderResultsById(orderedTestRunIds, results));
        }}).build();
    }

    /**
     * JAX-RS converts the {groupBy} segment into TestRunGroupByQueryParam, and its grouping info
     * tells the search service how to bucket the page of runs.
     */
    @GET
    @Path("/search/grouped/{groupBy}")
    @Produces(APPLICATION_JSON)
    public Response searchGroupedTestRuns(@PathParam("groupBy") final TestRunGroupByQueryParam groupBy,
                                          @QueryParam("query") final String tql,
                                          @QueryParam("fields") final String fields,
                                          @QueryParam("maxResults") @DefaultValue("20") final Integer maxResults,
                                          @QueryParam("startAt") @DefaultValue("0") final Integer startAt) {
        ServiceResult<Map<String, List<Tuple>>> serviceResult = tqlSearchService.searchForGroupedTestRuns
                (tql, startAt, maxResults, groupBy.getTestRunGroupingInfo());
        if (serviceResult.getValidationResult().hasError()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(serviceResult.getValidationResult())
                    .build();
        }
        Map<String, List<Tuple>> groupedTestRuns = serviceResult.getResult();
        // The ids from all groups are flattened and de-duplicated, so a run that falls into
        // several groups is still loaded only once.
        List<String> testRunIds = groupedTestRuns.values().stream()
                .flatMap(Collection::stream)
                .map(t -> t.get(TQLTables.TEST_RUN.id()).toString())
                .distinct()
                .collect(Collectors.toList());

        Map<String, List<Map<String, Object>>> groupedAOTestRuns = findGroupedTestRunsWithAO(fields, groupedTestRuns, testRunIds);
        return Response.ok(new HashMap<String, Object>() {{
            put("startAt", startAt);
            put("maxResults", maxResults);
            put("total", serviceResult.getTotalCount());
            put("results", groupedAOTestRuns);
        }}).build();
    }

    /**
     * Loads every run in one call, then builds each group's list by ordering the shared results by
     * that group's tuple ids. The LinkedHashMap keeps the groups in the key order of the search
     * result. For example, groups "A" with ids 3 and 1 and "B" with id 1 give A the maps for runs
     * 3 and 1 and give B the map for run 1, all drawn from one fetch.
     */
    private Map<String, List<Map<String, Object>>> findGroupedTestRunsWithAO(String fields, Map<String, List<Tuple>> groupedTestRuns, List<String> testRunIds) {
        List<Map<String, Object>> results = testRunService.getTestRuns(testRunIds, fields);
        return new LinkedHashMap<String, List<Map<String, Object>>>() {{
            groupedTestRuns.keySet().forEach(groupByField -> {
                List<Integer> orderedTestRunIds = groupedTestRuns.get(groupByField).stream()
                        .map(t -> Integer.valueOf(t.get(TQLTables.TEST_RUN.id()).toString())).collect(Collectors.toList());
                put(groupByField, ResultsUtils.orderResultsById(orderedTestRunIds, results));
            });
        }};
    }

    /**
     * The body map goes to the service unchanged, and the service's return value becomes the
     * response body.
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createTestRun(Map<String, Object> testRun) {
        return Response.ok(testRunService.createTestRun(testRun)).build();
    }

    /**
     * The path value is passed on as a string, so it may be a numeric id or a key; fields limits
     * the returned properties.
     */
    @GET
    @Path("{id}")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response getTestRun(@PathParam("id") String idOrKey, @QueryParam("fields") String fields) {
        return Response.ok(testRunService.getTestRun(idOrKey, fields)).build();
    }

    /**
     * The {id} segment is not bound here; only the body map reaches updateTestRun.
     */
    @PUT
    @Path("{id}")
    @Consumes(APPLICATION_JSON)
    public Response update(Map<String, Object> testRunFields) {
        testRunService.updateTestRun(testRunFields);
        return Response.ok().build();
    }

    /**
     * itemId is optional and is null when the query parameter is absent.
     */
    @GET
    @Path("{id}/testresults")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response getTestResults(@PathParam("id") int id,
                                   @QueryParam("itemId") Integer itemId,
                                   @QueryParam("fields") String fields) {
        return Response.ok(testRunService.getTestResults(id, itemId, fields)).build();
    }

    @GET
    @Path("{id}/jiraissues")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response getJiraIssues(@PathParam("id") int id) {
        return Response.ok(testRunService.getJiraIssues(id)).build();
    }

    @POST
    @Path("{id}/refreshissuecountcache")
    public Response refreshIssueCountCache(@PathParam("id") int id) {
        testRunService.refreshIssueCountCache(id);
        return Response.ok().build();
    }

    /**
     * The creator comes from the X-AUSERNAME header and is an empty string when the header is
     * missing.
     */
    @POST
    @Path("/bulk/clone")
    @Produces(APPLICATION_JSON)
    public Response cloneTestRunsById(CloneIdListByProjectDTO cloneIdListByProjectDTO, @HeaderParam("X-AUSERNAME") @DefaultValue("") String createdBy) {
        return Response.ok(testRunCloneService.cloneTestRuns(cloneIdListByProjectDTO, createdBy)).build();
    }

    /**
     * The ids or keys arrive in a POST body rather than the URL, and fields applies to every run
     * returned.
     */
    @POST
    @Path("/bulk/get")
    @Produces(APPLICATION_JSON)
    public Response getTestCasesInBulk(List<String> idsOrKeys, @QueryParam("fields") String fields) {
        return Response.ok(testRunService.getTestRuns(idsOrKeys, fields)).build();
    }

    /**
     * Ids are passed as one list, so the service deletes the whole batch in a single call.
     */
    @POST
    @Path("/bulk/delete")
    @Consumes(APPLICATION_JSON)
    public Response deleteInBulk(List<Integer> ids) {
        testRunService.deleteTestRun(ids);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/update")
    @Consumes(APPLICATION_JSON)
    public Response updateInBulk(List<Map<String, Object>> testRunsFields) {
        testRunService.updateTestRuns(testRunsFields);
        return Response.ok().build();
    }

    /**
     * The callback URL and both field lists are passed through to the service unchanged.
     */
    @GET
    @Path("/{id}/testrunitems")
    @Produces(APPLICATION_JSON)
    public Response getTestRunItems(
            @PathParam("id") int id,
            @QueryParam("fields") String fields,
            @QueryParam("lastTestResultFields") String lastTestResultFields,
            @QueryParam("callbackUrl") String callbackUrl) {
        List<Map<String, Object>> testRunItems = testRunService.getTestRunItems(id, fields, lastTestResultFields, callbackUrl);
        return Response.ok(testRunItems).build();
    }

    /**
     * This overload serves a different path and reads the item DTOs straight from the DAO, without
     * going through TestRunService.
     */
    @GET
    @Path("{id}/testrunitems/lasttestresults")
    @Produces(APPLICATION_JSON)
    public Response getTestRunItems(@PathParam("id") int testRunId) {
        List<TestRunItemWithLastTestResultDTO> testRunItems = testRunItemsWithLastTestResultDAO.getAllByTestRunId(testRunId);
        return Response.ok(testRunItems).build();
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Path("/{id}/lastresultissues")
    public Response getIssues(@PathParam("id") int id) {
        return Response.ok(testRunService.getAllLastResultIssues(id)).build();
    }

    /**
     * The uploaded part's name and stream become an AttachmentWriter, which the service attaches
     * to the run named by id or key. An IOException from reading the part propagates out of the
     * method.
     */
    @POST
    @Path("{id}/attachment")
    @Consumes(MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
    public Response attachFile(@PathParam("id") String idOrKey, @MultipartFormParam("file") FilePart filePart) throws IOException {
        AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream());
        Map<String, Object> attachmentFields = testRunService.attachFileToTestRun(idOrKey, attachmentWriter, "id");
        return Response.ok(attachmentFields).build();
    }

    @GET
    @Path("{id}/history")
    @Produces(APPLICATION_JSON)
    public Response getHistory(@PathParam("id") int id) {
        return Response.ok(testRunService.getTestRunChangeHistory(id)).build();
    }

    @GET
    @Path("{id}/comments")
    @Produces(APPLICATION_JSON)
    public Response getComments(@PathParam("id") int testRunId) {
        return Response.ok(commentService.getTestRunComments(testRunId)).build();
    }

    /**
     * The path id overwrites any testRunId in the body, so a comment is always saved against the
     * run in the URL; the response status is 201 Created.
     */
    @POST
    @Path("{id}/comments")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response create(@PathParam("id") int id, Map<String, Object> commentFields) {
        commentFields.put("testRunId", id);
        return Response.created(null)
                .entity(commentService.saveComment(commentFields))
                .build();
    }

    /**
     * Both path ids overwrite the body's id and testRunId, so the body cannot point the update at
     * another comment or run.
     */
    @PUT
    @Path("{id}/comments/{commentId}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response update(@PathParam("id") int id, @PathParam("commentId") int commentId, Map<String, Object> commentFields) {
        commentFields.put("id", commentId);
        commentFields.put("testRunId", id);
        return Response.ok(commentService.saveComment(commentFields)).build();
    }

    /**
     * Only the comment id is used; testRunId is bound from the path but plays no part in the
     * deletion, which returns 204 with no body.
     */
    @DELETE
    @Path("{testRunId}/comments/{id}")
    @Produces(APPLICATION_JSON)
    public Response delete(@PathParam("testRunId") int testRunId, @PathParam("id") int id) {
        commentService.delete(id);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * The value "confluencepage" takes a separate DAO path that needs the callback URL and returns
     * its result unmapped; every other linkWith value goes through getTraceLinks and the
     * field-filtered EntityMapper.
     */
    @GET
    @Path("{id}/tracelinks/{linkwith}")
    @Produces(APPLICATION_JSON)
    public Response getIssueTraceLinks(
            @PathParam("id") Integer testRunId,
            @PathParam("linkwith") String linkWith,
            @QueryParam("fields") String fields,
            @QueryParam("callbackurl") String callbackUrl) {

        if ("confluencepage".equals(linkWith))  {
            return Response.ok(traceLinksDAO.getConfluencePageLinksForTestRun(testRunId, callbackUrl)).build();
        }

        TraceLinkEntity[] traceLinks = getTraceLinks(testRunId, linkWith);
        EntityMapper entityMapper = getEntityMapper(fields);
        return Response.ok(entityMapper.mapAll(traceLinks)).build();
    }

    /**
     * Recognises "issue", "weblink" and "testplan" exactly, with case mattering; any other value
     * returns null.
     */
    private TraceLinkEntity[] getTraceLinks(Integer testRunId, String linkWith) {
        switch (linkWith) {
            case "issue":
                return traceLinksDAO.getIssueLinksForTestRun(testRunId);
            case "weblink":
                return traceLinksDAO.getWebLinksForTestRun(testRunId);
            case "testplan":
                return traceLinksDAO.getTestPlanLinksForTestRun(testRunId);
            default:
                return null;
        }
    }

    /**
     * Without a fields parameter the mapper is returned unfiltered; otherwise the comma-style
     * fields string is wrapped in a FieldMatcher and applied through filter().
     */
    private EntityMapper getEntityMapper(String fields) {
        EntityMapper entityMapper = new EntityMapper();
        if (fields == null) {
            return entityMapper;
        }

        return entityMapper.filter(new FieldMatcher(fields));
    }

}
