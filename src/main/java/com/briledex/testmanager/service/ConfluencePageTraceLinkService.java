/*
 * Adds page titles and URLs to trace links that point at Confluence pages, fetching every page
 * through ConfluenceAppLink in one request. It uses the same fallback order as page links. Empty
 * input returns at once, while a missing application link, missing authorisation and other request
 * failures each produce entries marked by ConfluencePageUtils instead of titles.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.utils.ConfluencePageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ConfluencePageTraceLinkService {

    private final ActiveObjects ao;

    private final ConfluenceAppLink confluenceAppLink;

    @Autowired
    public ConfluencePageTraceLinkService(@ComponentImport ActiveObjects ao,
                                          ConfluenceAppLink confluenceAppLink) {
        this.ao = ao;
        this.confluenceAppLink = confluenceAppLink;
    }

    /**
     * Keeps input order; the id list is a lazy view, so getConfluencePageId runs only when the ids
     * are read.
     */
    public List<Map<String, Object>> decorateTraceLinks(TraceLinkEntity[] traceLinks, String callbackUrl) {
        List<String> pageIds = Lists.transform(Arrays.asList(traceLinks), new Function<TraceLinkEntity, String>() {
            @Override
            public @Nullable
            String apply(@Nullable TraceLinkEntity traceLink) {
                return traceLink.getConfluencePageId();
            }
        });
        if (pageIds.isEmpty()) {
            return new ArrayList<>();
        }
        if (!confluenceAppLink.isConnected()) {
            return pagesWithoutAppLink(traceLinks);
        }
        try {
            Map<String, Map<String, Object>> pageTitles = confluenceAppLink.getTitlesForPages(pageIds);
            return mergeConfluencePageLinksWithTitles(traceLinks, pageTitles);
        } catch (CredentialsRequiredException e) {
            return pagesWithAuthLinks(traceLinks, callbackUrl);
        } catch (ResponseStatusException e) {
            if (Response.Status.UNAUTHORIZED.equals(Response.Status.fromStatusCode(e.getResponse().getStatusCode()))) {
                return pagesWithAuthLinks(traceLinks, callbackUrl);
            } else {
                return pagesWithErrorMessages(traceLinks);
            }
        } catch (ResponseException | IOException e) {
            return pagesWithErrorMessages(traceLinks);
        }
    }

    private List<Map<String, Object>> pagesWithoutAppLink(TraceLinkEntity[] traceLinks) {
        return ConfluencePageUtils.withNoAppLink(ConfluencePageUtils.traceLinkPagesWithoutTitles(traceLinks));
    }

    private List<Map<String, Object>> pagesWithAuthLinks(TraceLinkEntity[] pages, String callbackUrl) {
        String authorizationURI = confluenceAppLink.getAuthorizationURI(callbackUrl);
        return ConfluencePageUtils.withAuthLink(ConfluencePageUtils.traceLinkPagesWithoutTitles(pages), authorizationURI);
    }

    private List<Map<String, Object>> pagesWithErrorMessages(TraceLinkEntity[] pages) {
        return ConfluencePageUtils.withFailedToLoad(ConfluencePageUtils.traceLinkPagesWithoutTitles(pages));
    }

    /**
     * A trace link whose page the search didn't return gets null page data; its URL is built from
     * the link's display URL.
     */
    private List<Map<String, Object>> mergeConfluencePageLinksWithTitles(TraceLinkEntity[] pages, Map<String, Map<String, Object>> pageTitles) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (TraceLinkEntity pageLink : Arrays.asList(pages)) {
            Map<String, Object> page = pageTitles.get(pageLink.getConfluencePageId());
            result.add(ConfluencePageUtils.buildPageTraceLink(pageLink, page, confluenceAppLink.getUrlForPage(pageLink.getConfluencePageId())));
        }
        return result;
    }
}
