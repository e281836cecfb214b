/*
 * Manages links between test cases and Confluence pages stored through ActiveObjects, with each
 * public method running in a transaction through @Transactional. Creating and deleting links
 * records change history against the test case and keeps trace links in step through
 * TraceLinksDAO. Reading links asks ConfluenceAppLink for page titles and URLs. When no link
 * exists, the user must authorise, or the request fails, every stored link is still returned,
 * marked through ConfluencePageUtils instead of carrying a title.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ConfluencePageLinksChangeHistoryMapper;
import com.briledex.testmanager.service.utils.ConfluencePageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ConfluencePageLinkService {

    private final ActiveObjects ao;

    private final ConfluenceAppLink confluenceAppLink;

    private final DTOMapper<ConfluencePageLinkEntity, Integer> dtoMapper;

    private final UserManager userManager;

    private final TraceLinksDAO traceLinksDAO;

    @Autowired
    public ConfluencePageLinkService(@ComponentImport ActiveObjects ao,
                                     ConfluenceAppLink confluenceAppLink,
                                     DTOMapper<ConfluencePageLinkEntity, Integer> dtoMapper,
                                     @ComponentImport("salUserManager") UserManager userManager) {
        this.ao = ao;
        this.confluenceAppLink = confluenceAppLink;
        this.dtoMapper = dtoMapper;
        this.userManager = userManager;
        // Built here rather than injected; this class calls only its Confluence page link methods.
        this.traceLinksDAO = new TraceLinksDAO(ao, null, null);
    }

    /**
     * Returns one map per link stored for test case id, in query order. No stored links returns
     * before any remote call; otherwise one request fetches all titles. The kind of failure picks
     * the fallback: missing credentials or a 401 give authorisation links built from callbackUrl,
     * and any other error gives failed-to-load entries.
     */
    public List<Map<String, Object>> getPageLinks(int id, String callbackUrl) {
        ConfluencePageLinkEntity[] pages = ao.find(ConfluencePageLinkEntity.class, Query.select().where("TEST_CASE_ID = ?", id));
        // A lazy view over the entities, so page ids are read only when the list is iterated.
        List<String> pageIds = Lists.transform(Arrays.asList(pages), new Function<ConfluencePageLinkEntity, String>() {
            @Override
            public @Nullable
            String apply(@Nullable ConfluencePageLinkEntity confluencePageLinkEntity) {
                return confluencePageLinkEntity.getPageId();
            }
        });
        if (pageIds.isEmpty()) {
            return new ArrayList<>();
        }
        if (!confluenceAppLink.isConnected()) {
            return pagesWithoutAppLink(pages);
        }
        try {
            Map<String, Map<String, Object>> pageTitles = confluenceAppLink.getTitlesForPages(pageIds);
            return mergeConfluencePageLinksWithTitles(pages, pageTitles);
        } catch (CredentialsRequiredException e) {
            return pagesWithAuthLinks(pages, callbackUrl);
        } catch (ResponseStatusException e) {
            if (Response.Status.UNAUTHORIZED.equals(Response.Status.fromStatusCode(e.getResponse().getStatusCode()))) {
                return pagesWithAuthLinks(pages, callbackUrl);
            } else {
                return pagesWithErrorMessages(pages);
            }
        } catch (ResponseException | IOException e) {
            return pagesWithErrorMessages(pages);
        }
    }

    /**
     * Maps each field set to an entity and collects its id and a creation history item, then saves
     * history once and creates trace links for the whole batch. History is saved against the test
     * case of the last mapped link, so a batch should belong to a single test case. Empty input
     * saves no history and returns an empty list.
     */
    public List<Map<String, Object>> createPageLinks(List<Map<String, Object>> confluencePageLinkFields) {
        ArrayList<Map<String, Object>> createdIds = new ArrayList<>();
        List<ConfluencePageLinkEntity> confluencePageLinkEntities = new ArrayList<>();

        ChangeHistoryHandler handler = new ChangeHistoryHandler(ao, ChangeHistoryEntity.HistoryType.CONFLUENCE_PAGE);

        TestCaseEntity testCase = null;
        for (Map<String, Object> confluencePageLinksField : confluencePageLinkFields) {
            final ConfluencePageLinkEntity confluencePageLinkEntity = dtoMapper.mapFields(ConfluencePageLinkEntity.class, confluencePageLinksField);
            createdIds.add(new HashMap<String, Object>() {{
                put("id", confluencePageLinkEntity.getID());
            }});

            testCase = confluencePageLinkEntity.getTestCase();

            // Add change history item
            addChangeHistoryItem(handler, testCase, confluencePageLinkEntity, false);
            confluencePageLinkEntities.add(confluencePageLinkEntity);
        }

        // Save history
        if (testCase != null) {
            // getUserKey dereferences the remote user directly, so this needs a request with a
            // logged-in user.
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE, this.getUserKey(), testCase);
        }
        traceLinksDAO.createAllTraceLinksForConfluencePageLinks(confluencePageLinkEntities.toArray(new ConfluencePageLinkEntity[0]));

        return createdIds;
    }

    /**
     * Loads the entities and records a deletion item for each while it can still be read. It then
     * saves history against the last link's test case and removes the trace links. The entities
     * themselves are deleted last, so no earlier step reads a deleted row.
     */
    public void deleteConfluencePageLinks(List<Integer> ids) {
        ConfluencePageLinkEntity[] confluencePageLinkEntities = ao.get(ConfluencePageLinkEntity.class, ids.toArray(new Integer[0]));

        ChangeHistoryHandler handler = new ChangeHistoryHandler(ao, ChangeHistoryEntity.HistoryType.CONFLUENCE_PAGE);

        TestCaseEntity testCase = null;
        for (ConfluencePageLinkEntity confluencePageLink : confluencePageLinkEntities) {
            testCase = confluencePageLink.getTestCase();

            // Add change history item
            addChangeHistoryItem(handler, testCase, confluencePageLink, true);
        }

        // Save history
        if (testCase != null) {
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE, this.getUserKey(), testCase);
        }

        traceLinksDAO.deleteAllTraceLinksForConfluencePageLinks(confluencePageLinkEntities);

        ao.delete(confluencePageLinkEntities);
    }

    private String getUserKey() {
        return userManager.getRemoteUser().getUserKey().toString();
    }

    /**
     * Links without a test case are skipped, since history is saved per test case; a new mapper is
     * built for each item and given confluenceAppLink.
     */
    private void addChangeHistoryItem(ChangeHistoryHandler handler,
                                      TestCaseEntity testCase,
                                      ConfluencePageLinkEntity confluencePageLinkEntity,
                                      boolean isDeletion) {
        if (handler == null || testCase == null) {
            return;
        }

        ConfluencePageLinksChangeHistoryMapper historyMapper =
                new ConfluencePageLinksChangeHistoryMapper(handler, ChangeHistoryEntity.HistoryType.CONFLUENCE_PAGE.name(), confluenceAppLink);
        if (isDeletion) {
            historyMapper.addDeletionHistoryItem(confluencePageLinkEntity);
        } else {
            historyMapper.addNewHistoryItem(confluencePageLinkEntity);
        }
    }

    private List<Map<String, Object>> pagesWithoutAppLink(ConfluencePageLinkEntity[] pages) {
        return ConfluencePageUtils.withNoAppLink(ConfluencePageUtils.pagesWithoutTitles(pages));
    }

    private List<Map<String, Object>> pagesWithAuthLinks(ConfluencePageLinkEntity[] pages, String callbackUrl) {
        String authorizationURI = confluenceAppLink.getAuthorizationURI(callbackUrl);
        return ConfluencePageUtils.withAuthLink(ConfluencePageUtils.pagesWithoutTitles(pages), authorizationURI);
    }

    private List<Map<String, Object>> pagesWithErrorMessages(ConfluencePageLinkEntity[] pages) {
        return ConfluencePageUtils.withFailedToLoad(ConfluencePageUtils.pagesWithoutTitles(pages));
    }

    /**
     * Keeps the stored order; a page missing from pageTitles is passed on as null, and the view
     * URL is built from the display URL, not taken from the search result.
     */
    private List<Map<String, Object>> mergeConfluencePageLinksWithTitles(ConfluencePageLinkEntity[] pages, Map<String, Map<String, Object>> pageTitles) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (ConfluencePageLinkEntity pageLink : Arrays.asList(pages)) {
            Map<String, Object> page = pageTitles.get(pageLink.getPageId());
            result.add(ConfluencePageUtils.buildPageLink(pageLink.getID(), pageLink.getPageId(), page, confluenceAppLink.getUrlForPage(pageLink.getPageId())));
        }
        return result;
    }
}
