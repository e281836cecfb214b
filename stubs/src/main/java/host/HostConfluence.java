// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A small Confluence standing in for the linked one: it answers GET
 * {@code /rest/api/content/search?cql=} (pages) and {@code /rest/api/search?cql=} (pages and
 * spaces, each hit wrapped as "content" or "space"; {@code expand=content.space} adds the space
 * to pages) over the data file's spaces and pages. CQL here: conditions on type, title, space and
 * id with =, !=, ~, in and not in, joined by AND, then an optional ORDER BY title [ASC|DESC].
 * {@code ~ "abc*"} matches when a word of the text starts with "abc". Users the data file does not
 * list under "confluence.users" get 401, as users without a Confluence account would.
 */
class HostConfluence {

    private static final int DEFAULT_LIMIT = 25;

    private final HostData data;

    HostConfluence(HostData data) {
        this.data = data;
    }

    String answer(Request.MethodType method, String url, ApplicationUser user) throws ResponseStatusException {
        HostData.Confluence confluence = data.confluence();
        if (!confluence.users.contains(user.getDirectoryUser().getName()) && !confluence.users.contains(user.getKey())) {
            throw failure(401, "Unauthorized");
        }
        if (method != Request.MethodType.GET) {
            throw failure(405, "Method Not Allowed");
        }
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        Map<String, String> params = params(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "");
        boolean wrapped;
        if (path.equals("/rest/api/search")) {
            wrapped = true;
        } else if (path.equals("/rest/api/content/search")) {
            wrapped = false;
        } else {
            throw failure(404, "Not Found");
        }
        List<Object> hits;
        try {
            hits = search(params.getOrDefault("cql", ""), wrapped);
        } catch (IllegalArgumentException e) {
            throw failure(400, "Bad CQL: " + e.getMessage());
        }
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(DEFAULT_LIMIT)));
        boolean expandSpace = params.getOrDefault("expand", "").contains("content.space");

        JsonArray results = new JsonArray();
        List<Object> page = hits.subList(Math.min(start, hits.size()), Math.min(start + limit, hits.size()));
        for (Object hit : page) {
            results.add(wrapped ? wrap(hit, expandSpace) : pageNode((HostData.Page) hit, expandSpace));
        }
        JsonObject root = new JsonObject();
        root.add("results", results);
        root.addProperty("start", start);
        root.addProperty("limit", limit);
        root.addProperty("size", page.size());
        root.addProperty("totalSize", hits.size());
        JsonObject links = new JsonObject();
        links.addProperty("base", confluence.baseUrl);
        links.addProperty("context", "");
        root.add("_links", links);
        return root.toString();
    }

    private static ResponseStatusException failure(int status, String message) {
        return new ResponseStatusException(status + " " + message, () -> status);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private JsonObject wrap(Object hit, boolean expandSpace) {
        JsonObject node = new JsonObject();
        if (hit instanceof HostData.Page) {
            node.add("content", pageNode((HostData.Page) hit, expandSpace));
            node.addProperty("title", ((HostData.Page) hit).title);
        } else {
            node.add("space", spaceNode((HostData.Space) hit));
            node.addProperty("title", ((HostData.Space) hit).name);
        }
        return node;
    }

    private JsonObject pageNode(HostData.Page page, boolean expandSpace) {
        JsonObject node = new JsonObject();
        // Page nodes carry only id, type, title, the space when asked for, and a webui link.
        // Confluence also returns fields such as status and _expandable.
        node.addProperty("id", page.id);
        node.addProperty("type", "page");
        node.addProperty("title", page.title);
        HostData.Space space = space(page.space);
        if (expandSpace && space != null) {
            node.add("space", spaceNode(space));
        }
        JsonObject links = new JsonObject();
        links.addProperty("webui", "/pages/viewpage.action?pageId=" + page.id);
        node.add("_links", links);
        return node;
    }

    private static JsonObject spaceNode(HostData.Space space) {
        JsonObject node = new JsonObject();
        node.addProperty("key", space.key);
        node.addProperty("name", space.name);
        // Every space is reported as "global" here. Confluence also has personal spaces, typed
        // "personal".
        node.addProperty("type", "global");
        return node;
    }

    private HostData.Space space(String key) {
        return data.confluence().spaces.stream().filter(s -> s.key.equals(key)).findFirst().orElse(null);
    }

    /** The pages (and, for the general search, spaces) matching the CQL, in the order asked for. */
    private List<Object> search(String cql, boolean withSpaces) {
        List<String> tokens = tokens(cql);
        Predicate<Object> matches = hit -> true;
        int i = 0;
        // Only conditions joined by AND are parsed here; OR, grouping parentheses, and fields
        // other than type, title, space and id end in a 400. Confluence CQL accepts all of these.
        while (i < tokens.size() && !tokens.get(i).equalsIgnoreCase("order")) {
            String field = tokens.get(i++).toLowerCase(Locale.ROOT);
            String op = next(tokens, i++).toLowerCase(Locale.ROOT);
            if (op.equals("not")) {
                if (!next(tokens, i++).equalsIgnoreCase("in")) {
                    throw new IllegalArgumentException("expected IN after NOT");
                }
                op = "not in";
            }
            List<String> values = new ArrayList<>();
            if (op.endsWith("in")) {
                if (!next(tokens, i++).equals("(")) {
                    throw new IllegalArgumentException("expected ( after " + op);
                }
                while (!next(tokens, i).equals(")")) {
                    values.add(unquote(next(tokens, i++)));
                    if (next(tokens, i).equals(",")) {
                        i++;
                    }
                }
                i++;
            } else if (op.equals("=") || op.equals("!=") || op.equals("~")) {
                values.add(unquote(next(tokens, i++)));
            } else {
                throw new IllegalArgumentException("unknown operator " + op);
            }
            matches = matches.and(condition(field, op, values));
            if (i < tokens.size() && tokens.get(i).equalsIgnoreCase("and")) {
                i++;
            } else if (i < tokens.size() && !tokens.get(i).equalsIgnoreCase("order")) {
                throw new IllegalArgumentException("expected AND at " + tokens.get(i));
            }
        }
        Comparator<Object> order = null;
        if (i < tokens.size()) {
            i++;
            // Only title can be ordered by here. Confluence CQL also orders by fields such as
            // created and lastmodified.
            if (!next(tokens, i++).equalsIgnoreCase("by") || !next(tokens, i++).equalsIgnoreCase("title")) {
                throw new IllegalArgumentException("only ORDER BY title is supported");
            }
            order = Comparator.comparing(HostConfluence::title, String.CASE_INSENSITIVE_ORDER);
            if (i < tokens.size() && tokens.get(i).equalsIgnoreCase("desc")) {
                order = order.reversed();
            }
        }
        List<Object> items = new ArrayList<>(data.confluence().pages);
        if (withSpaces) {
            items.addAll(data.confluence().spaces);
        }
        items.removeIf(matches.negate());
        if (order != null) {
            items.sort(order);
        }
        return items;
    }

    private static String title(Object hit) {
        return hit instanceof HostData.Page ? ((HostData.Page) hit).title : ((HostData.Space) hit).name;
    }

    private Predicate<Object> condition(String field, String op, List<String> values) {
        Predicate<Object> test;
        switch (field) {
            case "type":
                test = hit -> values.stream().anyMatch((hit instanceof HostData.Page ? "page" : "space")::equalsIgnoreCase);
                break;
            case "title":
                test = hit -> values.stream().anyMatch(v -> compare(op, title(hit), v));
                break;
            case "space":
                test = hit -> {
                    HostData.Space space = hit instanceof HostData.Page ? space(((HostData.Page) hit).space) : (HostData.Space) hit;
                    return space != null && values.stream().anyMatch(v -> compare(op, space.key, v)
                            || op.equals("~") && compare(op, space.name, v));
                };
                break;
            case "id":
                test = hit -> hit instanceof HostData.Page && values.contains(((HostData.Page) hit).id);
                break;
            default:
                throw new IllegalArgumentException("unknown field " + field);
        }
        return op.equals("!=") || op.equals("not in") ? test.negate() : test;
    }

    private static boolean compare(String op, String text, String value) {
        if (text == null) {
            return false;
        }
        if (!op.equals("~")) {
            return text.equalsIgnoreCase(value);
        }
        // Here ~ is a word-prefix test whether or not the value ends in *, for example "Release
        // Notes 2.0" with "not*" gives " release notes 2 0", which contains " not". Confluence's ~
        // is a full-text search.
        String words = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ");
        String wanted = value.toLowerCase(Locale.ROOT).replaceAll("\\*$", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return words.contains(" " + wanted);
    }

    private static String next(List<String> tokens, int i) {
        if (i >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end");
        }
        return tokens.get(i);
    }

    private static String unquote(String token) {
        return token.startsWith("\"") ? token.substring(1) : token;
    }

    /** Words, symbols, and quoted strings kept with their opening quote (escapes removed). */
    private static List<String> tokens(String cql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < cql.length()) {
            char c = cql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '!' && i + 1 < cql.length() && cql.charAt(i + 1) == '=') {
                tokens.add("!=");
                i += 2;
            } else if ("(),=~".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder("\"");
                int j = i + 1;
                while (j < cql.length() && cql.charAt(j) != '"') {
                    if (cql.charAt(j) == '\\' && j + 1 < cql.length()) {
                        j++;
                    }
                    value.append(cql.charAt(j++));
                }
                if (j >= cql.length()) {
                    throw new IllegalArgumentException("unclosed quote");
                }
                tokens.add(value.toString());
                i = j + 1;
            } else {
                int j = i;
                while (j < cql.length() && !Character.isWhitespace(cql.charAt(j)) && "(),=~!\"".indexOf(cql.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(cql.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }
}
