/*
 * Turns existing issue links, Confluence page links and test run associations into trace links.
 * Each migrate method loads all matching rows in one find and hands the whole array to the shared
 * TraceLinksDAO.
 */
package com.briledex.testmanager.model.activeobjects.upgrades.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;

import net.java.ao.Query;

public class TraceLinkMigrationUtil {

    private final ActiveObjects ao;
    private final TraceLinksDAO traceLinksDAO;

    public TraceLinkMigrationUtil(ActiveObjects ao) {
        this.ao = ao;
        // The DAO is built only from the ActiveObjects handle; its other two arguments are passed
        // as null.
        this.traceLinksDAO = new TraceLinksDAO(ao, null, null);
    }

    public void migrateIssueLinks() {
        IssueLinkEntity[] issueLinkEntities = ao.find(IssueLinkEntity.class);
        traceLinksDAO.createAllTraceLinksForIssueLinks(issueLinkEntities);
    }

    public void migrateConfluencePageLinks() {
        ConfluencePageLinkEntity[] confluencePageLinkEntities = ao.find(ConfluencePageLinkEntity.class);
        traceLinksDAO.createAllTraceLinksForConfluencePageLinks(confluencePageLinkEntities);
    }

    public void migrateTestRunsWithIssues() {
        // Only runs that reference an issue are passed on.
        Query query = Query.select().where("ISSUE_ID IS NOT NULL");
        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, query);
        traceLinksDAO.createAllTraceLinksForTestRunsWithIssues(testRunEntities);
    }

    public void migrateTestRunsWithTestPlans() {
        // Runs are selected by a non-null test set id and migrated as test plan links.
        Query query = Query.select().where("TEST_SET_ID IS NOT NULL");
        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, query);
        traceLinksDAO.createAllTraceLinksForTestRunsWithTestPlans(testRunEntities);
    }
}
