/*
 * Serves GET lookups under /reports/helpers. Each method passes its path and query parameters to
 * one dedicated helper service and returns that service's result as a JSON 200 response. Nine
 * endpoints search by a free-text term, and all but the web links search also take a projectKeys
 * string, which is forwarded unparsed. The custom field, option value and folder endpoints convert
 * an enum path segment before the method runs. The class keeps only the eleven injected helpers
 * and no per-request state.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.reports.helpers.ComponentNamesReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.CustomFieldsReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.FoldersReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.IssueTypesReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.LabelsReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.OptionValuesReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.ProjectVersionsReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.TestCasesReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.TestPlansReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.TestRunsReportsHelpersService;
import com.briledex.testmanager.service.reports.helpers.WebLinksReportsHelpersService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every route sits under /reports/helpers. The response body is whatever the called helper
 * returns, wrapped with status 200.
 */
@Path("/reports/helpers")
public class ReportsHelpersRestService {

  /**
   * One helper per lookup kind. Each endpoint uses exactly one of these final fields, and no two
   * endpoints share a field.
   */
  private final CustomFieldsReportsHelpersService customFieldsReportsHelpersService;
  private final OptionValuesReportsHelpersService optionValuesReportsHelpersService;
  private final LabelsReportsHelpersService labelsReportsHelpersService;
  private final WebLinksReportsHelpersService webLinksReportsHelpersService;
  private final TestCasesReportsHelpersService testCasesReportsHelpersService;
  private final TestRunsReportsHelpersService testRunsReportsHelpersService;
  private final TestPlansReportsHelpersService testPlansReportsHelpersService;
  private final FoldersReportsHelpersService foldersReportsHelpersService;
  private final ProjectVersionsReportsHelpersService projectVersionsReportsHelpersService;
  private final ComponentNamesReportsHelpersService componentNamesReportsHelpersService;
  private final IssueTypesReportsHelpersService issueTypesReportsHelpersService;

  /**
   * Stores all eleven helpers in the fields of matching type and initializes nothing else.
   */
  public ReportsHelpersRestService(
      CustomFieldsReportsHelpersService customFieldsReportsHelpersService,
      OptionValuesReportsHelpersService optionValuesReportsHelpersService,
      LabelsReportsHelpersService labelsReportsHelpersService,
      WebLinksReportsHelpersService webLinksReportsHelpersService,
      TestCasesReportsHelpersService testCasesReportsHelpersService,
      TestRunsReportsHelpersService testRunsReportsHelpersService,
      TestPlansReportsHelpersService testPlansReportsHelpersService,
      FoldersReportsHelpersService foldersReportsHelpersService,
      ProjectVersionsReportsHelpersService projectVersionsReportsHelpersService,
      ComponentNamesReportsHelpersService componentNamesReportsHelpersService,
      IssueTypesReportsHelpersService issueTypesReportsHelpersService) {
    this.customFieldsReportsHelpersService = customFieldsReportsHelpersService;
    this.optionValuesReportsHelpersService = optionValuesReportsHelpersService;
    this.labelsReportsHelpersService = labelsReportsHelpersService;
    this.webLinksReportsHelpersService = webLinksReportsHelpersService;
    this.testCasesReportsHelpersService = testCasesReportsHelpersService;
    this.testRunsReportsHelpersService = testRunsReportsHelpersService;
    this.testPlansReportsHelpersService = testPlansReportsHelpersService;
    this.foldersReportsHelpersService = foldersReportsHelpersService;
    this.projectVersionsReportsHelpersService = projectVersionsReportsHelpersService;
    this.componentNamesReportsHelpersService = componentNamesReportsHelpersService;
    this.issueTypesReportsHelpersService = issueTypesReportsHelpersService;
  }

  /**
   * The category segment is converted to CustomFieldEntity.CustomFieldCategory before the method
   * runs, so text that doesn't convert never reaches the service. projectKeys arrives as one raw
   * string, is passed on unsplit, and is null when omitted.
   */
  @GET
  @Path("/customfields/getall/{category}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getAllCustomFieldsByCategory(
      @PathParam("category") CustomFieldEntity.CustomFieldCategory category,
      @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(
            customFieldsReportsHelpersService.getAllCustomFieldsByCategory(
                category, projectKeysAsString))
        .build();
  }

  /**
   * Searches option values inside the group named by the path. term and projectKeys are forwarded
   * unchanged and may be null when omitted.
   */
  @GET
  @Path("/optionvalues/{group}/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response optionValuesFilter(
      @PathParam("group") OptionValueEntity.Group group,
      @QueryParam("term") String term,
      @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(optionValuesReportsHelpersService.filter(group, term, projectKeysAsString))
        .build();
  }

  /**
   * Label search by term, scoped by the raw projectKeys string.
   */
  @GET
  @Path("/labels/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response labelsFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(labelsReportsHelpersService.filter(term, projectKeysAsString)).build();
  }

  /**
   * The only search here without a projectKeys parameter, so just the term is forwarded.
   */
  @GET
  @Path("/weblinks/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response webLinksFilter(@QueryParam("term") String term) {
    return Response.ok(webLinksReportsHelpersService.filter(term)).build();
  }

  /**
   * The test case, test run and test plan searches share one shape: a term plus the raw
   * projectKeys, forwarded to the matching helper's filter.
   */
  @GET
  @Path("/testcases/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response testCasesFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(testCasesReportsHelpersService.filter(term, projectKeysAsString)).build();
  }

  @GET
  @Path("/testruns/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response testRunsFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(testRunsReportsHelpersService.filter(term, projectKeysAsString)).build();
  }

  @GET
  @Path("/testplans/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response testPlansFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(testPlansReportsHelpersService.filter(term, projectKeysAsString)).build();
  }

  /**
   * Folder search. The type segment is converted to FolderEntity.FolderType first, and the helper
   * receives type, term and projectKeys in that order.
   */
  @GET
  @Path("/folders/{type}/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response foldersFilter(
      @PathParam("type") FolderEntity.FolderType type,
      @QueryParam("term") String term,
      @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(foldersReportsHelpersService.filter(type, term, projectKeysAsString))
        .build();
  }

  /**
   * Component name search with the same term and projectKeys pair as the label search.
   */
  @GET
  @Path("/componentnames/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response componentNamesFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(componentNamesReportsHelpersService.filter(term, projectKeysAsString))
        .build();
  }

  /**
   * Project version search with the same term and projectKeys pair.
   */
  @GET
  @Path("/projectversions/filter")
  @Produces(MediaType.APPLICATION_JSON)
  public Response projectVersionsFilter(
      @QueryParam("term") String term, @QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(projectVersionsReportsHelpersService.filter(term, projectKeysAsString))
        .build();
  }

  /**
   * Not a search: it takes no term and returns whatever getAll yields for the given projectKeys.
   */
  @GET
  @Path("/issuetypes")
  @Produces(MediaType.APPLICATION_JSON)
  public Response issueTypes(@QueryParam("projectKeys") String projectKeysAsString) {
    return Response.ok(issueTypesReportsHelpersService.getAll(projectKeysAsString)).build();
  }
}
