/*
 * Talks to the primary Confluence application link: it builds CQL queries, URL-encodes them, sends
 * authenticated GET requests through the link's request factory and parses each JSON reply into a
 * tree. Page lookups by id, title searches and space searches turn result nodes into plain maps of
 * id, title, web URL, link id and icon URL, so callers never handle JSON. The link is looked up
 * again on every call rather than held in a field, so a link added or removed at runtime counts
 * from the next call. Methods that send requests use the link without a null check, so the
 * services in this document call isConnected first.
 */
package com.briledex.testmanager.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceAppLink {

    /**
     * Content search endpoint; its results hold the content objects directly, so page nodes are
     * read without unwrapping.
     */
    private static final String REST_API_CONTENT_SEARCH_URL = "/rest/api/content/search?cql=";

    /**
     * General search endpoint; each result wraps its item under content or space, and
     * expand=content.space makes each page's space name available to searchPages.
     */
    private static final String REST_API_SEARCH_URL = "/rest/api/search?expand=content.space&cql=";

    /**
     * Relative path that getUrlForPage appends to the link's display URL.
     */
    private static final String VIEWPAGE_ACTION_URL = "pages/viewpage.action?pageId=";

    private final ApplicationLinkService applicationLinkService;

    @Autowired
    public ConfluenceAppLink(@ComponentImport ApplicationLinkService applicationLinkService) {
        this.applicationLinkService = applicationLinkService;
    }

    /**
     * True when a primary Confluence link exists, since getPrimaryApplicationLink yields null when
     * none is configured.
     */
    public boolean isConnected() {
        return createAppLink() != null;
    }

    /**
     * Gives the URI a user opens to authorise this link; the services use it after
     * CredentialsRequiredException or a 401 reply.
     */
    public String getAuthorizationURI(String callbackUrl) {
        ApplicationLinkRequestFactory requestFactory = createRequestFactory();
        return getAuthorizationURI(requestFactory, callbackUrl);
    }

    /**
     * Fetches all pages in one request and keys each page map by its id so callers can match
     * stored ids; ids the search doesn't return are absent, and a repeated id keeps the later map.
     */
    public Map<String, Map<String, Object>> getTitlesForPages(List<String> pageIds)
            throws ResponseException, CredentialsRequiredException, IOException {
        List<Map<String, Object>> pages = getPagesById(pageIds);
        HashMap<String, Map<String, Object>> indexedPages = new HashMap<>();
        for (Map<String, Object> page : pages) {
            indexedPages.put(page.get("id").toString(), page);
        }
        return indexedPages;
    }

    /**
     * Runs the prefix title search on the first title only; any failure, including an empty list
     * whose first element can't be read, yields an empty list instead of an exception.
     */
    public List<String> getPageIdsForPageTitles(List<String> pageTitles) {
        List<String> pageIds = new ArrayList<>();
        try {
            Map<String, Object> result = searchPages(pageTitles.get(0));
            List<Map<String, Object>> pages = (List<Map<String, Object>>) result.get("pages");
            pageIds.addAll(pages.stream().map(page -> page.get("id").toString()).collect(Collectors.toList()));
            return pageIds;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Null or empty input returns an empty list without sending a request; otherwise one CQL
     * content search fetches every id and each result becomes a map, in the order the server
     * returns them.
     */
    public List<Map<String, Object>> getPagesById(final List<String> pageIds)
            throws ResponseException, CredentialsRequiredException, IOException {
        if (pageIds == null || pageIds.isEmpty()) {
            return new ArrayList<>();
        }

        JsonNode rootNode = searchPagesById(pageIds);

        // The base URL comes from the reply's _links and is prefixed to every page's relative
        // webui link.
        final String baseUrl = extractBaseUrl(rootNode);
        List<Map<String, Object>> pages = new ArrayList<>();
        // findValue returns the first field named results anywhere in the tree.
        Iterator<JsonNode> nodeIterator = rootNode.findValue("results").getElements();

        final ApplicationLink appLink = createAppLink();

        while (nodeIterator.hasNext()) {
            final JsonNode node = nodeIterator.next();
            pages.add(new HashMap<String, Object>() {{
                put("id", node.get("id").asText());
                put("title", extractTitle(node));
                put("url", extractPageUrl(baseUrl, node));
                put("appId", appLink.getId().get());
                put("iconUrl", appLink.getType().getIconUrl().toString());
            }});
        }

        return pages;
    }

    /**
     * Same lookup as getPagesById, but the five-entry page maps are keyed by page id.
     */
    public Map<String, Map<String, Object>> getPagesByIdAsMap(final List<String> pageIds)
            throws ResponseException, CredentialsRequiredException, IOException {
        if (pageIds == null || pageIds.isEmpty()) {
            return new HashMap<>();
        }

        JsonNode rootNode = searchPagesById(pageIds);

        final String baseUrl = extractBaseUrl(rootNode);
        Map<String, Map<String, Object>> pages = new HashMap<>();
        Iterator<JsonNode> nodeIterator = rootNode.findValue("results").getElements();

        final ApplicationLink appLink = createAppLink();

        while (nodeIterator.hasNext()) {
            final JsonNode node = nodeIterator.next();
            pages.put(node.get("id").asText(),
                    new HashMap<String, Object>() {{
                        put("id", node.get("id").asText());
                        put("title", extractTitle(node));
                        put("url", extractPageUrl(baseUrl, node));
                        put("appId", appLink.getId().get());
                        put("iconUrl", appLink.getType().getIconUrl().toString());
                    }}
            );
        }

        return pages;
    }

    /**
     * Returns the title of the first result for this id, or null when the search finds nothing.
     */
    public String getPageTitle(String pageId) throws IOException, CredentialsRequiredException, ResponseException {
        JsonNode rootNode = searchPagesById(Arrays.asList(pageId));

        Iterator<JsonNode> nodeIterator = rootNode.findValue("results").getElements();
        if (!nodeIterator.hasNext()) {
            return null;
        }

        return extractTitle(nodeIterator.next());
    }

    /**
     * Term " qa " with excludeKeys [A, B] gives: type = space and space ~ "qa*" and space not in
     * ("A", "B") order by title. The term is trimmed and escaped; excluded keys are joined as
     * given. Each result's space yields key and name, returned under spaces with the reply's
     * paging fields.
     */
    public Map<String, Object> searchSpaces(String term, List<String> excludeKeys)
            throws ResponseException, CredentialsRequiredException, IOException {
        String searchQueryString = "type = space ";

        if (term != null && !term.isEmpty()) {
            searchQueryString += "and space ~ \"" + escapeCqlString(term.trim()) + "*\" ";
        }

        if (excludeKeys != null && !excludeKeys.isEmpty()) {
            searchQueryString += "and space not in (\"" + Joiner.on("\", \"").join(excludeKeys) + "\") ";
        }

        searchQueryString += "order by title";

        JsonNode rootNode = get(REST_API_SEARCH_URL + getEncodedQueryString(searchQueryString));

        ArrayList<Map<String, Object>> spaces = new ArrayList<>();

        Iterator<JsonNode> nodeIterator = rootNode.findValue("results").getElements();

        while (nodeIterator.hasNext()) {
            // General search results wrap the space under a space field.
            final JsonNode node = nodeIterator.next().get("space");
            spaces.add(new HashMap<String, Object>() {{
                put("key", node.get("key").asText());
                put("name", node.get("name").asText());
            }});
        }

        return createSearchResult(rootNode, "spaces", spaces);
    }

    public Map<String, Object> searchPages(String term)
            throws CredentialsRequiredException, ResponseException, IOException {
        return searchPages(term, null, null);
    }

    /**
     * Prefix title search limited to pages: term "Login" with spaceKeys [QA] gives title~"Login*"
     * and type="page" and space in ("QA"). Excluded ids are added unquoted. term must be non-null
     * because it is trimmed.
     */
    public Map<String, Object> searchPages(String term, List<String> spaceKeys, List<String> excludeIds)
            throws CredentialsRequiredException, ResponseException, IOException {
        String searchQueryString = "title~\"" + escapeCqlString(term.trim()) + "*\" and type=\"page\"";

        if (spaceKeys != null && !spaceKeys.isEmpty()) {
            searchQueryString += " and space in (\"" + Joiner.on("\", \"").join(spaceKeys) + "\")";
        }

        if (excludeIds != null && !excludeIds.isEmpty()) {
            searchQueryString += " and id not in (" + Joiner.on(", ").join(excludeIds) + ")";
        }

        JsonNode rootNode = get(REST_API_SEARCH_URL + getEncodedQueryString(searchQueryString));

        final String baseUrl = extractBaseUrl(rootNode);
        ArrayList<Map<String, Object>> pages = new ArrayList<>();
        Iterator<JsonNode> nodeIterator = rootNode.findValue("results").getElements();
        final ApplicationLink appLink = createAppLink();
        while (nodeIterator.hasNext()) {
            // Unwrap content; its space object, present because of expand=content.space, supplies
            // spaceName.
            final JsonNode node = nodeIterator.next().get("content");
            pages.add(new HashMap<String, Object>() {{
                put("title", extractTitle(node));
                put("url", extractPageUrl(baseUrl, node));
                put("id", node.get("id").asText());
                put("appId", appLink.getId().get());
                put("iconUrl", appLink.getType().getIconUrl().toString());
                put("spaceName", node.get("space").get("name").asText());
            }});
        }

        return createSearchResult(rootNode, "pages", pages);
    }

    /**
     * Builds a view URL from the link's display URL, adding a slash only if missing: display URL
     * /wiki and page 42 give /wiki/pages/viewpage.action?pageId=42. No request is sent, and the
     * result is null when the link has no display URL.
     */
    public String getUrlForPage(String pageId) {
        String confluenceBasePath = getConfluenceBasePath();
        if (confluenceBasePath == null) {
            return null;
        }
        return confluenceBasePath
                + (confluenceBasePath.endsWith("/") ? "" : "/")
                + VIEWPAGE_ACTION_URL + pageId;
    }

    /**
     * Puts the result list under the given key, next to the reply's start, limit, size and
     * totalSize, so callers can page through results.
     */
    private HashMap<String, Object> createSearchResult(final JsonNode rootNode,
                                                       final String resultsPropertyName,
                                                       final ArrayList<Map<String, Object>> results) {
        return new HashMap<String, Object>() {{
            put(resultsPropertyName, results);
            put("start", rootNode.get("start").asInt());
            put("limit", rootNode.get("limit").asInt());
            put("size", rootNode.get("size").asInt());
            put("totalSize", rootNode.get("totalSize").asInt());
        }};
    }

    /**
     * A null or empty callback uses the factory's default authorisation URI; otherwise the
     * callback is passed as the return target. A null URI from the factory becomes null.
     */
    private String getAuthorizationURI(ApplicationLinkRequestFactory requestFactory, String callbackUrl) {
        URI authorizationURI = (callbackUrl == null || callbackUrl.isEmpty())
                ? requestFactory.getAuthorisationURI()
                : requestFactory.getAuthorisationURI(URI.create(callbackUrl));
        return authorizationURI == null ? null : authorizationURI.toString();
    }

    /**
     * One id is queried as id = X, several as id in (...): ids 12 and 34 give id in (12,34), sent
     * URL-encoded as id+in+%2812%2C34%29.
     */
    private JsonNode searchPagesById(List<String> pageIds)
            throws ResponseException, CredentialsRequiredException, IOException {
        if (pageIds.size() == 1) {
            return get(REST_API_CONTENT_SEARCH_URL + getEncodedQueryString("id = " + pageIds.get(0)));
        } else {
            return get(REST_API_CONTENT_SEARCH_URL + getEncodedQueryString("id in (" + Joiner.on(",").join(pageIds) + ")"));
        }
    }

    /**
     * Form-encodes the whole CQL string so its quotes, spaces and parentheses survive as a single
     * query parameter value.
     */
    private String getEncodedQueryString(String queryString) throws UnsupportedEncodingException {
        return URLEncoder.encode(queryString, "UTF-8");
    }

    // Escapes backslashes and double quotes for use inside a quoted CQL string
    private String escapeCqlString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The URI is relative to the linked Confluence. createRequest throws
     * CredentialsRequiredException when the user hasn't authorised the link, and execute throws
     * ResponseException when the request fails. The body is parsed into a Jackson tree.
     */
    private JsonNode get(String uri) throws ResponseException, CredentialsRequiredException, IOException {
        ApplicationLinkRequest request = createRequestFactory().createRequest(Request.MethodType.GET, uri);
        String response = request.execute();

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(response);
    }

    private ApplicationLinkRequestFactory createRequestFactory() {
        return createAppLink().createAuthenticatedRequestFactory();
    }

    /**
     * Looked up on each call; null when no Confluence link is primary.
     */
    private ApplicationLink createAppLink() {
        return applicationLinkService.getPrimaryApplicationLink(ConfluenceApplicationType.class);
    }

    private String extractBaseUrl(JsonNode rootNode) {
        return rootNode.get("_links").get("base").asText();
    }

    private String extractTitle(JsonNode node) {
        return node.get("title").asText();
    }

    /**
     * Joins the base URL and the page's relative webui path: base /wiki with webui
     * /spaces/QA/pages/42 gives /wiki/spaces/QA/pages/42.
     */
    private String extractPageUrl(String baseUrl, JsonNode node) {
        return baseUrl + node.get("_links").get("webui").asText();
    }

    /**
     * Uses the link's display URL, the address users browse to, which can differ from the address
     * requests are sent to.
     */
    private String getConfluenceBasePath() {
        URI displayUrl = createAppLink().getDisplayUrl();
        return displayUrl == null ? null : displayUrl.toString();
    }
}
