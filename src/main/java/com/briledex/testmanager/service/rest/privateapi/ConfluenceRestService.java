/*
 * Proxies Confluence searches and page lookups over an AppLink and turns AppLink authorization
 * failures into answers the client can act on. The two search endpoints pass the term and
 * exclusion lists to ConfluenceAppLink. When credentials are missing or Confluence answers 401,
 * they reply 403 with an authorization URI built from the referrer URL, and they rethrow every
 * other failure. The page lookup always replies 200 with one entry per requested id, carrying a
 * title, a no-AppLink marker, an auth link or a load-failure marker added by the
 * ConfluencePageUtils helpers.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.briledex.testmanager.service.CurrentHttpRequestService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import static com.briledex.testmanager.service.utils.ConfluencePageUtils.buildPage;
import static com.briledex.testmanager.service.utils.ConfluencePageUtils.buildSimplePage;
import static com.briledex.testmanager.service.utils.ConfluencePageUtils.withAuthLink;
import static com.briledex.testmanager.service.utils.ConfluencePageUtils.withFailedToLoad;
import static com.briledex.testmanager.service.utils.ConfluencePageUtils.withNoAppLink;

@Path("/confluence")
public class ConfluenceRestService {

    private final ConfluenceAppLink confluenceAppLink;
    private final CurrentHttpRequestService currentHttpRequestService;

    public ConfluenceRestService(ConfluenceAppLink confluenceAppLink,
                                 CurrentHttpRequestService currentHttpRequestService) {
        this.confluenceAppLink = confluenceAppLink;
        this.currentHttpRequestService = currentHttpRequestService;
    }

    @GET
    @Path("/page/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchPages(@QueryParam("term")	String term,
                                @QueryParam("spaceKeys") List<String> spaceKeys,
                                @QueryParam("excludeIds") List<String> excludeIds) {
        try {
            Map<String, Object> result = confluenceAppLink.searchPages(term, spaceKeys, excludeIds);
            return Response.ok(result).build();
        } catch (CredentialsRequiredException e) {
            return buildResponseWithAuthInfo();
        } catch (ResponseStatusException e) {
            // Status.fromStatusCode returns null for codes it does not know. The equals check is
            // then false, and such responses fall through to the rethrow like any other non-401
            // status.
            if (Status.UNAUTHORIZED.equals(Status.fromStatusCode(e.getResponse().getStatusCode()))) {
                return buildResponseWithAuthInfo();
            }
            // Statuses other than 401 are wrapped in an unchecked exception, so the client gets a
            // server error instead of the authorization prompt.
            throw new RuntimeException(e);
        } catch (ResponseException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("/space/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchSpaces(@QueryParam("term") String term,
                                 @QueryParam("excludeKeys") List<String> excludeKeys) {
        try {
            Map<String, Object> result = confluenceAppLink.searchSpaces(term, excludeKeys);
            return Response.ok(result).build();
        } catch (CredentialsRequiredException e) {
            return buildResponseWithAuthInfo();
        } catch (ResponseStatusException e) {
            if (Status.UNAUTHORIZED.equals(Status.fromStatusCode(e.getResponse().getStatusCode()))) {
                return buildResponseWithAuthInfo();
            }
            throw new RuntimeException(e);
        } catch (ResponseException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfluencePagesById(@QueryParam("confluencePageIds") List<String> confluencePageIds) {
        // Checking the connection first avoids any call to Confluence, and every id comes back as
        // a simple page marked by withNoAppLink.
        if (!confluenceAppLink.isConnected()) {
            return buildResponseWithoutAppLink(confluencePageIds);
        }

        try {
            Map<String, Map<String, Object>> pageTitles = confluenceAppLink.getTitlesForPages(confluencePageIds);
            return mergeConfluencePageLinksWithTitles(confluencePageIds, pageTitles);
        } catch (CredentialsRequiredException e) {
            return buildResponseWithAuthLinks(confluencePageIds);
        } catch (ResponseStatusException e) {
            if (Status.UNAUTHORIZED.equals(Status.fromStatusCode(e.getResponse().getStatusCode()))) {
                return buildResponseWithAuthLinks(confluencePageIds);
            }
            // Unlike the search endpoints, failures here do not propagate. Every requested page
            // comes back with the failure marker, so the caller still gets one entry per id.
            return buildResponseWithErrorMessages(confluencePageIds);
        } catch (ResponseException | IOException e) {
            return buildResponseWithErrorMessages(confluencePageIds);
        }
    }

    /**
     * Reports whether Confluence is connected via AppLink.
     */
    @GET
    @Path("/healthcheck")
    @Produces(MediaType.APPLICATION_JSON)
    public Response healthCheck() {
        HashMap<String, Object> map = new HashMap<>();
        // Uses the same isConnected check that getConfluencePagesById relies on before it calls
        // Confluence.
        map.put("connected", confluenceAppLink.isConnected());
        return Response.ok(map).build();
    }

    /**
     * Responds with 403 and the URL at which the user can
     * authorize the AppLink connection, using the referrer
     * URL as the callback.
     */
    private Response buildResponseWithAuthInfo() {
        String callbackUrl = currentHttpRequestService.getFullReferrerUrl();
        String authorizationURI = confluenceAppLink.getAuthorizationURI(callbackUrl);

        // A null URI ends the request with a RuntimeException instead of a 403 with no link.
        // buildResponseWithAuthLinks below has no such check and passes the value on as it is.
        if (authorizationURI == null) {
            throw new RuntimeException("Authorization URI not found.");
        }

        // The double-brace map gives a body of the form {"authorizationURI": uri}.
        HashMap<String, String> authInfo = new HashMap<String, String>() {{
            put("authorizationURI", authorizationURI);
        }};
        return Response.status(Status.FORBIDDEN).entity(authInfo).build();
    }

    private ArrayList<Map<String, Object>> pagesWithoutTitles(List<String> pageIds) {
        // Lists.transform returns a lazy view. Copying it into an ArrayList runs buildSimplePage
        // once per id up front and gives the with* helpers an ordinary list.
        return new ArrayList<>(Lists.transform(pageIds, new Function<String, Map<String, Object>>() {
            @Override
            @Nullable
            public Map<String, Object> apply(@Nullable String pageId) {
                return buildSimplePage(pageId);
            }
        }));
    }

    private Response buildResponseWithoutAppLink(List<String> pageIds) {
        List<Map<String, Object>> pages = withNoAppLink(pagesWithoutTitles(pageIds));
        return Response.ok(pages).build();
    }

    private Response buildResponseWithAuthLinks(List<String> pageIds) {
        // Uses the same referrer callback as buildResponseWithAuthInfo, but the client gets 200
        // with the authorization URI attached to each page entry instead of a 403.
        String callbackUrl = currentHttpRequestService.getFullReferrerUrl();
        String authorizationURI = confluenceAppLink.getAuthorizationURI(callbackUrl);
        List<Map<String, Object>> pages = withAuthLink(pagesWithoutTitles(pageIds), authorizationURI);
        return Response.ok(pages).build();
    }

    private Response buildResponseWithErrorMessages(List<String> pageIds) {
        List<Map<String, Object>> pagesWithError = withFailedToLoad(pagesWithoutTitles(pageIds));
        return Response.ok(pagesWithError).build();
    }

    private Response mergeConfluencePageLinksWithTitles(List<String> pageIds, Map<String, Map<String, Object>> pagesIndex) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();

        // The loop runs over the requested ids, not the index, so output order and length follow
        // the request. For example, ids [A, B] with only A in the index give two entries, and B's
        // is built from a null page map. Duplicate ids give duplicate entries.
        for (String pageId : pageIds) {
            Map<String, Object> page = pagesIndex.get(pageId);
            // getUrlForPage is called for each id, so every entry carries its own page URL whether
            // or not a title was found.
            result.add(buildPage(pageId, page, confluenceAppLink.getUrlForPage(pageId)));
        }

        return Response.ok(result).build();
    }
}
