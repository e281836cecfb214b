/*
 * Supplies each test case's Confluence page links as "confluencePageLinks" by asking
 * ConfluencePageLinkService for the links of the test case's ID. It passes along the callback URL
 * fixed at construction. A new service is assembled on every call from components fetched through
 * ComponentAccessor, together with a new DTOMapper built on the same ActiveObjects. The mapping
 * back from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.briledex.testmanager.service.ConfluencePageLinkService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A rule for Confluence page links.
 * For each test case, lists its Confluence pages linked
 *
 */
public class PageLinksMappingRule implements FieldMappingRule {

    private final ActiveObjects activeObjects;

    private final TestCaseEntity[] testCaseEntities;
    /**
     * Passed unchanged to getPageLinks for every test case mapped.
     */
    private String callbackUrl;
    private HashMultimap<Integer, ConfluencePageLinkEntity> pageLinksIndex;

    public PageLinksMappingRule(TestCaseEntity[] testCaseEntities, ActiveObjects activeObjects, String callbackUrl) {
        this.testCaseEntities = testCaseEntities;
        this.activeObjects = activeObjects;
        this.callbackUrl = callbackUrl;

    }

    @Override
    public String getFieldName() {
        return "confluencePageLinks";
    }

    @Override
    public String getMappedFieldName() {
        return "confluencePageLinks";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Every entity passed in must be a TestCaseEntity, or the cast fails.
        int testCaseId = ((TestCaseEntity) entity).getID();
        // The service is rebuilt for each entity, so mapping N test cases builds N services.
        return getConfluencePageLinkService().getPageLinks(testCaseId, callbackUrl);
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // No reverse conversion: page links are not written back.
        return null;
    }

    private ConfluencePageLinkService getConfluencePageLinkService() {
        // The same UserManager instance goes to both the DTOMapper and the service.
        UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
        return new ConfluencePageLinkService(
                activeObjects,
                new ConfluenceAppLink(ComponentAccessor.getComponent(ApplicationLinkService.class)),
                new DTOMapper<>(activeObjects, userManager),
                userManager
        );
    }

}
