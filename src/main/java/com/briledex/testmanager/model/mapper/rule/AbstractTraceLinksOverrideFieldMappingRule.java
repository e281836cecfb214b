/*
 * Applies a DTO's list of trace-link maps to a test plan by saving them in bulk; reading this
 * field from an entity always gives null. getEntityFromFieldValue casts the entity to a test plan
 * and runs the subclass hook with the ActiveObjects handle first. It then stamps every map with
 * the RELATED link type id and the plan's id, and hands the whole list to the trace link service,
 * whose result is returned. Subclasses supply beforeCreateTraceLinks, which runs before any link
 * in the list is saved.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.TraceLinkService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.java.ao.RawEntity;

public abstract class AbstractTraceLinksOverrideFieldMappingRule implements FieldMappingRule {

    private TraceLinkService traceLinkService;
    private TraceLinkTypeDAO traceLinkTypeDAO;

    public AbstractTraceLinksOverrideFieldMappingRule(TraceLinkService traceLinkService, TraceLinkTypeDAO traceLinkTypeDAO) {
        this.traceLinkService = traceLinkService;
        this.traceLinkTypeDAO = traceLinkTypeDAO;
    }

    /**
     * No value is produced for this field when an entity is mapped out.
     */
    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The entity must be a TestPlanEntity; any other type throws ClassCastException.
        TestPlanEntity testPlan = (TestPlanEntity) entity;

        beforeCreateTraceLinks(testPlan, dtoMapper.getActiveObjects());

        // The value must be a list of mutable maps, because each map is changed in place and the
        // caller's maps keep the added keys afterwards.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> traceLinkMaps = (List<Map<String, Object>>) value;

        // Looked up once, outside the loop, so every link in the batch gets the same type id.
        TraceLinkTypeEntity traceLinkRelatedType = traceLinkTypeDAO.getBySystemKey(TraceLinkTypeEntity.SystemKey.RELATED);
        traceLinkMaps.forEach(traceLinkMap -> {
            // Any typeId or testPlanId already in the map is overwritten, so every saved link
            // points at this plan with the RELATED type.
            traceLinkMap.put("typeId", traceLinkRelatedType.getID());
            traceLinkMap.put("testPlanId", testPlan.getID());
        });

        return traceLinkService.saveInBulk(traceLinkMaps);
    }

    /**
     * Called before the links are stamped and saved; the ActiveObjects instance comes from the DTO
     * mapper.
     */
    protected abstract void beforeCreateTraceLinks(TestPlanEntity testPlan, ActiveObjects ao);
}
