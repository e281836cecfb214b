/*
 * Routes the private test case API under /testcase to several collaborators. TestCaseService backs
 * single and bulk reads, creates, updates, archiving, versions, history and attachments.
 * TestCaseFacade backs TQL search and bulk unarchive. CommentService, ConfluencePageLinkService
 * and TestCaseCallToTestsService back the comment, page-link and call-to-test endpoints.
 * TraceLinksDAO is queried directly for trace links, whose entities are turned into response maps
 * by an EntityMapper built per request. Two different ServiceResult types are in use: facade
 * results are checked with isValid, and service results with getValidationResult().hasError().
 * Either failure becomes a 400 whose body is the validation result.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcase.TestCaseFacade;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.CommentService;
import com.briledex.testmanager.service.ConfluencePageLinkService;
import com.briledex.testmanager.service.TestCaseCallToTestsService;
import com.briledex.testmanager.service.TestCaseService;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/testcase")
public class TestCaseRestService {

    /**
     * All collaborators are final and set once in the constructor; no request data is stored on
     * the instance.
     */
    private final TestCaseService testCaseService;
    private final ConfluencePageLinkService confluencePageLinkService;
    private final AttachmentService attachmentService;
    private final CommentService commentService;
    private final TestCaseCallToTestsService testCaseCallToTestsService;
    private final TraceLinksDAO traceLinksDAO;
    private final TestCaseFacade testCaseFacade;

    /**
     * The injector supplies the arguments in this parameter order, which differs from the field
     * order, and each argument is stored in its matching field.
     */
    @Inject
    public TestCaseRestService(TestCaseService testCaseService, AttachmentService attachmentService,
        ConfluencePageLinkService confluencePageLinkService, CommentService commentService,
        TestCaseCallToTestsService testCaseCallToTestsService, TraceLinksDAO traceLinksDAO,
        TestCaseFacade testCaseFacade) {
        this.testCaseService = testCaseService;
        this.attachmentService = attachmentService;
        this.confluencePageLinkService = confluencePageLinkService;
        this.commentService = commentService;
        this.testCaseCallToTestsService = testCaseCallToTestsService;
        this.traceLinksDAO = traceLinksDAO;
        this.testCaseFacade = testCaseFacade;
    }

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchTestCases(@QueryParam("query") String tql,
        @QueryParam("fields") String fields, @QueryParam("maxResults") @DefaultValue("20") Long maxResults,
        @QueryParam("startAt") @DefaultValue("0") Long startAt,
        @QueryParam("archived") @DefaultValue("false") Boolean archived) {

        // The facade takes startAt before maxResults, the reverse of the parameter order here.
        // With only ?maxResults=50 given, the call becomes searchTestCasesByTQL(tql, 0, 50,
        // fields, false).
        ServiceResult<PaginatedResultsDTO<Map<String, Object>>> serviceResult =
                testCaseFacade.searchTestCasesByTQL(tql, startAt, maxResults, fields, archived);

        // The validation result is returned as the 400 body so the caller sees why the search
        // failed; the paginated result is read only after validity is confirmed.
        if (!serviceResult.isValid()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }

        return Response.ok(serviceResult.getResult()).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCase(@PathParam("id") String idOrKey, @QueryParam("fields") String fields, @QueryParam("fullSteps") boolean fullSteps) {
        // The path segment stays a String so that getTestCase can accept either an id or a key;
        // fullSteps is false when absent.
        return Response.ok(testCaseService.getTestCase(idOrKey, fields, fullSteps)).build();
    }

    @GET
    @Path("{id}/testresults")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestResults(@PathParam("id") int id, @QueryParam("fields") String fields, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) {
        // offset and limit are boxed, so omitted values reach getTestResults as null rather than
        // 0.
        return Response.ok(testCaseService.getTestResults(id, fields, offset, limit)).build();
    }

    @GET
    @Path("{id}/issuelinks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueLinks(@PathParam("id") int id, @QueryParam("fields") String fields) {
        return Response.ok(testCaseService.getIssueLinks(id, fields)).build();
    }

    @GET
    @Path("{id}/confluencepagelinks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfluencePageLinks(@PathParam("id") int id, @QueryParam("callbackurl") String callbackUrl) {
        return Response.ok(confluencePageLinkService.getPageLinks(id, callbackUrl)).build();
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestCase(Map<String, Object> testCaseFields) {
        // This type is fully qualified because the imported ServiceResult name already refers to
        // the facade's type, and this one reports errors through getValidationResult().hasError().
        com.briledex.testmanager.service.model.ServiceResult serviceResult = testCaseService.createTestCase(testCaseFields);
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }
        // ok(...) sets the body, and status(CREATED) then replaces the 200, so a successful create
        // answers 201 with the created result.
        return Response.ok(serviceResult.getResult()).status(Response.Status.CREATED).build();
    }

    @POST
    @Path("{id}/newversion")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNewVersion(@PathParam("id") int id) {
        return Response.ok(testCaseService.createNewVersion(id)).status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(Map<String, Object> testCaseFields, @PathParam("id") String id) {
        // The whole body map goes to updateTestCase; the validation result is sent back only when
        // it reports an error, and otherwise the reply is an empty 200.
        com.briledex.testmanager.service.model.ServiceResult serviceResult = testCaseService.updateTestCase(testCaseFields);
        if (serviceResult.getValidationResult().hasError()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("/bulk/get")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCasesInBulk(List<String> idsOrKeys, @QueryParam("fields") String fields, @QueryParam("callbackUrl") String callbackUrl, @QueryParam("fullSteps") boolean fullSteps, @QueryParam("fullFolderPath") boolean fullFolderPath) {
        // POST is used for this read so the list of ids or keys can travel in the body. The two
        // flags default to false and callbackUrl to null, and all are forwarded unchanged to
        // getTestCases.
        return Response.ok(testCaseService.getTestCases(idsOrKeys, fields, fullSteps, fullFolderPath, callbackUrl)).build();
    }

    @GET
    @Path("{key}/allVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllVersions(@PathParam("key") String key, @QueryParam("fields") String fields) {
        return Response.ok(testCaseService.getAllTestCaseVersions(key, fields)).build();
    }

    @POST
    @Path("/bulk")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestCasesInBulk(List<Map<String, Object>> testCasesFields) {
        // Unlike the single create, no validation result is inspected here; whatever
        // createTestCases returns is sent with 201.
        return Response.ok(testCaseService.createTestCases(testCasesFields)).status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("/bulk")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateInBulk(List<Map<String, Object>> testCasesFields) {
        testCaseService.updateTestCases(testCasesFields);
        return Response.ok().build();
    }

    @POST
    @Path("/bulk/archive")
    public Response archiveInBulk(List<Integer> ids) {
        // Archiving is carried out by the service's deleteTestCases, and nothing is read back, so
        // the reply is an empty 200.
        testCaseService.deleteTestCases(ids);
        return Response.ok().build();
    }

    @POST
    @Path("/bulk/unarchive")
    public Response unarchiveInBulk(List<Integer> testCaseIds) {
        // The facade returns a Long result; on success it becomes the 200 body, and on failure the
        // validation result is sent with 400.
        ServiceResult<Long> serviceResult = testCaseFacade.unarchiveInBulk(testCaseIds);

        if (!serviceResult.isValid()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceResult.getValidationResult()).build();
        }

        return Response.ok(serviceResult.getResult()).build();
    }

    @POST
    @Path("{id}/attachment")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response attachFile(@PathParam("id") String idOrKey, @MultipartFormParam("file") FilePart filePart) throws IOException {
        // The multipart part's name and stream are wrapped in an AttachmentWriter, and
        // attachFileToTestCase then resolves the test case by id or key. An IOException from
        // reading the part is not caught and propagates out of this method.
        AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream());
        Map<String, Object> attachmentFields = testCaseService.attachFileToTestCase(idOrKey, attachmentWriter, null);
        return Response.ok(attachmentFields).build();
    }

    @GET
    @Path("{id}/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHistory(@PathParam("id") int id) {
        return Response.ok(testCaseService.getTestCaseHistory(id)).build();
    }

    @GET
    @Path("{id}/comments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComments(@PathParam("id") int testCaseId) {
        return Response.ok(commentService.getTestCaseComments(testCaseId)).build();
    }

    @POST
    @Path("{id}/comments")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("id") int id, Map<String, Object> commentFields) {
        // The path id is written into the body map as testCaseId, replacing any value the client
        // sent, so the saved comment belongs to the test case in the URL.
        commentFields.put("testCaseId", id);
        return Response.created(null).entity(commentService.saveComment(commentFields)).build();
    }

    @PUT
    @Path("{id}/comments/{commentId}")
    @Consumes(APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") int id, @PathParam("commentId") int commentId, Map<String, Object> commentFields) {
        // Both ids come from the path and overwrite any body values. saveComment is the same call
        // used to create a comment; here it also receives the comment's id.
        commentFields.put("id", commentId);
        commentFields.put("testCaseId", id);
        return Response.ok(commentService.saveComment(commentFields)).build();
    }

    @DELETE
    @Path("{testCaseId}/comments/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@PathParam("testCaseId") int testCaseId, @PathParam("id") int id) {
        // The comment is deleted by its own id, and success answers 204 with no body.
        commentService.delete(id);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Path("{id}/callToTestsParents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCallToTestsParents(@PathParam("id") int testCaseId) {
        return Response.ok(testCaseCallToTestsService.getAllParentTestCaseIds(testCaseId)).build();
    }


    @GET
    @Path("{id}/tracelinks/{linkwith}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueTraceLinks(@PathParam("id") Integer testCaseId, @PathParam("linkwith") String linkWith, @QueryParam("fields") String fields, @QueryParam("callbackurl") String callbackUrl) {
        // Confluence page links are handled first. The DAO result, built with callbackUrl, goes
        // straight into the response without the EntityMapper, so fields has no effect on this
        // branch.
        if ("confluencepage".equals(linkWith)) {
            return Response.ok(traceLinksDAO.getConfluencePageLinksForTestCase(testCaseId, callbackUrl)).build();
        }
        // For other link kinds, the entities are looked up and then mapped. For example,
        // /5/tracelinks/weblink with no fields reads getWebLinksForTestCase(5) and uses an
        // unfiltered mapper.
        TraceLinkEntity[] traceLinks = getTraceLinks(testCaseId, linkWith);
        EntityMapper entityMapper = getEntityMapper(fields);
        return Response.ok(entityMapper.mapAll(traceLinks)).build();
    }

    @GET
    @Path("{id}/tracelinks/issue/{systemKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssueTraceLinksByType(@PathParam("id") Integer testCaseId, @PathParam("systemKey") TraceLinkTypeEntity.SystemKey systemKey, @QueryParam("fields") String fields) {
        // The JAX-RS runtime converts the path segment to the SystemKey enum, so it has to name a
        // constant exactly; the DAO then returns only issue links of that type.
        TraceLinkEntity[] traceLinks = traceLinksDAO.getIssueTraceLinksForTestCaseAndType(testCaseId, systemKey);
        EntityMapper entityMapper = getEntityMapper(fields);
        return Response.ok(entityMapper.mapAll(traceLinks)).build();
    }

    /**
     * Picks the DAO query for a link kind: "issue" and "weblink" each have their own lookup.
     */
    private TraceLinkEntity[] getTraceLinks(Integer testCaseId, String linkWith) {
        switch (linkWith) {
            case "issue":
                return traceLinksDAO.getIssueLinksForTestCase(testCaseId);
            case "weblink":
                return traceLinksDAO.getWebLinksForTestCase(testCaseId);
            default:
                return null;
        }
    }

    /**
     * A fresh mapper is built on each call. With no fields parameter it stays unfiltered;
     * otherwise it is filtered by a FieldMatcher built from the raw fields string.
     */
    private EntityMapper getEntityMapper(String fields) {
        EntityMapper entityMapper = new EntityMapper();
        if (fields == null) return entityMapper;
        return entityMapper.filter(new FieldMatcher(fields));
    }
}
