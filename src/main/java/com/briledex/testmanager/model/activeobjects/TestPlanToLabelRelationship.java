/*
 * Join row linking one test plan to one label. Each row holds both foreign keys, and both are
 * preloaded when rows are fetched.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload({"TEST_PLAN_ID", "LABEL_ID"})
@Table("testPlanToLabel")
public interface TestPlanToLabelRelationship extends Entity {
    void setTestPlan(TestPlanEntity testPlan);
    TestPlanEntity getTestPlan();

    void setLabel(LabelEntity label);
    LabelEntity getLabel();
}
