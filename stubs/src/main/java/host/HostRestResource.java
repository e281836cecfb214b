/*
 * Stand-in host (not part of the plug-in): the host actions that the plug-in's jobs need, at
 * Jira's own REST paths. A JQL search that runs the plug-in's JQL functions; deleting an issue, a
 * version or a component, each firing the event Jira fires; and a change of a user's key, as
 * when Jira anonymises a user, which asks every UserKeyChangeHandler of the plug-in. And the
 * plug-in's web items that Jira would show the calling user, those whose conditions all hold.
 */
package host;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.web.Condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class HostRestResource {

    private final HostComponents components;
    private final List<UserKeyChangeHandler> userKeyChangeHandlers;
    private final Map<PluginDescriptor.WebItem, List<Condition>> webItems;

    public HostRestResource(HostComponents components, List<UserKeyChangeHandler> userKeyChangeHandlers,
                            Map<PluginDescriptor.WebItem, List<Condition>> webItems) {
        this.components = components;
        this.userKeyChangeHandlers = userKeyChangeHandlers;
        this.webItems = webItems;
    }

    @GET
    @Path("webitems")
    public Response webItems() {
        List<Map<String, Object>> shown = new ArrayList<>();
        webItems.forEach((webItem, conditions) -> {
            // Every condition gets an empty context map here, while Jira fills that map with the
            // page's context, such as the user, so a condition that reads it finds nothing.
            if (conditions.stream().allMatch(condition -> condition.shouldDisplay(new LinkedHashMap<>()))) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("key", webItem.key);
                json.put("section", webItem.section);
                json.put("label", webItem.label);
                json.put("link", webItem.link);
                shown.add(json);
            }
        });
        return Response.ok(shown).build();
    }

    @GET
    @Path("search")
    public Response search(@QueryParam("jql") String jql, @QueryParam("startAt") @DefaultValue("0") int startAt,
                           @QueryParam("maxResults") @DefaultValue("50") int maxResults) {
        ApplicationUser user = CurrentRequest.user();
        SearchService.ParseResult parsed = components.searchService().parseQuery(user, jql);
        if (!parsed.isValid()) {
            return errors(Response.Status.BAD_REQUEST, parsed.getErrors().getErrorMessages());
        }
        SearchResults results;
        try {
            results = components.searchService().search(user, parsed.getQuery(), new PagerFilter(startAt, maxResults));
        } catch (SearchException e) {
            return errors(Response.Status.BAD_REQUEST, List.of(e.getMessage()));
        }
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Issue issue : results.getResults()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", String.valueOf(issue.getId()));
            json.put("key", issue.getKey());
            // Each issue carries only its id, key and summary, without the self link and the other
            // fields that Jira's search returns.
            json.put("fields", Map.of("summary", issue.getSummary()));
            issues.add(json);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("startAt", startAt);
        body.put("maxResults", maxResults);
        body.put("total", results.getTotal());
        body.put("issues", issues);
        return Response.ok(body).build();
    }

    @DELETE
    @Path("issue/{issueIdOrKey}")
    public Response deleteIssue(@PathParam("issueIdOrKey") String issueIdOrKey) {
        HostData data = components.data();
        Issue issue = issueIdOrKey.matches("\\d+") ? data.issue(Long.valueOf(issueIdOrKey)) : data.issueByKey(issueIdOrKey);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        components.eventPublisher().publish(new IssueEvent(data.deleteIssue(issue.getId()), EventType.ISSUE_DELETED_ID));
        return Response.noContent().build();
    }

    @DELETE
    @Path("version/{id}")
    public Response deleteVersion(@PathParam("id") long id) {
        if (components.data().deleteVersion(id) == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        components.eventPublisher().publish(new VersionDeleteEvent(id));
        return Response.noContent().build();
    }

    @DELETE
    @Path("component/{id}")
    public Response deleteComponent(@PathParam("id") long id) {
        HostComponent component = components.data().deleteComponent(id);
        if (component == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        components.eventPublisher().publish(new ProjectComponentDeletedEvent(component));
        return Response.noContent().build();
    }

    /**
     * Changes a user's key from userKey to newUserKey in the plug-in's data, as Jira does when it
     * anonymises a user: each handler first reports what it will touch, then updates.
     */
    @POST
    @Path("user/anonymization")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changeUserKey(Map<String, String> request) {
        String userKey = request.get("userKey");
        String newUserKey = request.get("newUserKey");
        if (userKey == null || newUserKey == null) {
            return errors(Response.Status.BAD_REQUEST, List.of("userKey and newUserKey are required"));
        }
        UserPropertyChangeParameter parameter = new UserPropertyChangeParameter(userKey, newUserKey);
        List<Map<String, Object>> affected = new ArrayList<>();
        List<String> errorMessages = new ArrayList<>();
        // Each handler reports its affected entities just before its own update, so a later
        // handler reports after earlier ones have changed the data; Jira gathers the affected
        // entities of all handlers before any update runs.
        for (UserKeyChangeHandler handler : userKeyChangeHandlers) {
            for (AffectedEntity entity : handler.getAffectedEntities(parameter)) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("type", entity.getType().name());
                json.put("descriptionKey", entity.getDescriptionKey());
                affected.add(json);
            }
            ServiceResult result = handler.update(parameter);
            if (!result.isValid()) {
                errorMessages.addAll(result.getErrorCollection().getErrorMessages());
            }
        }
        if (!errorMessages.isEmpty()) {
            return errors(Response.Status.INTERNAL_SERVER_ERROR, errorMessages);
        }
        return Response.ok(Map.of("affectedEntities", affected)).build();
    }

    private static Response errors(Response.Status status, java.util.Collection<String> messages) {
        return Response.status(status).entity(Map.of("errorMessages", new ArrayList<>(messages))).build();
    }
}
