/*
 * Builds and decorates the map-shaped records that represent linked Confluence pages. Entities are
 * turned into maps either by hand (id, pageId, appId) or through EntityMapper. The with* helpers
 * then add status flags by mutating every map in the given list in place and returning that same
 * list. buildPage and its two wrappers combine a loaded page map, or a not-found marker when that
 * map is null, with the link's identifiers.
 */
package com.briledex.testmanager.service.utils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.map.HashedMap;

public class ConfluencePageUtils {

    /**
     * Lists.transform gives a lazy view. Copying it into an ArrayList applies the function once
     * per entity and yields maps the with* helpers can modify.
     */
    public static ArrayList<Map<String, Object>> pagesWithoutTitles(ConfluencePageLinkEntity[] pages) {
        return new ArrayList<>(Lists.transform(Arrays.asList(pages), new Function<ConfluencePageLinkEntity, Map<String, Object>>() {
            @Override
            @Nullable
            public Map<String, Object> apply(@Nullable ConfluencePageLinkEntity pageLink) {
                return buildSimplePageLink(pageLink.getID(), pageLink.getPageId(), pageLink.getAppId());
            }
        }));
    }

    /**
     * Maps the entities without the field filter that buildPageTraceLink applies.
     */
    public static List<Map<String, Object>> traceLinkPagesWithoutTitles(TraceLinkEntity[] pages) {
        EntityMapper mapper = new EntityMapper();
        return mapper.mapAll(pages);
    }

    public static List<Map<String, Object>> withNoAppLink(List<Map<String, Object>> pages) {
        for (Map<String, Object> page: pages) {
            page.put("noAppLink", true);
        }
        return pages;
    }

    public static List<Map<String, Object>> withAuthLink(List<Map<String, Object>> pages, String authorizationURI) {
        // A null URI means no authorization link is available, so the pages are flagged as failed
        // to load instead and get no authLink key.
        if (authorizationURI == null) {
            return withFailedToLoad(pages);
        }
        for (Map<String, Object> pageLink: pages) {
            pageLink.put("authLink", authorizationURI);
        }
        return pages;
    }

    public static List<Map<String, Object>> withFailedToLoad(List<Map<String, Object>> pages) {
        for (Map<String, Object> pageLink: pages) {
            pageLink.put("failedToLoad", true);
        }
        return pages;
    }

    /**
     * When page is null, only notFound and the given pageUrl are set. Otherwise the four display
     * keys are copied from page and pageUrl is ignored. In both cases id is set to pageId.
     */
    public static Map<String, Object> buildPage(final String pageId, final Map<String, Object> page, final String pageUrl) {
        return new HashMap<String, Object>() {{
            if (page != null) {
                put("title", page.get("title"));
                put("url", page.get("url"));
                put("iconUrl", page.get("iconUrl"));
                put("appId", page.get("appId"));
            } else {
                put("notFound", true);
                put("url", pageUrl);
            }
            put("id", pageId);
        }};
    }

    public static Map<String, Object> buildPageLink(final int pageLinkId, final String pageId,
                                                    final Map<String, Object> page, final String pageUrl) {
        final Map<String, Object> builtPage = buildPage(pageId, page, pageUrl);
        // The page id is kept under pageId before id is overwritten. For link 7 on page "123", the
        // result has id 7 and pageId "123".
        builtPage.put("pageId", pageId);
        builtPage.put("id", pageLinkId);
        return builtPage;
    }

    public static Map<String, Object> buildPageTraceLink(TraceLinkEntity traceLink, Map<String, Object> page,
                                                         String pageUrl) {
        final Map<String, Object> builtPage = buildPage(traceLink.getConfluencePageId(), page, pageUrl);
        // Only these trace-link properties are copied into the result.
        FieldMatcher fieldMatcher = new FieldMatcher("id,type,testCaseId,testRunId,testPlanId,confluencePageId,confluenceAppId,url,urlDescription");
        final Map<String, Object> traceLinkHash = new EntityMapper().filter(fieldMatcher).mapFields(traceLink);

        // builtPage is added first, so for keys present in both maps (the matcher lists id and
        // url), the trace-link value replaces the page value.
        return new HashedMap() {{
            putAll(builtPage);
            putAll(traceLinkHash);
        }};
    }


    public static Map<String, Object> buildSimplePage(final String pageId) {
        return new HashMap<String, Object>() {{
            put("id", pageId);
        }};
    }

    /**
     * Carries the same id and pageId keys as buildPageLink plus appId, but no title, url or status
     * flags.
     */
    public static Map<String, Object> buildSimplePageLink(final int pageLinkId, final String pageId, final String appId) {
        return new HashMap<String, Object>() {{
            put("id", pageLinkId);
            put("pageId", pageId);
            put("appId", appId);
        }};
    }

}
