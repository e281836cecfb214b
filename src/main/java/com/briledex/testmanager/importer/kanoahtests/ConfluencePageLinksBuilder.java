/*
 * Turns a test case element's page links into link entities and later ties them to the stored test
 * case. create sets up the persistence handle, the import config and a trace-link DAO. build must
 * run once per test case before save, because build allocates the list that save walks. Rows are
 * created during build with only their app and page ids; save then sets the test case on each one,
 * saves it and passes the whole batch to the DAO to create trace links.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.PageLinkElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.ArrayList;

import net.java.ao.DBParam;

public class ConfluencePageLinksBuilder {
    private ActiveObjects activeObjects;
    private ImportConfig importConfig;
    private ArrayList<ConfluencePageLinkEntity> confluencePageLinkEntities;
    private TraceLinksDAO traceLinksDAO;

    public static ConfluencePageLinksBuilder create(ActiveObjects activeObjects, ImportConfig importConfiguration) {
        ConfluencePageLinksBuilder confluencePageLinksBuilder = new ConfluencePageLinksBuilder();
        confluencePageLinksBuilder.traceLinksDAO = new TraceLinksDAO(activeObjects, null, null);
        confluencePageLinksBuilder.activeObjects = activeObjects;
        confluencePageLinksBuilder.importConfig = importConfiguration;
        return confluencePageLinksBuilder;
    }

    public ConfluencePageLinksBuilder build(TestCaseElement testCaseElement) {
        // The list is replaced on every call, so links from the previous test case never carry
        // over. When the import option is off, save finds the list empty.
        confluencePageLinkEntities = new ArrayList<>();
        if (!importConfig.importConfluencePageLinks) {
            return this;
        }
        for (PageLinkElement pageLinkElement: testCaseElement.getConfluencePageLinks()) {

            // The row exists from this point on; its test case is only set later, in save.
            ConfluencePageLinkEntity confluencePageLinkEntity = activeObjects.create(ConfluencePageLinkEntity.class,
                    new DBParam("APP_ID", pageLinkElement.getAppId()),
                    new DBParam("PAGE_ID", pageLinkElement.getPageId())
            );


            confluencePageLinkEntities.add(confluencePageLinkEntity);
        }

        return this;
    }

    public void save(TestCaseEntity testCaseEntity) {
        for (ConfluencePageLinkEntity confluencePageLinkEntity: confluencePageLinkEntities) {
            confluencePageLinkEntity.setTestCase(testCaseEntity);
            confluencePageLinkEntity.save();
        }
        this.traceLinksDAO.createAllTraceLinksForConfluencePageLinks(confluencePageLinkEntities.toArray(new ConfluencePageLinkEntity[0]));
    }

}
