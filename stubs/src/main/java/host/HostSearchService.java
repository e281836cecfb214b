// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Runs the host's small JQL ({@link HostJql}) over the data file's issues that the searcher may
 * browse. Fields: {@code project} (key, id or name) and {@code key}/{@code issuekey}/{@code issue}/
 * {@code id} (key or id); {@code issue in fn(args)} calls the JQL function registered under that
 * name. Also answers for saved filters.
 */
public class HostSearchService implements SearchService, SearchRequestService {

    private static final Set<String> ISSUE_FIELDS = Set.of("key", "issuekey", "issue", "id");
    private static final Set<String> ORDER_FIELDS = Set.of("key", "issuekey", "id", "created", "summary");

    private final HostData data;
    private final I18nHelper i18n;
    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();

    public HostSearchService(HostData data, I18nHelper i18n) {
        this.data = data;
        this.i18n = i18n;
    }

    /** Makes the function callable as {@code issue in name(...)}; names ignore case. */
    public void register(String name, JqlFunction function) {
        functions.put(name.toLowerCase(Locale.ROOT), function);
    }

    public void unregister(String name) {
        functions.remove(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        try {
            HostJql jql = HostJql.parse(query);
            return new ParseResult(jql, validate(searcher, jql));
        } catch (IllegalArgumentException e) {
            MessageSet errors = new MessageSetImpl();
            errors.addErrorMessage(i18n.getText("tm.host.jql.syntax", e.getMessage()));
            return new ParseResult(null, errors);
        }
    }

    private MessageSet validate(ApplicationUser searcher, HostJql jql) {
        MessageSet errors = new MessageSetImpl();
        if (jql.getOrderBy() != null && !ORDER_FIELDS.contains(jql.getOrderBy())) {
            errors.addErrorMessage(i18n.getText("tm.host.jql.field", jql.getOrderBy()));
        }
        for (HostJql.Clause clause : jql.getClauses()) {
            if (clause.getFunction() == null) {
                // Only project and the issue-key fields are known here, so any other field is
                // reported as an error, while Jira accepts its full set of system and custom
                // fields.
                if (!clause.getName().equals("project") && !ISSUE_FIELDS.contains(clause.getName())) {
                    errors.addErrorMessage(i18n.getText("tm.host.jql.field", clause.getName()));
                }
                continue;
            }
            String name = clause.getFunction().getName();
            JqlFunction function = functions.get(name.toLowerCase(Locale.ROOT));
            if (function == null) {
                errors.addErrorMessage(i18n.getText("tm.host.jql.function.unknown", name));
            } else if (!ISSUE_FIELDS.contains(clause.getName()) || function.getDataType() != JiraDataTypes.ISSUE) {
                errors.addErrorMessage(i18n.getText("tm.host.jql.function.type", name));
            } else {
                function.validate(searcher, clause.getFunction(), clause).getErrorMessages().forEach(errors::addErrorMessage);
            }
        }
        return errors;
    }

    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        if (query == null) {
            throw new SearchException("No query to run");
        }
        HostJql jql;
        try {
            jql = query instanceof HostJql ? (HostJql) query : HostJql.parse(query.getQueryString());
        } catch (IllegalArgumentException e) {
            throw new SearchException(i18n.getText("tm.host.jql.syntax", e.getMessage()));
        }
        MessageSet errors = validate(searcher, jql);
        if (errors.hasAnyErrors()) {
            throw new SearchException(String.join(" ", errors.getErrorMessages()));
        }
        // A null searcher matches no issue in this stub, whereas Jira lets an anonymous search see
        // issues in projects whose browse permission is granted to anyone.
        Predicate<HostIssue> matches = issue -> searcher != null && data.canBrowse(searcher.getKey(), issue.getProject());
        for (HostJql.Clause clause : jql.getClauses()) {
            matches = matches.and(clauseMatcher(searcher, clause));
        }
        List<Issue> found = data.issues().stream().filter(matches).sorted(order(jql)).collect(Collectors.toList());
        int from = Math.min(pager.getStart(), found.size());
        int to = (int) Math.min((long) from + pager.getMax(), found.size());
        return new SearchResults(found.subList(from, to), found.size());
    }

    private Predicate<HostIssue> clauseMatcher(ApplicationUser searcher, HostJql.Clause clause) {
        if (clause.getName().equals("project")) {
            return issue -> {
                HostProject project = issue.getProject();
                return project != null && clause.getValues().stream().anyMatch(v -> v.equalsIgnoreCase(project.getKey())
                        || v.equals(project.getId().toString()) || v.equalsIgnoreCase(project.getName()));
            };
        }
        List<String> values = clause.getValues();
        if (clause.getFunction() != null) {
            JqlFunction function = functions.get(clause.getFunction().getName().toLowerCase(Locale.ROOT));
            values = function.getValues(() -> searcher, clause.getFunction(), clause).stream()
                    .map(l -> l.getLongValue() != null ? l.getLongValue().toString() : l.getStringValue())
                    .collect(Collectors.toList());
        }
        Set<String> wanted = values.stream().map(v -> v.toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        return issue -> wanted.contains(issue.getKey().toUpperCase(Locale.ROOT)) || wanted.contains(issue.getId().toString());
    }

    private static Comparator<Issue> order(HostJql jql) {
        Comparator<Issue> byKey = Comparator.comparing((Issue i) -> i.getKey().substring(0, i.getKey().lastIndexOf('-')))
                .thenComparingLong(i -> Long.parseLong(i.getKey().substring(i.getKey().lastIndexOf('-') + 1)));
        Comparator<Issue> order;
        String field = jql.getOrderBy() == null ? "id" : jql.getOrderBy();
        switch (field) {
            case "key":
            case "issuekey":
                order = byKey;
                break;
            case "created":
                order = Comparator.comparing(Issue::getCreated, Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            case "summary":
                order = Comparator.comparing(Issue::getSummary, String.CASE_INSENSITIVE_ORDER);
                break;
            default:
                order = Comparator.comparing(Issue::getId);
        }
        return jql.isDescending() ? order.reversed() : order;
    }

    @Override
    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        HostData.Filter filter = data.filter(filterId);
        ApplicationUser user = serviceContext.getLoggedInApplicationUser();
        if (filter == null || !(filter.shared || user != null && user.getKey().equals(filter.owner))) {
            serviceContext.getErrorCollection().addErrorMessage(i18n.getText("tm.host.filter.notfound", filterId));
            return null;
        }
        return new SearchRequest(filter.name, parseQuery(user, filter.jql).getQuery());
    }
}
