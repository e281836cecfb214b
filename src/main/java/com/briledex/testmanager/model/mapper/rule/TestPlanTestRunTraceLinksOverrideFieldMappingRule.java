/*
 * Overrides the "testRuns" trace links of a test plan. Its hook deletes every existing trace link
 * of that plan that points to a test run. The links the base class then creates replace them,
 * rather than being added to them.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.TraceLinkService;

import net.java.ao.Query;

public class TestPlanTestRunTraceLinksOverrideFieldMappingRule extends AbstractTraceLinksOverrideFieldMappingRule {

    public TestPlanTestRunTraceLinksOverrideFieldMappingRule(TraceLinkService traceLinkService, TraceLinkTypeDAO traceLinkTypeDAO) {
        super(traceLinkService, traceLinkTypeDAO);
    }

    @Override
    protected void beforeCreateTraceLinks(TestPlanEntity testPlan, ActiveObjects ao) {
        // The TEST_RUN_ID IS NOT NULL condition limits deletion to test-run links. Issue links of
        // the same plan are left in place.
        Query query = Query.select().where("TEST_PLAN_ID = ? AND TEST_RUN_ID IS NOT NULL", testPlan.getID());
        TraceLinkEntity[] issueTraceLinks = ao.find(TraceLinkEntity.class, query);
        ao.delete(issueTraceLinks);
    }

    @Override
    public String getFieldName() {
        return "testRuns";
    }

    @Override
    public String getMappedFieldName() {
        return "testRuns";
    }
}
