/*
 * Renders the wiki pages traced to an entity as a comma-separated list of page titles. Page-link
 * rows are grouped beforehand by entity id, and each call finds the current row's group through
 * the grouper expression. It then fetches all of that group's titles in one application-link
 * request. Lookup and connection failures become fixed message strings instead of exceptions.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class ConfluencePageFieldFormatter implements FieldFormatter {

    private static final String TEXT_PAGE_NOT_FOUND = "Page not found. It may have been deleted or you don't have permission to view it.";
    private static final String TEXT_UNEXPECTED_EXCEPTION = "Wiki Page - Failed to load page. Check your application link configuration.";
    private static final String TEXT_AUTH_EXCEPTION = "Wiki Page - Authenticate to see additional information.";

    private ConfluenceAppLink confluenceAppLink;
    /**
     * Keyed by the value the grouper expression reads from a row; each list holds trace-link rows
     * that carry a page id.
     */
    private Map<Integer, List<Tuple>> groupedConfluencePageIds;
    private Expression grouperExpression;

    public ConfluencePageFieldFormatter(ConfluenceAppLink confluenceAppLink, Map<Integer, List<Tuple>> groupedConfluencePageIds,
                                        Expression grouperExpression){
        this.confluenceAppLink = confluenceAppLink;
        this.groupedConfluencePageIds = groupedConfluencePageIds;
        this.grouperExpression = grouperExpression;
    }

    @Override
    public String format(Tuple tuple) {
        // A row with no group has no traced pages, so the cell is null rather than an empty
        // string.
        List<Tuple> confluencePageIds = groupedConfluencePageIds.get(tuple.get(grouperExpression));
        if(confluencePageIds != null){
            List<String> pageIds = confluencePageIds.stream().map(e -> e.get(TQLTables.TRACE_LINK.confluencePageId())).collect(Collectors.toList());
            try {
                Map<String, Map<String, Object>> titlesForPages = confluenceAppLink.getTitlesForPages(pageIds);
                // Output keeps the order of pageIds, and an id missing from the returned map
                // becomes the not-found text. For example, ids [12, 40] where only 12 is known
                // give "<title of 12>,Page not found...".
                return pageIds.stream().map(pageId -> titlesForPages.get(pageId))
                        .map(confluencePage -> confluencePage != null? confluencePage.get("title").toString() : TEXT_PAGE_NOT_FOUND)
                        .collect(Collectors.joining(","));
            } catch (CredentialsRequiredException e){
                return TEXT_AUTH_EXCEPTION;
            } catch (ResponseStatusException e){
                // A 401 response is reported the same way as missing credentials; any other status
                // gets the generic failure text.
                Response.Status status = Response.Status.fromStatusCode(e.getResponse().getStatusCode());
                if(Response.Status.UNAUTHORIZED.equals(status)){
                    return TEXT_AUTH_EXCEPTION;
                }
                return TEXT_UNEXPECTED_EXCEPTION;
            } catch (Exception e){
                return TEXT_UNEXPECTED_EXCEPTION;
            }
        }
        return null;
    }
}
